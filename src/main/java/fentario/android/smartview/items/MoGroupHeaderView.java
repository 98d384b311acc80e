/*
 * Draws a group's title bar and handles its touch and focus: a background, the title clipped to
 * the space left of the open/closed icon, and the icon at the right. Height comes from the text
 * metrics plus vertical margins; width comes from the measure spec. SetIsOpen picks the icon,
 * focus changes are reported to the registered INativeViewCallbackHandler, and the lazily created
 * background drawables are re-bounded in onMeasure.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.constant.UIC;
import fentario.android.sys.ImgResProxy;

public class MoGroupHeaderView extends View
{
	
	/**
	 * Half the default text size, computed once at class load; used above and below the text in
	 * both measure and draw.
	 */
	private static  byte OUTTER_MARGIN_Y = (byte)(UIC.DEFAULT_TEXT_SIZE/2.0f);
	private static final byte OUTTER_MARGIN_X = (byte)MoBlockView.X_OUTTER_MARGIN;
	
	private GradientDrawable fBGDrawable;
	private GradientDrawable fFocusedBGDrawable;
	/**
	 * 0 shows the closed icon, 1 shows the open icon, 2 hides the icon in onDraw; other values
	 * keep the previous icon.
	 */
	private byte fIsOpen = 1;
	
	private INativeViewCallbackHandler fNativeViewCallbackHandler = null;
	private boolean fIsPressed = false;
	private String  fTitle = "";
	private TextLine fTitleTextLine = TextLine.PLACE_HOLDER;
	// 0: left, 1: center, 2: right
	private int fTitleAlignment = 0;
	
	private int fTitleColor = Color.BLACK;
	private int fTitleBGColor = UIC.ColorScheme2.MOBLOCK_GROUPSTART_BG;
	
	private TextPaint fTextPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
	
	private Bitmap fGroup_Image_Opened;
	private Bitmap fGroup_Image_Closed;
	private Bitmap fGroup_Image;

	
	
	public MoGroupHeaderView()
	{
		super(StaticReg.appCtx);
		
		fTextPaint.bgColor = Color.TRANSPARENT;
		fTextPaint.setAntiAlias(true);
		fTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		fTextPaint.setFakeBoldText(true);
		
		fGroup_Image_Opened = ImgResProxy.I().GetResImgById(R.drawable.open);
		fGroup_Image_Closed = ImgResProxy.I().GetResImgById(R.drawable.close);
		fGroup_Image = fGroup_Image_Opened;
		
		setFocusable(true);
		setClickable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The result from super is returned so that click handling still works; the pressed flag
		// is only for the highlight, set on DOWN and cleared on any later action except MOVE (for
		// example UP or CANCEL).
		boolean r = super.onTouchEvent(event);
		
		int act = event.getAction();
		if (act == MotionEvent.ACTION_DOWN)
		{
			fIsPressed = true;
			invalidate();
		}else if (fIsPressed && act != MotionEvent.ACTION_MOVE)
		{
			fIsPressed = false;
			invalidate();
		}
		
		
		return r;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		if (fNativeViewCallbackHandler != null)
		{
			// tag 2: focus changed
			fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED,
					new Object[]{gainFocus});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		boolean _drawGroupImage;
		
		int cX = 0;
		int cY = 0;
		int cWidth = this.getMeasuredWidth();
		int cHeight = this.getMeasuredHeight();
		
		// Draw BackGround
		if (fIsPressed || this.isFocused()){
			// A pressed or focused header uses a fixed focus gradient with white text.
			if (fFocusedBGDrawable == null)
			{
				fFocusedBGDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {UIC.ColorScheme2.FOCUSED_BG_START, UIC.ColorScheme2.FOCUSED_BG_END});
				fFocusedBGDrawable.setBounds(cX, cY, cX + cWidth, cY + cHeight);
			}
			fFocusedBGDrawable.draw(canvas);
			
			fTextPaint.setColor(Color.WHITE);
		}else
		{
			if (fBGDrawable == null)
			{
				// The drawable is cached; SetTitleBGColor nulls it so that it is rebuilt with the
				// new color.
				fBGDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {fTitleBGColor, fTitleBGColor});
				fBGDrawable.setBounds(cX, cY, cX + cWidth, cY + cHeight);
			}
			fBGDrawable.draw(canvas);
			
			fTextPaint.setColor(fTitleColor);
		}
		
		_drawGroupImage = fIsOpen != 2;
		
		// Draw Text;
		if (fTitleTextLine != TextLine.PLACE_HOLDER)
		{
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			
			cX += OUTTER_MARGIN_X;
			// Room left for text, for example with width 300, margin 5 and a 20px icon:
			// 300-5-5-(20+5)=265.
			int _textWidth = cWidth - OUTTER_MARGIN_X - OUTTER_MARGIN_X - (_drawGroupImage? fGroup_Image.getWidth() + OUTTER_MARGIN_X : 0);
			
			// When clamped to 0 the text line keeps its previous width.
			if (_textWidth < 0) _textWidth = 0;
			else{
				fTitleTextLine.SetWidth((short)_textWidth);
			}
			
			canvas.clipRect(cX, cY, cX + _textWidth, cY + cHeight);
			
			// Alignment 2 right-aligns and 1 centers within the clipped width; anything else stays
			// left.
			if (fTitleAlignment == 2)
			{
				cX = cX + _textWidth - fTitleTextLine.width;
			}else if (fTitleAlignment == 1)
			{
				cX = cX + (_textWidth - fTitleTextLine.width)/2;
			}
			
			// ascent is negative, so the baseline OUTTER_MARGIN_Y - ascent puts the top of the
			// glyphs at the margin.
			fTitleTextLine.Draw(canvas, fTitle, cX, _textWidth, cY + (OUTTER_MARGIN_Y - fTextPaint.ascent()), fTextPaint, null);
			
			canvas.restore();
		}
		
		if (_drawGroupImage)
		{
			// The icon is right-aligned with the margin and centered vertically.
			cX = cWidth - OUTTER_MARGIN_X - fGroup_Image.getWidth();
			cY = (cHeight - fGroup_Image.getHeight())/2;
			canvas.drawBitmap(fGroup_Image, cX, cY, null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		CheckTextSize();
		
		int _width = MeasureSpec.getSize(widthMeasureSpec);
		// For example, descent 5 and ascent -15 give ceil(20) plus twice the vertical margin.
		int _height = (int)Math.ceil(fTextPaint.descent() - fTextPaint.ascent()) + OUTTER_MARGIN_Y*2;
		
		setMeasuredDimension(_width, _height);
		
		if (fBGDrawable != null)
		{
			fBGDrawable.setBounds(0, 0, _width, _height);
		}
		
		if (fFocusedBGDrawable != null) fFocusedBGDrawable.setBounds(0, 0, _width, _height);
	}

	
	protected void CheckTextSize()
	{
		// Re-applies the default size in case it changed since the paint was set up.
		if (fTextPaint.getTextSize() != UIC.DEFAULT_TEXT_SIZE)
		{
			fTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		}
	}
	
	public byte GetIsOpen()
	{
		return fIsOpen;
	}
	
	/**
	 * Returns true only when the value changes, and swaps the icon only for 0 or 1; it does not
	 * invalidate, so a redraw is left to the caller.
	 */
	public boolean SetIsOpen(byte value)
	{
		boolean rValue = true;
		if (fIsOpen != value)
		{
			fIsOpen = value;
			
			if (value == 0)
			{
				fGroup_Image = fGroup_Image_Closed;
			}else if (value == 1)
			{
				fGroup_Image = fGroup_Image_Opened;
			}
		}else
		{
			rValue = false;
		}
		
		
		return rValue;
	}
	
	public String GetTitle()
	{
		return fTitle;
	}
	
	public void SetTitle(String value)
	{
		// The text line is rebuilt only for a new value, and paint alignment follows the text
		// direction, RIGHT for right-to-left titles.
		if (fTitle != null && !fTitle.equals(value) )
		{
			fTitleTextLine = TextLine.CreateSingleLine(value, 0, true, fTextPaint);
			
			fTitle = value;
			
			if (fTitleTextLine.isRightToLeft())
			{
				fTextPaint.setTextAlign(Paint.Align.RIGHT);
			}else
			{
				fTextPaint.setTextAlign(Paint.Align.LEFT);
			}
		}
	}

	public int GetTitleColor()
	{
		return fTitleColor;
	}
	
	public void SetTitleColor(int value)
	{
		fTitleColor = value;
	}

	public int GetTitleBGColor()
	{
		return fTitleBGColor;
	}
	
	public void SetTitleBGColor(int value)
	{
		fTitleBGColor = value;
		fBGDrawable = null;
	}
	
	public int GetTitleAlignment()
	{
		return fTitleAlignment;
	}
	
	public void SetTitleAlignment(int value)
	{
		fTitleAlignment = value;
	}

	protected void CopyFrom(MoGroupHeaderView src)
	{
		fTitle = src.fTitle;
		// The TextLine object is shared with the source rather than rebuilt; the paint's text
		// alignment is not copied.
		fTitleTextLine = src.fTitleTextLine;
		this.SetTitleAlignment(src.fTitleAlignment);
		
		this.fTitleBGColor = src.fTitleBGColor;
		this.fTitleColor = src.fTitleColor;
		this.SetIsOpen(src.fIsOpen);
	}
	
	protected void SetNativeviewCallbackHandler(INativeViewCallbackHandler value)
	{
		fNativeViewCallbackHandler = value;
	}
}
