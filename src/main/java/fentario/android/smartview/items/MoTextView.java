/*
 * Lays a text string out as wrapped lines inside a flowing row layout, positions and sizes the
 * view to match, draws the lines, and shows pressed or focused state through its paint. SetText
 * and the style setters only store values; DoUpdate rebuilds fLines with StringBreaker, sets
 * firstLineHeight and each line's startX, calls measure and layout, and writes into the shared
 * MoLayoutAttrs where the next item should start. onDraw and onTouchEvent both read fLines and
 * firstLineHeight, so they reflect the text as of the last DoUpdate. onColorChanged recomputes the
 * paint colours and underline whenever pressed, focus, forced-focus or colour state changes.
 */
package fentario.android.smartview.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.StringBreaker;

public class MoTextView extends View {
	/**
	 * Below this many pixels of room left on the current row, DoUpdate starts the text on a new
	 * row.
	 */
	private static final int MINIMUM_FIRST_LINE_WIDTH = 30;
	private static final int OUTTER_MARGIN = 0;
	
	private String fText;
	/**
	 * Lines produced by the last DoUpdate; after DoUpdate it always holds at least one entry.
	 */
	private ArrayList<TextLine> fLines;

	/**
	 * The string the lines index into; DoUpdate copies it from fText.
	 */
	private String fWorkingText;
	private boolean fIsWholeLineBackground = false;
	private MoTextExtraStyles fExtraStyle;
	
	private TextPaint mPaint = null; 
	protected int fForeColor = 0xff000000;
	private int fBackColor = 0x00000000;
	private byte fFontStyle;
	protected int fIndexRank;
	private INativeViewCallbackHandler fNativeCallbackHandler = null;
	private boolean fIsBlockSubItem = false;
	private boolean fForcedDrawAsFocused = false;

	/**
	 * Height given to the first line; it can exceed the font height so the first line fills what
	 * is left of the current row.
	 */
	private int firstLineHeight = 0;
	
	public MoTextView(){
		super(StaticReg.appCtx);
		mPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
		mPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(fForeColor);
		mPaint.bgColor = fBackColor;
		fText = "";
		fWorkingText = fText;
		fLines = new ArrayList<TextLine>();
		fExtraStyle = new MoTextExtraStyles();
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    
		// The first baseline sits at -ascent. Each later line moves down by the previous line's
		// height, for example firstLineHeight 40 and fontHeight 20 give baselines at -ascent,
		// -ascent+40 and -ascent+60.
		float curY = -mPaint.ascent();
		int fontHeight = (int)Math.ceil(mPaint.descent() - mPaint.ascent() );

		int _oneLineHeight = firstLineHeight;
		for(int i = 0; i < fLines.size(); i++){
			TextLine _line = fLines.get(i);
			// Lines are not clipped on the right, so each line is drawn in full from its own
			// startX.
			_line.Draw(canvas, fWorkingText, _line.startX, Integer.MAX_VALUE, curY, mPaint, fExtraStyle);

			curY += _oneLineHeight;
			_oneLineHeight = fontHeight;
		}
	}

	private boolean fIsPressed = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Block sub items leave all touches to their container.
		if (fIsBlockSubItem) { return false; }
		if (!isFocusable()) { return false; }
		
		boolean _mouseDownOnItem = false;
		boolean rValue = false;
		
		int act = event.getAction();
		if (!fIsPressed && act == MotionEvent.ACTION_DOWN) {

			int mX = (int) event.getX(), mY = (int) event.getY();
			
			int curY = 0;
			int fontHeight = (int)Math.ceil(mPaint.descent() - mPaint.ascent());
			// Total text height is the first line's height plus one font height for each later
			// line, for example 3 lines with 40 and 20 give 80.
			int _h = firstLineHeight + (fLines.size() == 1 ? 0 : (fLines.size()-1) * fontHeight);
			if (mY >= curY && mY <= _h) {
				int _x;
				_h = firstLineHeight;
				for (int i = 0; i < fLines.size(); i++) {
					TextLine _line = fLines.get(i);
					_x = _line.startX;
					// A hit needs the point inside a single line's box, which runs from startX to
					// startX + width and is that line's height tall, so blank space beside a short
					// line does not count.
					if (mX >= _x && mX <= _x + _line.width && mY >= curY && mY <= curY + _h) {
						_mouseDownOnItem = true;
						break;
					 }
					
					curY += _h;
					_h = fontHeight;
				}
					
			}
		}
		
		
		// A press starts only on ACTION_DOWN over a line. While pressed, any later event except
		// ACTION_MOVE (for example UP or CANCEL) ends the press. MOVE events while pressed return
		// false.
		if (_mouseDownOnItem) {
			rValue = super.onTouchEvent(event);
			fIsPressed = true;
			onColorChanged();
			invalidate();
		}else if (fIsPressed && act != MotionEvent.ACTION_MOVE) {
			rValue = super.onTouchEvent(event);
			fIsPressed = false;
			onColorChanged();
			invalidate();
		}
	
		return rValue;
	}

	@Override
	protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Paint state is refreshed before the handler is told, so the colours match the new focus
		// state once the handler reacts.
		onColorChanged();
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		if (fNativeCallbackHandler != null) {
			// tag 2: view focus changed
			fNativeCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, new Object[]{Boolean.valueOf(gainFocus)});
		}
	}
	
    protected void SetNativeViewCallbackHandler(INativeViewCallbackHandler value) { fNativeCallbackHandler = value; }

    /**
     * Joining a block turns off this view's own touch handling and drops any press in progress,
     * then restores the unpressed colours.
     */
    protected void OnAppendIntoBlock() { 
    	fIsBlockSubItem = true;
    	fIsPressed = false;
    	onColorChanged(); 
    }
    protected void OnRemovedFromBlock() { fIsBlockSubItem = false; }
    
	/**
	 * Only stores the text; fLines and the drawing do not change until DoUpdate runs.
	 */
	public void SetText(String text){
		fText = text;
	}
	public String GetText(){
		return fText;
	}
	public int GetLinesCount(){
		return fLines.size();
	}
	public MoTextExtraStyles GetExtraStyles(){
		return fExtraStyle;
	}

	/**
	 * Builds a new style from the flag byte: big font adds 5 to the default text size, and
	 * embossed text turns on fake bold. DoUpdate later sets fake bold from fFontStyle alone.
	 */
	public void SetExtraStyleData(byte value){
		fExtraStyle = new MoTextExtraStyles(value);
		if(fExtraStyle.IsBigFont())
			mPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE + 5.0f);
		else
			mPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		if(fExtraStyle.IsEmbossedText())
			mPaint.setFakeBoldText(true);
		else
			mPaint.setFakeBoldText(false);
		onColorChanged();
	}

	public void SetIsWholeLineBackground(boolean value){
		fIsWholeLineBackground = value;
	}

	public void DoUpdate(MoLayoutAttrs attrs, boolean absoluteXYMod, int alignment, byte newLineStyle, int firstLineWidth, int maxLines){
		// Fake bold comes only from a font style of 1 here.
		mPaint.setFakeBoldText((fFontStyle == 1));
		
		float _txtSize = UIC.DEFAULT_TEXT_SIZE;
		if(fExtraStyle.IsBigFont())
			_txtSize += 5.0f;
		if(mPaint.getTextSize() != _txtSize)
			mPaint.setTextSize(_txtSize);
		int totalHeight = 0,  maxWidth;
		int fontHeight = (int)Math.ceil(mPaint.descent() - mPaint.ascent());
		maxWidth = OUTTER_MARGIN + attrs.Width;
		
		
		int _width;
		// The text starts a fresh row when newLineStyle is 1 or 3, when StartX is past the row's
		// right edge, when the gap to NewLineY is more than four font heights (fontHeight 20 gives
		// 80), or when the first line would get less than MINIMUM_FIRST_LINE_WIDTH.
		if((newLineStyle == 1 || newLineStyle == 3) ||
			attrs.StartX > (attrs.NewLineX + attrs.Width) ||//No space to append.
			(attrs.StartY + (fontHeight << 2)) < attrs.NewLineY ||//Too large vertical space to append.
			firstLineWidth < MINIMUM_FIRST_LINE_WIDTH
			){
			attrs.StartX = attrs.NewLineX;
			attrs.StartY = attrs.NewLineY;
			_width = maxWidth;
		}else{
			// Otherwise only the first line is limited to the remaining firstLineWidth; later
			// lines get the full maxWidth.
			_width = OUTTER_MARGIN + firstLineWidth;
		}

		fLines.clear();

		fWorkingText = fText;
		// ForceOneLineOnly caps the result at one line, whatever maxLines says.
		StringBreaker.contentToLines(fWorkingText, fLines, mPaint, _width, maxWidth, fExtraStyle.ForceOneLineOnly()? 1 : maxLines , 0, fWorkingText.length());
		if (fLines.size() == 0) {
			// A placeholder keeps fLines.get(0) valid for every step below when the breaker
			// produced nothing.
			fLines.add(TextLine.PLACE_HOLDER);
		}

		// If the first entry is the placeholder and real lines follow, it is dropped and the text
		// moves to the start of the new row.
		if(fLines.size() > 1 && fLines.get(0) == TextLine.PLACE_HOLDER){
			fLines.remove(0);
			attrs.StartX = attrs.NewLineX;
			attrs.StartY = attrs.NewLineY;
		}
		
		// The alignment of the whole paint follows the direction of the first line only.
		if (fLines.get(0).isRightToLeft()) {
			mPaint.setTextAlign(Paint.Align.RIGHT);
		}else {
			mPaint.setTextAlign(Paint.Align.LEFT);
		}
		// With absolute positioning every line starts at x 0 and gets one font height, so
		// totalHeight is the line count times fontHeight.
		if(attrs.UseAbsolutePosition){
			firstLineHeight = fontHeight;
			for(int i = 0; i < fLines.size(); i++){
				fLines.get(i).startX = 0;
				totalHeight += fontHeight;
			}		
		}else if (fLines.size() == 1) {
			fLines.get(0).startX = 0;
			totalHeight = fontHeight;
			firstLineHeight = fontHeight;
		} else {
			int curY = 0;
			// The first line fills the rest of the current row, for example StartY 100, NewLineY
			// 130 and fontHeight 20 give 30; it is never less than fontHeight.
			int _h = firstLineHeight = Math.max(attrs.NewLineY - attrs.StartY, fontHeight);
			int _x;
			for (int i = 0; i < fLines.size(); i++) {
				TextLine _line = fLines.get(i);
				if (alignment == 2) {// right
					if (i == 0) {
						// The right-aligned first line is shifted left by how far into the row the
						// text starts, for example Width 300, StartX - NewLineX 50 and line width
						// 100 give x 150.
						_x = (int) (attrs.Width - (attrs.StartX - attrs.NewLineX) - _line.width);
					} else {
						_x = (int) (attrs.Width - _line.width);
					}
				} else if (alignment == 1) {// center
					_x = (int) ((attrs.Width - _line.width) / 2);
				} else {
					if (i == 0) {
						// The left-aligned first line begins where the previous item ended,
						// relative to the row's left edge; later lines start at 0.
						_x = attrs.StartX - attrs.NewLineX;
					} else {
						_x = 0;
					}
				}

				_line.startX = (short) _x;
				curY += _h;
				_h = fontHeight;
			}
			totalHeight = curY;
		}


		// Exact measure: one line is exactly its own width, and several lines take the full row
		// Width.
		measure(MeasureSpec.makeMeasureSpec(fLines.size() == 1 ? (int) fLines.get(0).width
				: attrs.Width, MeasureSpec.EXACTLY), MeasureSpec
				.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
	
	
		TextLine firstLine = fLines.get(0);
		// The top is the scrolled absolute Y when absoluteXYMod is set, the absolute Y under
		// absolute positioning, and the flow StartY otherwise.
		int y = absoluteXYMod ? (attrs.SVScrollY + attrs.AbsoluteY) : (attrs.UseAbsolutePosition ? attrs.AbsoluteY : attrs.StartY);
		if(alignment == 2){
			// Flow x of a single right-aligned line, using the same offset as the first-line
			// startX above.
			int lineX = attrs.NewLineX + attrs.Width - (attrs.StartX - attrs.NewLineX) - (int)firstLine.width; 
			if(absoluteXYMod || attrs.UseAbsolutePosition)
				layout(attrs.AbsoluteX, y, 
						attrs.AbsoluteX + attrs.Width, 
					y + totalHeight);
			else
				layout(fLines.size() == 1 ? lineX : attrs.NewLineX, y, 
					fLines.size() == 1 ? lineX + (int)firstLine.width : attrs.NewLineX + attrs.Width, 
					y + totalHeight);
		}else if(alignment == 1){
			int _x;
			if(absoluteXYMod || attrs.UseAbsolutePosition)
				_x = attrs.AbsoluteX;
			else if(fLines.size() == 1)
				_x = attrs.NewLineX + (attrs.Width - (int)firstLine.width)/2;
			else
				_x = attrs.NewLineX;
				
			layout(_x, y, _x + (fLines.size() == 1 ? (int)firstLine.width : attrs.Width), y + totalHeight);			
		}else{
			int _x;
			if(absoluteXYMod || attrs.UseAbsolutePosition)
				_x = attrs.AbsoluteX;
			else if(fLines.size() == 1)
				_x = attrs.StartX;
			else
				_x = attrs.NewLineX;
			layout(_x, y, _x + (fLines.size() == 1 ? (int)firstLine.width : attrs.Width), y + totalHeight);
		}

		// For block layout the next item goes to the start of a new row below both the current row
		// and this text.
		if(newLineStyle == 2 || newLineStyle == 3){//IsBlockLayout
			attrs.NextItemX = attrs.NewLineX;
			attrs.NextItemY = attrs.NextNewLineY = Math.max(attrs.NewLineY, attrs.StartY + totalHeight);	    	
		}else{
			if(fLines.size() == 1)
			{
				// A single line leaves the next item on the same row, just after this text.
				attrs.NextItemX = attrs.StartX + fLines.get(0).width;
				attrs.NextItemY = attrs.StartY;
				if(fLines.get(0).width<0){
					MoLog.e("MoTextView", "first line width:" + (int)fLines.get(0).width + ", text=" +fWorkingText);
				}
				
			}else
			{
				TextLine _lastLine = fLines.get(fLines.size()-1);
				attrs.NextItemX = attrs.NewLineX + _lastLine.width;
				// With several lines the next item follows the last line at that line's top, for
				// example StartY 100, totalHeight 70 and fontHeight 20 give 150.
				attrs.NextItemY = attrs.StartY + totalHeight - fontHeight;
			}
			// The next row starts below whichever is lower, the current row or this text.
			attrs.NextNewLineY = Math.max(attrs.NewLineY, attrs.StartY + totalHeight);			
		}

	}

	public void SetFontStyle(byte style){
		fFontStyle = style;
	}
	public void SetForeColor(int c){
		fForeColor = c;
		onColorChanged();
	}
	public void SetBackColor(int c){
		fBackColor = c;
		onColorChanged();
	}
	

  
	private void onColorChanged(){
		// Pressed, focused and forced-focus states draw white text. Underline is dropped when
		// forced or when the style disables URL drawing. The background is transparent only when
		// forced.
		if (fIsPressed || isFocused() || fForcedDrawAsFocused) {
			mPaint.setUnderlineText(fForcedDrawAsFocused || fExtraStyle.NoSecialDrawingForURL() ? false : true);
			mPaint.setColor(0xffffffff);
			mPaint.bgColor = fForcedDrawAsFocused ? 0x00000000 : UIC.ColorScheme2.URL_BG_FOCUSED;
		}else{
			// In the normal state underline shows only on focusable views whose style allows URL
			// drawing.
			mPaint.setUnderlineText(fExtraStyle.NoSecialDrawingForURL() || !isFocusable() ? false : true);
			mPaint.setColor(fForeColor);
			mPaint.bgColor = fBackColor;
		}
	}

	protected boolean IsNoSecialDrawingForURL() {
		return fExtraStyle.NoSecialDrawingForURL();
	}
    protected void SetForcedDrawAsFocused(boolean value) {
        fForcedDrawAsFocused = value;
        onColorChanged();
    }
    
    protected void Clear(){
    	fExtraStyle = null;
    	fLines.clear();
    }
    
    /**
     * Copies text, colours and style but not fLines, so DoUpdate must run before the copy draws
     * anything. If cloning the style fails, the previous fExtraStyle stays.
     */
    protected void CopyFrom(MoTextView src){
        fText = src.fText;
        fWorkingText = src.fWorkingText;
        fIsWholeLineBackground = src.fIsWholeLineBackground;
        
        fForeColor = src.fForeColor;
        fBackColor = src.fBackColor;
        fFontStyle = src.fFontStyle;
        try{
        	fExtraStyle = (MoTextExtraStyles)src.fExtraStyle.clone();
        }catch(CloneNotSupportedException e){
        	e.printStackTrace();
        }
        fIsBlockSubItem = src.fIsBlockSubItem;
        fForcedDrawAsFocused = src.fForcedDrawAsFocused;
        // Paint is rebuilt from the copied colours and flags.
        onColorChanged();
    }

}
