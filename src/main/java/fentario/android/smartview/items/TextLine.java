/*
 * Holds one line of text as a range of a source string, plus its x position, width and paragraph
 * direction, and draws that range onto a canvas. CreateSingleLine builds a line over the whole
 * string, measuring its width only on request and finding its direction with a Bidi. It keeps that
 * Bidi only below ECLAIR_MR1, the case where Draw paints right-to-left text run by run through
 * drawTextRTL and drawTextBlock. On newer SDKs, and for all left-to-right lines, Draw makes a
 * single drawText call.
 */
package fentario.android.smartview.items;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.Bidi;

import fentario.android.sys.SystemProxy;

/**
 * The line of text
 * 
 */
public class TextLine
{
	/**
	 * The two directions are +1 and -1 so that drawTextRTL can multiply a block width by the
	 * direction to move x forward or backward.
	 */
	final static public byte DRAW_LEFT_TO_RIGHT = 1;
	final static public byte DRAW_RIGHT_TO_LEFT = -1;
	
	/**
	 * placeholder line.
	 */
	public static final TextLine PLACE_HOLDER = new TextLine(TextLine.DRAW_LEFT_TO_RIGHT, new Bidi("", Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT), 0, 0, 0, (short)0);

	private Bidi thisBidi = null;
	private byte mParagraphDirection = TextLine.DRAW_LEFT_TO_RIGHT;
	
	//index in the source string
	public short startIdx;
	public short endIdx;
	//x in the target canvas
	public short startX;
	public short width; //line width
	
	/**
	 * Indices and x are narrowed to short by a cast, so values above 32767 wrap around. A negative
	 * width is stored as 0. Only drawTextRTL reads the Bidi, so it may be null when that path is
	 * never taken.
	 */
	public TextLine (byte paragraphDirection, Bidi bidi, int startIdx, int endIdx, int startX, short width)
	{
		this.startIdx = (short) startIdx;
		this.endIdx = (short) endIdx;
		this.startX = (short) startX;
		if (width < 0)
			this.width = 0;
		else
			this.width = width;
		this.thisBidi = bidi;
		this.mParagraphDirection = paragraphDirection;
	}

	public void SetWidth (short w)
	{
		if (w < 0)
			this.width = 0;
		else
			this.width = w;
	}

	/**
	 * Counts the characters in the line; for example startIdx 3 and endIdx 10 give 7.
	 */
	public int length ()
	{
		return this.endIdx - this.startIdx;
	}
	
	public boolean isRightToLeft ()
	{
		return this.mParagraphDirection == TextLine.DRAW_RIGHT_TO_LEFT;
	}
	
	public static byte GetDirection (Bidi bo)
	{
		// The paragraph base direction decides, so mixed-direction text keeps the paragraph's
		// own direction.
		return bo.baseIsLeftToRight() ? TextLine.DRAW_LEFT_TO_RIGHT : TextLine.DRAW_RIGHT_TO_LEFT;
	}
	
	/**
	 * The width is 0 unless needWidth is set and paint is non-null; the cast to short truncates
	 * it, so 42.7 becomes 42.
	 */
	public static TextLine CreateSingleLine (
			String source,
			int x, 
			boolean needWidth, 
			TextPaint paint)
	{
		int startIdx = 0;
		int endIdx = source.length();
		char[] chs = new char[endIdx - startIdx];
		TextUtils.getChars(source, startIdx, endIdx, chs, 0);
		
		short width = 0;
		if (needWidth && paint != null)
		{
			width = (short) paint.measureText(source, startIdx, endIdx);
		}
		// With the default left-to-right setting, the base direction comes from the first strong
		// character, and is left-to-right if there is none.
		Bidi bo = new Bidi(chs, 0, null, 0, endIdx, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		//below 2.1, we need it to draw by ourselves
		return new TextLine(
				TextLine.GetDirection (bo), 
				SystemProxy.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1 ? bo : null,
				startIdx, 
				endIdx, 
				x, 
				width);
	}

	public void Draw (
			Canvas canvas, 
			String fullText, 
			float left, 
			int maxWidth, 
			float y, 
			TextPaint paint, 
			MoTextExtraStyles extraStyle)
	{
		// The background is filled only for a non-zero bgColor; the clip runs from ascent to
		// descent around the baseline y.
		if (paint.bgColor != 0)
		{
			// Saving before clipping and restoring after keeps the clip from limiting the text
			// drawn next.
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			//fill the line background
			canvas.clipRect(left, 
					y + paint.ascent(), 
					left + Math.min(width, maxWidth),
					y + paint.descent());
			canvas.drawColor(paint.bgColor);
			canvas.restore();
		}
		if (this.mParagraphDirection == TextLine.DRAW_LEFT_TO_RIGHT)
			canvas.drawText(fullText, this.startIdx, this.endIdx, left, y, paint);
		else if (SystemProxy.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			// Right-to-left lines are placed from the right edge; for example left 10, width 80
			// and maxWidth 60 give x = 70.
			float _x = left + Math.min(width, maxWidth);
			canvas.drawText(fullText, this.startIdx, this.endIdx, _x, y, paint);
		}
		else
		{
			float _x = left + Math.min(width, maxWidth);
			drawTextRTL (canvas, fullText, _x, y, paint);
		}
	}
	
	//returns width of this text block
	private float drawTextBlock (Canvas canvas, CharSequence fullText, int start, int end, float x, float y, boolean reverse, TextPaint paint) 
	{
		float _blkWidth;
		// A reversed block is copied out backwards and drawn from index 0 of the copy, so its
		// length is end minus start.
		if (reverse)
		{
			CharSequence tmp = TextUtils.getReverse(fullText, start, end);
			int tmpend = end - start;
			_blkWidth = paint.measureText(tmp, 0, tmpend);
			canvas.drawText(tmp, 0, tmpend, x, y, paint);
		}
		else
		{ 
			_blkWidth = paint.measureText(fullText, start, end);
			canvas.drawText(fullText, start, end, x, y, paint);
		}
		return _blkWidth;
	}
	
	private void drawTextRTL (Canvas canvas, CharSequence fullText, float x, float y, TextPaint paint)
	{
		int runCount = thisBidi.getRunCount();
		for (int i = 0; i < runCount; ++i) 
		{
			// An odd embedding level marks a right-to-left run, which is drawn reversed.
			boolean rtl = (thisBidi.getRunLevel(i) & 1) != 0;
			// Run offsets are relative to the line's own text, so startIdx is added. x then moves
			// by the block width times the direction, going left in a right-to-left paragraph.
			x += drawTextBlock(canvas, fullText, this.startIdx + thisBidi.getRunStart(i), this.startIdx + thisBidi.getRunLimit(i), x, y, rtl, paint) * mParagraphDirection;
		}
	}
	
}
