package fentario.android.smartview.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import fentario.android.StaticReg;
import fentario.android.constant.UIC;

/**
 * Draws a single horizontal line across the measured width. The line's y position comes from the
 * style.
 */
public class BarView extends View {
	private int fStyle;
	private int fBarColor;

	protected int fIndexRank;
	private Paint mPaint;

	public BarView()
	{
		super( StaticReg.appCtx );

		fBarColor = UIC.ColorScheme2.BAR;
		mPaint = new Paint();
		mPaint.setColor( fBarColor );

		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//bar line, unless the style is blank
		if( fStyle != Bar.STYLE_BLANK && fStyle != Bar.STYLE_BLANK_NO_MARGINS )
		{
			// Centre uses half the height, top uses 0, and every other non-blank style draws at
			// the bottom edge, y = measured height - 1 (the last visible row).
			float cy = (fStyle == Bar.STYLE_H_CENTER ? ( getMeasuredHeight() >> 1 ) : (fStyle == Bar.STYLE_TOP_ALIGNED ? 0 : getMeasuredHeight() - 1 ) );
			// The color is reapplied on each draw because SetBarColor only stores the value.
			mPaint.setColor(fBarColor);
			canvas.drawLine( 0 , cy  ,  0+getMeasuredWidth(), cy , mPaint );
		}
	}

	public int GetStyle()
	{
		return fStyle;
	}

	public void SetStyle( int style )
	{
		this.fStyle = style;
	}

	public void SetBarColor( int color )
	{
		fBarColor = color;
	}

	protected void CopyFrom( BarView src )
	{
		fStyle = src.fStyle;
		fBarColor = src.fBarColor;
	}


}
