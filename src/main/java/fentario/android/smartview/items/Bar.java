/*
 * Provides a horizontal divider item for a smart-view page, drawn by an owned BarView that is
 * never focusable. Style, rank and colour come from tagged attributes or from the "barColor" field
 * setter. During layout the bar always starts at the left edge of a line and spans the full layout
 * width. It is 1 pixel tall for the no-margin styles and 5 pixels for every other style, and the
 * next item goes directly below it.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.smartview.IRankable;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.SVPage;

public class Bar extends SVItem implements IRankable{
	/**
	 * The style values are stored on the BarView, which reads them when drawing; STYLE_BLANK and
	 * STYLE_BLANK_NO_MARGINS reserve space but draw no line.
	 */
	public static final int STYLE_H_CENTER = 0;
	public static final int STYLE_TOP_ALIGNED = 1;
	public static final int STYLE_BOTTOM_ALIGNED = 2;
	public static final int STYLE_NO_VERTICAL_MARGINS = 3;
	public static final int STYLE_BLANK = 4;
	public static final int STYLE_BLANK_NO_MARGINS = 5;
	private BarView fNativeView;
	private int fRank;

	public Bar()
	{
		fNewLine = 3;
		fNativeView = new BarView();
	}

	public Bar( SVPage parentPage , int style )
	{
		this();
		SetParent(parentPage);
		fNativeView.SetStyle(style);
	}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] val) {
		switch( tag )
		{
		// Each tag's bytes are parsed with Util.toInt or Util.toColor; unknown tags are logged and
		// otherwise ignored.
		case 1: //Style
			fNativeView.SetStyle(Util.toInt(val));
			break;
		case 2: //Rank
			fRank = Util.toInt(val);
			break;
		case 3://Bar Color
			fNativeView.SetBarColor(Util.toColor(val));
			break;
		default:
			MoLog.i("[SmartView Bar]","unknown attribute, tag="+(int)tag );
			break;
		}
	}

	@Override
	public View getView() {
		return fNativeView;
	}

	@Override
	protected void DoLayout(MoLayoutAttrs layoutAttrs) {
		// If the current position is past the line's left edge, the bar moves to a fresh line;
		// e.g. StartX 120 with NewLineX 10 gives StartX 10 and StartY NewLineY.
		if( layoutAttrs.StartX > layoutAttrs.NewLineX )
		{
			layoutAttrs.StartX = layoutAttrs.NewLineX;
			layoutAttrs.StartY = layoutAttrs.NewLineY;
		}
		// The next item also starts at the line's left edge, below the bar.
		layoutAttrs.NextItemX = layoutAttrs.NewLineX;
		int _style = fNativeView.GetStyle();
		// For example, style 3 or 5 gives height 1, while style 0 gives 5.
		int thisHeight = (_style == STYLE_NO_VERTICAL_MARGINS ||_style == STYLE_BLANK_NO_MARGINS)? 1 : 5;
		SetHeight( thisHeight );
		SetWidth( layoutAttrs.Width );
		// The exact measure makes the view's measured size equal Width by thisHeight, which onDraw
		// uses to place the line.
		fNativeView.measure(View.MeasureSpec.makeMeasureSpec(layoutAttrs.Width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(thisHeight, View.MeasureSpec.EXACTLY));
		if( layoutAttrs.UseAbsolutePosition )
			fNativeView.layout( layoutAttrs.AbsoluteX , layoutAttrs.AbsoluteY , layoutAttrs.AbsoluteX+layoutAttrs.Width , layoutAttrs.AbsoluteY+thisHeight  );
		else
			fNativeView.layout( layoutAttrs.StartX , layoutAttrs.StartY , layoutAttrs.StartX+layoutAttrs.Width , layoutAttrs.StartY+thisHeight  );

		// Both the next item and the next line begin right below the bar.
		layoutAttrs.NextNewLineY = layoutAttrs.NextItemY = layoutAttrs.StartY+thisHeight;
	}

	public int GetStyle()
	{
		return fNativeView.GetStyle();
	}

	public void SetStyle( int value )
	{
		fNativeView.SetStyle(value);
	}

	@Override
	public boolean GetFocusable() {
		return false;
	}

	@Override
	public int GetRank()
	{
		return fRank;
	}

	@Override
	public void SetNaitiveViewVisable(boolean v)
	{
		fNativeView.setVisibility( v? View.VISIBLE : View.GONE );
	}

	@Override
	protected void Clear()
	{
		// After Clear, getView returns null.
		fNativeView = null;
	}

	@Override
	protected SVItem clone(String htmlID) {
		// Only the style and colour are copied, through BarView.CopyFrom.
		Bar rValue = new Bar();
		rValue.fNativeView.CopyFrom(fNativeView);
		return rValue;
	}

	@Override
	protected int GetIndexRank()
	{
		return fNativeView.fIndexRank;
	}

	@Override
	protected void SetIndexRank(int value)
	{
		fNativeView.fIndexRank = value;
	}

	@Override
	public void SetStringByFieldName( String fieldName , String value )
	{
		// The field name is matched without regard to case, and UIC.ColorScheme2.BAR is passed as
		// the colour default. The parent repaints so the new colour is drawn.
		if( fieldName.equalsIgnoreCase("barColor") )
		{
			fNativeView.SetBarColor( Util.toColor(value,UIC.ColorScheme2.BAR));
			fParent.repaint();
		}
		else
			super.SetStringByFieldName(fieldName, value);
	}
}
