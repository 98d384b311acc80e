/*
 * Mutable set of layout positions, with start, absolute, next-item and new-line coordinates plus a
 * width and flags.
 */
package fentario.android.smartview;

public class MoLayoutAttrs {
	public boolean TextSizeChanged = false;
	public int StartX;
	public int StartY;
	public int SVScrollY;
	public int AbsoluteX;
	public int AbsoluteY;
	public int NextItemX;
	public int NextItemY;
	public int NewLineX;
	public int NewLineY;
	public int NextNewLineY;
	public int Width;
	public boolean UseAbsolutePosition;
	
	/**
	 * The right edge is the new-line x plus the width, e.g. 10 + 300 = 310.
	 */
	public int GetRightX(){
		return NewLineX + Width;
	}
}
