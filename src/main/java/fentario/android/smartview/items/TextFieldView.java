/*
 * Shows an optional label above an EditText and keeps a committed copy of the text in
 * fEnteredText, apart from what the edit box currently shows. SetText is the commit step: it
 * checks the constraint, cuts the text to the maximum size, updates the edit box only when it
 * differs, and notifies the callback handler. Losing focus and every GetText call run that commit
 * on the edit box contents, so edits reach fEnteredText only then. The label is hidden while its
 * text is empty, and layout and measuring skip it in that case.
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;

public class TextFieldView extends ViewGroup implements View.OnFocusChangeListener
{
	/**
	 * Committed text; it can lag behind the edit box until SetText runs, and syncTextInner copies
	 * it the other way.
	 */
	protected String							fEnteredText		= "";

	private TextView							mLabel				= null;
	private EditText							mEditText			= null;
	private int									fMaxSize			= TextField.DEFAULT_MAX_SIZE;
	private int									fConstrain			= 0;
	private INativeViewCallbackHandler			fNativeViewCallbackHandler = null;
	private int									fRows				= 1;
	private GradientDrawable					fBGDrawable			= null;
	protected int								fIndexRank;

	public TextFieldView()
	{
		super(StaticReg.appCtx);
		mLabel = new TextView(StaticReg.appCtx);
		mLabel.setTextColor(Color.BLACK);
		addView(mLabel);
		// Hidden until SetLabelText gives it non-empty text, so an unlabeled field is only the
		// edit box.
		mLabel.setVisibility(View.GONE);

		mEditText = new EditText(StaticReg.appCtx);	
		mEditText.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		// Default keyboard: plain text with sentence capitals and auto-correct; SetIsPassword and
		// SetIsPhoneNumber replace it or bring it back.
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

		mEditText.setOnFocusChangeListener(this);
		mEditText.setFocusableInTouchMode(true);
		// In right-to-left configurations the text is aligned to the right.
		if(ConfigProxy.RTL())
			mEditText.setGravity(Gravity.RIGHT);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mEditText, lp);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int curX = getPaddingLeft(), curY = getPaddingTop();
		int width = r - l - getPaddingLeft() - getPaddingRight(), available_height = b - t - getPaddingTop() - getPaddingBottom(), child_width, child_height = 0;
		// When the label is gone, child_height stays 0, so the edit box starts at the top padding.
		if(mLabel.getVisibility() != View.GONE)
		{
			child_width = Math.min(width, mLabel.getMeasuredWidth());
			child_height = Math.min(available_height, mLabel.getMeasuredHeight());
			mLabel.layout(curX, curY, curX + child_width, curY + child_height);
		}
		available_height -= child_height;
		curY += child_height;

		child_width = Math.min(width, mEditText.getMeasuredWidth());
		child_height = Math.min(available_height, mEditText.getMeasuredHeight());

		mEditText.layout(curX, curY, curX + child_width, curY + child_height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int maxWidth = 0;
		int maxHeight = 0;
		if(mLabel.getVisibility() != View.GONE)
		{
			measureChild(mLabel, widthMeasureSpec, heightMeasureSpec);
			maxWidth = Math.max(maxWidth, mLabel.getMeasuredWidth());
			maxHeight += mLabel.getMeasuredHeight();
		}

		measureChild(mEditText, widthMeasureSpec, heightMeasureSpec);
		maxWidth = Math.max(maxWidth, mEditText.getMeasuredWidth());
		maxHeight += mEditText.getMeasuredHeight();
		
		// Height is the sum of the children raised to the suggested minimum; unlike the width, it
		// is not resolved against its spec.
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec), maxHeight);
	}

	protected void SetNativeViewCallbackHandler(INativeViewCallbackHandler value)
	{
		fNativeViewCallbackHandler = value;
	}

	protected  void SetConstrain(int c){
		fConstrain = c;
	}
	
	public void SetText(String value,boolean fromPopup)
	{
		if(mEditText != null){
			String[] errMsg = new String[1];
			// When the constraint check fails, a note shows the error text, and neither
			// fEnteredText nor the edit box changes.
			if (!Util.CheckConstrain(fConstrain, value, errMsg))
			{
				CMDWrapper.showNote(errMsg[0]);
			}
			else
			{
				// Example: with fMaxSize 4, "abcdef" is committed as "abcd".
				if(value.length() > fMaxSize)
					value = value.substring(0, fMaxSize);
				boolean changed = !fEnteredText.equals(value);
				// A popup commit always sends input-finished, even for unchanged text;
				// text-changed fires only for a real change, and always after input-finished.
				if (fromPopup || changed) {
					fEnteredText = value;
					final String showText = mEditText.getText().toString();
					// Skipping setText when the box already shows the value keeps the box from
					// being rewritten with the same text.
					if (!showText.equals(value)) {
						mEditText.setText(value);
					}
					// 16: text input finished, 4: state changed
					if ( fNativeViewCallbackHandler != null )
					{
						fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_INPUT_FINISHED, new Object[0]);
						if (changed) {
							fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_TEXT_CHANGED, new Object[0]);
						}
					}
				}
			}
		}
	}

	public void OnInputFinished()
	{
		if ( fNativeViewCallbackHandler != null )
			fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_INPUT_FINISHED, new Object[0]);
	}

	protected void syncTextInner()
	{
		// Copies the committed text into the box with no checks and no callbacks.
		mEditText.setText(fEnteredText);
	}

	public String GetText()
	{
		// Commits the box first, so callers get the checked and shortened text; this may fire
		// callbacks or show a note.
		SetText(mEditText.getText().toString(),false);
		return fEnteredText;
	}

	protected void SetTextColor(int value){
	}
	protected void SetLabelText(String value)
	{
		mLabel.setText(value);
		// An empty label removes the label from layout entirely.
		if(StringUtils.isEmpty(value))
			mLabel.setVisibility(View.GONE);
		else
			mLabel.setVisibility(View.VISIBLE);
	}

	protected String GetLabelText(){
		return mLabel.getText().toString();
	}

	protected void SetLabelColor(int value)
	{
		mLabel.setTextColor(value);
	}

	protected void SetBoxBGColor(int c){
	
	}
	
	protected void SetGradient(int start, int end){
		// Each call builds a new top-to-bottom drawable that replaces the background.
		fBGDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start,end});
		setBackgroundDrawable(fBGDrawable);
	}

	public void SetMaxSize(int s)
	{
		fMaxSize = s;
	}

	protected void SetLines(int value)
	{
		// Zero or negative counts are ignored; fRows keeps the last accepted count for CopyFrom.
		if(value > 0)
		{
			mEditText.setLines(value);
			fRows = value;
		}
	}

	protected int GetLines()
	{
		return fRows;
	}

	protected void SetTextOnEmpty(String value)
	{
		mEditText.setHint(value);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// 2: focus changed
		if(fNativeViewCallbackHandler != null)
			fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, new Object[] { hasFocus });
		// The handler learns of the focus loss before the commit's input-finished and text-changed
		// events.
		if(!hasFocus && v == mEditText)
		{
			SetText(mEditText.getText().toString(),false);			
		}
	}

	protected void SetIsPassword(boolean value)
	{
		if (value)
		{
			// Plain TYPE_CLASS_TEXT drops capitals and auto-correct, and the transformation masks
			// the characters shown.
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		{
			mEditText.setTransformationMethod(null);
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		}
	}

	/**
	 * true replaces all previous input type flags with the phone class; false restores the default
	 * flags when the field is in the phone class.
	 */
	protected void SetIsPhoneNumber(boolean value)
	{
		if (value)
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		else if ((mEditText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE)
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
	}

	protected int GetInputType()
	{
		return mEditText.getInputType();
	}

	protected void Clear()
	{
		// After Clear the children are null, so the text and label methods must not be called
		// again.
		removeAllViewsInLayout();
		mLabel = null;
		if(mEditText != null)
		{
			mEditText.setOnFocusChangeListener(null);
			mEditText = null;
		}
		setBackgroundDrawable(null);
	}

	protected void CopyFrom(TextFieldView src)
	{
		// Copies only the limits and the row count; label, text, colors and input type are set by
		// TextField.clone.
		fConstrain = src.fConstrain;
		fMaxSize = src.fMaxSize;
		SetLines(src.fRows);
	}
}
