/*
 * Implements a form checkbox item that wraps a CheckBoxView and keeps the checked state, label
 * text and submit value in fields. Setters update a field at once and post a UITask, and
 * handleUITask later pushes the field into the native view and re-prepares the parent. User
 * toggles come back through onCheckedChanged, which reports to the parent only when the state
 * really changes. Focus changes arrive through OnNativeCallback, and the output value is the
 * configured value, "on" when that is empty, or "" when unchecked.
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class CheckBox extends SVItem implements CompoundButton.OnCheckedChangeListener , INativeViewCallbackHandler{
	private CheckBoxView fNativeView = null;
	private boolean fIsChecked;
	private String fValue;
	private String fText;


	public CheckBox()
	{
		// Registering this item as both the callback handler and the checked listener lets focus
		// and toggle events from the view reach it.
		fNativeView = new CheckBoxView();
		fNativeView.SetNativeCallbackHandler(this);
		fNativeView.setOnCheckedChangeListener(this);
	}

	public CheckBox( String text , String value)
	{
		this();
		fValue = value;
		setText( text );
	}

	@Override
	protected void DoLayout(MoLayoutAttrs layoutAttrs)
	{
		// Each checkbox starts at the left edge of a new line, whatever the previous item left in
		// StartX.
		layoutAttrs.StartX = layoutAttrs.NewLineX;
		layoutAttrs.StartY = layoutAttrs.NewLineY;

		// With no text the width is AT_MOST, so the view can shrink to the icon; with text it
		// takes the full width. The height is left to the view.
		fNativeView.measure( View.MeasureSpec.makeMeasureSpec(layoutAttrs.Width,( StringUtils.isEmpty(fText) ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY)), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int _measuredWidth = fNativeView.getMeasuredWidth();
		int _measuredHeight = fNativeView.getMeasuredHeight();
		if( layoutAttrs.UseAbsolutePosition )
			fNativeView.layout( layoutAttrs.AbsoluteX , layoutAttrs.AbsoluteY , layoutAttrs.AbsoluteX+_measuredWidth , layoutAttrs.AbsoluteY+_measuredHeight  );
		else
			fNativeView.layout( layoutAttrs.StartX , layoutAttrs.StartY , layoutAttrs.StartX+_measuredWidth , layoutAttrs.StartY+_measuredHeight  );

		// For example, with NextItemY 40, StartY 50 and a measured height of 30, NextNewLineY
		// becomes 80.
		layoutAttrs.NextNewLineY = Math.max( layoutAttrs.NextItemY , layoutAttrs.StartY+_measuredHeight );
		SetX( layoutAttrs.StartX );
		SetY( layoutAttrs.StartY );
		SetWidth( _measuredWidth );
		SetHeight( _measuredHeight );

		// New-line modes 2 and 3 send the next item to a fresh line. Otherwise, single-line text
		// lets the next item follow to the right on the same row, and wrapped text forces a new
		// line.
		if( GetNewLine() == 2 || GetNewLine() == 3 )
		{
			layoutAttrs.NextItemX = layoutAttrs.NewLineX;
			layoutAttrs.NextItemY = layoutAttrs.NextNewLineY;
		}
		else
		{
			if( fNativeView.getLineCount() == 1 )
			{
				layoutAttrs.NextItemY = layoutAttrs.StartY;
				layoutAttrs.NextItemX = layoutAttrs.StartX+_measuredWidth;
			}
			else
			{
				layoutAttrs.NextItemY = layoutAttrs.NextNewLineY;
				layoutAttrs.NextItemX = layoutAttrs.NewLineX;
			}
		}
	}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] val) {
		switch( tag )
		{
		case 1://Name
			fName = StringUtils.FromUTF8(val);
			break;
		case 2://Text
			setText( StringUtils.FromUTF8(val) );
			break;
		case 3://IsChecked
			// Only a first byte of 1 means checked; any other value means unchecked.
			fIsChecked = (val[0] == 1);
			// The field is set first, so the listener this call triggers sees no change and
			// reports nothing to the parent.
			fNativeView.setChecked(fIsChecked);
			break;
		case 4://Value
			fValue = StringUtils.FromUTF8(val);
			break;
		default:
			MoLog.i("[SmartView CheckBox]","unknown attribute, tag="+(int)tag );
			break;
		}
	}

	@Override
	public View getView() {
		return fNativeView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This guard also silences the callback caused by handleUITask applying a value the field
		// already holds.
		if( fIsChecked != isChecked )
		{
			fIsChecked = isChecked;
			fParent.ItemStateChanged(this);
		}
	}

	public boolean IsChecked()
	{
		return fIsChecked;
	}

	/**
	 * The field changes immediately so getters see the new value. The view is updated later by UI
	 * task MSG_SET_ISCHECKED.
	 */
	private void setIsChecked( boolean c )
	{
		fIsChecked = c;
		(new UITask(this,MSG_SET_ISCHECKED)).Post(null);
	}

	private void setText( String v )
	{
		// The view text is applied later by UI task MSG_SET_TEXT, which also re-prepares the parent.
		fText = v;
		(new UITask(this,MSG_SET_TEXT)).Post(null);
	}



	@Override
	public boolean GetFocusable() {
		// Inside a block the item is not focusable on its own.
		return !IsBlockSubItem();
	}

	@Override
	public byte[] GetOutputValue() {
		return StringUtils.toBytes(GetOutputValueString());
	}

	@Override
	public String GetOutputValueString()
	{
		// For example, a checked box with an empty value outputs "on", and an unchecked box
		// outputs "" whatever its value.
		return fIsChecked ? StringUtils.DefaultIfEmpty(fValue, "on") : "";
	}

	@Override
	public void OnAppendIntoBlock()
	{
		super.OnAppendIntoBlock();
		// While inside a block, the native view takes neither focus nor clicks; OnRemovedFromBlock
		// turns focus and clicks back on.
		fNativeView.setFocusable(false);
		fNativeView.setFocusableInTouchMode(false);
		fNativeView.setClickable(false);
	}

	@Override
	public void OnRemovedFromBlock()
	{
		super.OnRemovedFromBlock();
		fNativeView.setFocusable(true);
		fNativeView.setClickable(true);
	}

	@Override
	public void SetNaitiveViewVisable( boolean v )
	{
		fNativeView.setVisibility( v ? View.VISIBLE : View.GONE );
	}

	@Override
	protected void Clear()
	{
		// The listeners are detached before the view is dropped, so the view stops calling back
		// into this item.
		if( fNativeView != null )
		{
			fNativeView.SetNativeCallbackHandler(null);
			fNativeView.setOnCheckedChangeListener(null);
		}
		fNativeView = null;
	}

	@Override
	protected SVItem clone(String htmlID) {
		// The new CheckBox registers its own listeners in its constructor, and its value, text and
		// checked state are copied from this one.
		CheckBox rValue = new CheckBox();
		rValue.fValue = fValue;
		rValue.fNativeView.CopyFrom(this.fNativeView);
		rValue.setText( fText );
		// Both setters post UI tasks. fParent is not set here, so task MSG_SET_TEXT skips its prepare call.
		rValue.setIsChecked( fIsChecked );
		return rValue;
	}

	@Override
	public void OnNativeCallback(int eventType, Object[] params) {
		switch( eventType )
		{
		case INativeViewCallbackHandler.ON_FOCUS_CHANGED:
			boolean focused = (Boolean)params[0];
			// Focus changes are relayed to the parent as ItemFocused or ItemUnfocused.
			if( focused )
				fParent.ItemFocused(this);
			else
				fParent.ItemUnfocused(this);
			break;
		}

	}

	@Override
	public int getCallbackFlags() {
		// Only focus changes are requested, so CheckBoxView forwards focus events and nothing
		// else.
		return INativeViewCallbackHandler.ON_FOCUS_CHANGED;
	}

	@Override
	protected void SetAlignment(int value) {
		// A task is posted only when the alignment actually changes.
		if( value != fAlignment )
		{
			super.SetAlignment(value);
			(new UITask(this,MSG_SET_ALIGN)).Post(null);
		}
	}

	@Override
	public int GetIntByFieldName(String fieldName) {
		if( fieldName.equalsIgnoreCase("ischecked") )
			return fIsChecked ? 1 : 0;
		else
			return super.GetIntByFieldName(fieldName);
	}

	@Override
	public String GetStringByFieldName(String fieldName) {
		if( fieldName.equalsIgnoreCase("text") )
			return fText;
		else
			return super.GetStringByFieldName(fieldName);
	}

	@Override
	public void SetIntByFieldName(String fieldName, int value) {
		// Any nonzero value checks the box; zero unchecks it.
		if( fieldName.equalsIgnoreCase("ischecked") )
			this.setIsChecked(value != 0);
		else
			super.SetIntByFieldName(fieldName, value);
	}

	@Override
	public void SetStringByFieldName(String fieldName, String value) {
		if( fieldName.equalsIgnoreCase("text") )
		{
			setText(value);
			// Re-prepares at once, and task MSG_SET_TEXT prepares again after the view text is set.
			fParent.prepare();
		}
		else if( fieldName.equalsIgnoreCase("bgcolor") )
		{
			try{
				// If parsing fails, the error is logged and the colour is left unchanged.
				fBackgroundColor  = Util.toColor( value ,UIC.ColorScheme2.SCREEN_BACKGROUND);
			}catch (Throwable ex)
			{
				MoLog.e("CheckBox", "SetStringByFieldName : " + fieldName, ex);
			}
		}
		else if( fieldName.equalsIgnoreCase("txtcolor") )
		{
			try{
				fForegroundColor = Util.toColor(value, Color.BLACK);
			}catch (Throwable ex)
			{
				MoLog.e("CheckBox", "SetStringByFieldName : " + fieldName, ex);
			}
		}
		else if( fieldName.equalsIgnoreCase("value") )
			fValue = value;
		else
			super.SetStringByFieldName(fieldName, value);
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
	public void handleUITask(int task, Object params)
	{
		// Each task checks fNativeView again, because Clear may have set it to null before the
		// posted task runs.
		if( task == MSG_SET_ISCHECKED )
		{
			if( fNativeView != null )
			{
				fNativeView.setChecked(fIsChecked);
			}
		}
		else if( task == MSG_SET_TEXT )
		{
			if( fNativeView != null )
			{
				fNativeView.setText(fText);
				if( fParent != null )
					fParent.prepare();
			}
		}
		else if( task == MSG_SET_ALIGN )
		{
			if( fNativeView != null )
			{
				// After the icon side and gravity change, the parent is prepared again.
				fNativeView.SetAlignment(fAlignment);
				fParent.prepare();
			}
		}
		else
			super.handleUITask(task, params);
	}
}
