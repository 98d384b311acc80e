/*
 * A tappable button item that can submit, go back or open a URL depending on fType. It parses
 * tagged binary attributes into fields and places an Android Button (MoButtonView) during layout.
 * Clicks, Open() and focus changes from that view are passed to fParent. Text is kept in fValue
 * and copied to the native view only by a UI task, which then asks the parent to prepare again.
 * Name-based getters and setters expose type, attributes, text, method and confirm message, and
 * most setters that change size call fParent.prepare().
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.ISubmissionToggler;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.sys.TSLProxy;

public class MoButton extends SVItem implements ISubmissionToggler, INativeViewCallbackHandler, View.OnClickListener {

	/**
	 * Values compared against fType, which is read from attribute tag 3 or set through the "type"
	 * field name.
	 */
	public byte TYPE_SUBMIT = 0;
	public byte TYPE_BACK = 1;
	public byte TYPE_GOTOURL = 2;
	
	//attributes
	private String fValue = "";
	private String fSubmissionMethod;
	private byte fType = TYPE_SUBMIT;
	private String fConfirmMessage;
	/**
	 * Bit flags read by IsShowRightArrow (0x01) and IsNoInterButtonSpacing (0x02).
	 */
	private byte fAttributes;
	private OnMoButtonTextChangedListener fOnTextChangedListener = null;
	private int fGradientStart = 0;
	private int fGradientEnd = 0;
	
	//self used variable
	private GradientDrawable fBGDrawable = null;
	private GradientDrawable fFocusedBGDrawable = null;
	/**
	 * Created with the item, so both constructors and clone can register this item as the view's
	 * click listener and callback handler.
	 */
	private MoButtonView fNativeView = new MoButtonView(); 
	
	public MoButton(){
		fNativeView.setOnClickListener(this);
		fNativeView.SetNativeCallbackHandler(this);
	}
	
	/**
	 * fURL is set before setText so it is in place when the text task is posted.
	 */
	public MoButton(String aText, String aURL){
		this();
		fURL = aURL;
		setText(aText);
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs aLayout) {
		// Starts at the current row's top, so a later item on the same row lines up with this one.
		aLayout.NextItemY = aLayout.StartY;
	
		// Measures with UNSPECIFIED in both directions, so the button takes its natural size and
		// the row width is only checked below.
		fNativeView.measure(
			     View.MeasureSpec.makeMeasureSpec(aLayout.GetRightX() - aLayout.StartX, View.MeasureSpec.UNSPECIFIED),
			     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	
		int _measuredHeight = fNativeView.getMeasuredHeight();
		int _measuredWidth = fNativeView.getMeasuredWidth();
		
		//new line check
		if(aLayout.StartX + _measuredWidth > aLayout.GetRightX()){
			aLayout.StartX = aLayout.NewLineX;
			aLayout.StartY = aLayout.NewLineY;
			aLayout.NextItemY = aLayout.StartY;
		}
		
		this.SetHeight(_measuredHeight);
		this.SetWidth(_measuredWidth);		
		
		//set position according to align field (2 = right, 1 = center)
		if(GetAlignment() == 2){
			// NextItemX is taken from StartX before it is changed. The right-aligned StartX
			// mirrors the offset, e.g. right edge 200, StartX 0, NewLineX 0, width 50 gives 150.
			aLayout.NextItemX = aLayout.StartX + _measuredWidth;
			aLayout.StartX = aLayout.GetRightX() - aLayout.StartX + aLayout.NewLineX - _measuredWidth;
		}
		else if(GetAlignment() == 1){
			// Centers in the full row width, e.g. NewLineX 0, Width 200, width 50 gives StartX 75.
			aLayout.StartX = aLayout.NewLineX + (aLayout.Width - _measuredWidth) / 2;
			aLayout.NextItemX = aLayout.StartX + _measuredWidth;
		}
		else {
			aLayout.NextItemX = aLayout.StartX + _measuredWidth;
		}
		// The row's bottom is the tallest of this button and what is already on the row, so it
		// never moves up.
		aLayout.NextNewLineY = aLayout.StartY + _measuredHeight;
		if(aLayout.NextNewLineY < aLayout.NewLineY){
			aLayout.NextNewLineY = aLayout.NewLineY;
		}
		
		//set x y
		this.SetX(aLayout.StartX);
		this.SetY(aLayout.StartY);
		
		//layout nativeView, should put it after measure
		if(aLayout.UseAbsolutePosition){
			fNativeView.layout(aLayout.AbsoluteX, aLayout.AbsoluteY, aLayout.AbsoluteX + _measuredWidth, aLayout.AbsoluteY + _measuredHeight);
		}
		else {
			fNativeView.layout(aLayout.StartX, aLayout.StartY, aLayout.StartX + _measuredWidth, aLayout.StartY + _measuredHeight);
		}
		
		//check if new line after this item
		if(GetNewLine() == 2 || GetNewLine() == 3){
			aLayout.NextItemX = aLayout.NewLineX;
			aLayout.NextItemY = aLayout.NextNewLineY;		
		}		
	}
	
	@Override
	protected void ParseSpecificAttribute(byte aTag, byte[] aValue) {
		switch(aTag){
		case 1:
			fName = StringUtils.FromUTF8(aValue);
			break;
		case 2:
			setText(StringUtils.FromUTF8(aValue));
			break;
		case 3:
			fType = aValue[0];
			break;
		case 4:
			fSubmissionMethod = StringUtils.FromUTF8(aValue);
			break;
		case 5:
			// An empty confirm message is replaced with the translated "Confirm?" prompt.
			fConfirmMessage = StringUtils.DefaultIfEmpty(StringUtils.FromUTF8(aValue), TSLProxy.trans("Confirm?"));
			break;
		case 6:
			fAttributes = aValue[0];
			break;
		case 7:
			fGradientStart = Util.toColor(aValue);
			// Each of tags 7 and 8 stores one end of the gradient and calls updateCustomizedBG
			// after it.
			updateCustomizedBG();
			break;
		case 8:
			fGradientEnd = Util.toColor(aValue);
			updateCustomizedBG();
			break;
		case 85:
			int _color = Util.toInt(aValue);
			// Only non-negative results are applied to the text color, and negative ones leave the
			// current color unchanged.
			if(_color >= 0)
				fNativeView.setTextColor(_color);
			break;	
		default:
			MoLog.i("[SmartView MoButton]", "unknown attribute, tag=" + aTag);
			break;
		}
	}
	
	
	@Override
	public View getView() {
		return fNativeView;		
	}
	
	public String GetSubmissionMethod() {
		return fSubmissionMethod;
	}

	public boolean IsSubmittable() {
		// True only for TYPE_SUBMIT with a non-empty fURL, so back and goto-url buttons never
		// count as submittable.
		return (fType == TYPE_SUBMIT) && !Util.isEmpty(fURL);
	}

	public boolean GetFocusable() {
		return true;
	}

	public void onClick(View v) {
		// Without a parent the click is ignored. The parent gets the item and the confirm message,
		// which may be null if tag 5 was never sent.
		if(MoButton.this.fParent != null){
			MoButton.this.fParent.OnItem(this, this.fConfirmMessage);
		}
	}

	public byte[] GetOutputValue() {
		return StringUtils.toBytes(fValue);
	}

	public String GetOutputValueString() {
		return fValue;
	}
	
	public void SetOnTextChangedListenre(OnMoButtonTextChangedListener aListener){
		fOnTextChangedListener = aListener;
	}
	
	public String GetValue(){
		return fValue;
	}

	public byte GetType() {
		return fType;
	}

	public String GetConfirmMessage() {
		return fConfirmMessage;
	}
	
	public boolean IsShowRightArrow(){
		// Both flags can be set together, e.g. fAttributes 0x03 makes this and
		// IsNoInterButtonSpacing true.
		return (fAttributes & 0x01) == 0x01;
	}
	
	public boolean IsNoInterButtonSpacing(){
		return (fAttributes & 0x02) == 0x02;
	}

	public void OnTextChanged() {
		if(fOnTextChangedListener != null){
			fOnTextChangedListener.OnMoButtonTextChanged(this);
		}
	}
	
	private void updateCustomizedBG() {
	}	
	
	/**
	 * fValue changes at once, but the view text only changes when task MSG_SET_TEXT runs on the UI thread.
	 */
	private void setText(String aText){
		fValue = aText;
		new UITask(this, MSG_SET_TEXT).Post(null);
	}
	
	@Override
	protected void Open() {
		// Does the same as onClick, so opening the item by code behaves like a tap.
		if(MoButton.this.fParent != null){
			MoButton.this.fParent.OnItem(this, this.fConfirmMessage);
		}
	}	

	public void SetNaitiveViewVisable(boolean aVisable) {
		fNativeView.setVisibility(aVisable ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void Clear() {
		this.fOnTextChangedListener = null;
		// After this, getView returns null and handleUITask skips any MSG_SET_TEXT task that is
		// still pending.
		if(fNativeView != null){
			fNativeView.SetNativeCallbackHandler(null);
			fNativeView.setOnClickListener(null);
			fNativeView = null;	
		}
	}
	
	@Override
	protected SVItem clone(String aURL){
		MoButton _clone = new MoButton();
		_clone.fType = fType;
		_clone.fSubmissionMethod = fSubmissionMethod;
		_clone.fConfirmMessage = fConfirmMessage;
		_clone.fAttributes = fAttributes;
		// Text is applied last (see below), so the copied view state is set before the text task
		// is posted.
		_clone.fNativeView.CopyFrom(fNativeView);
		
		//final action
		_clone.setText(fValue);
		return _clone;
	}
	
	//1 = draw, 2 = focus change
	public void OnNativeCallback(int aType, Object[] aArgs) {
		switch(aType){
		case INativeViewCallbackHandler.ON_DRAW:{				
			break;
		}
		case INativeViewCallbackHandler.ON_FOCUS_CHANGED:{
			// The Boolean comes from MoButtonView.onFocusChanged. This branch expects fParent to
			// be set.
			boolean _focus = (Boolean)aArgs[0];
			if(_focus){
				this.fParent.ItemFocused(this);
			}
			else {
				this.fParent.ItemUnfocused(this);
			}
			break;
		}
		}
	}

	public int getCallbackFlags() {
		// Requests both events, so MoButtonView forwards draw and focus changes, and
		// OnNativeCallback ignores draw.
		return INativeViewCallbackHandler.ON_DRAW | INativeViewCallbackHandler.ON_FOCUS_CHANGED;
	}	
	
	@Override
	public int GetIntByFieldName(String aName) {
		int _result = 0;
		if(aName.equalsIgnoreCase("type")){
			// The byte is sign-extended, e.g. a stored 0x80 reads back as -128.
			_result = fType;
		}
		else if(aName.equalsIgnoreCase("attributes")){
			_result = fAttributes;
		}
		else {
			_result = super.GetIntByFieldName(aName);
		}
		return _result;
	}
	
	@Override
	public String GetStringByFieldName(String aName) {
		String _result = "";
		if(aName.equalsIgnoreCase("text")){
			_result = fValue;
		}
		else if(aName.equalsIgnoreCase("method")){
			_result = fSubmissionMethod;
		}
		else if(aName.equalsIgnoreCase("confirmmessage")){
			_result = fConfirmMessage;
		}
		else {
			_result = super.GetStringByFieldName(aName);
		}
		return _result;
	}
	
	@Override
	public void SetIntByFieldName(String aName, int aValue) {
		if(aName.equalsIgnoreCase("type")){
			// Changing type does not call prepare, because it does not affect layout.
			fType = (byte)aValue;
		}
		else if(aName.equalsIgnoreCase("attributes")){
			fAttributes = (byte)aValue;
			this.fParent.prepare();
		}
		else if(aName.equalsIgnoreCase("align")){
			// Only 0, 1 and 2 are applied. Any other value leaves alignment unchanged but still
			// calls prepare.
			if(aValue == 0){
				SetAlignment(0);
			}
			else if(aValue == 1){
				SetAlignment(1);
			}
			else if(aValue == 2){
				SetAlignment(2);
			}
			this.fParent.prepare();
		}
		else {
			super.SetIntByFieldName(aName, aValue);
		}
	}
	
	@Override
	public void SetStringByFieldName(String aName, String aValue) {
		if(aName.equalsIgnoreCase("text")){
			setText(aValue);
			// prepare runs now on the old view text and runs again in handleUITask once the new
			// text is shown.
			this.fParent.prepare();
		}
		else if(aName.equalsIgnoreCase("method")){
			fSubmissionMethod = aValue;
		}
		else if(aName.equalsIgnoreCase("confirmmessage")){
			fConfirmMessage = aValue;
		}
		else if(aName.equalsIgnoreCase("txtcolor")){
			try{
				// Stores the inherited fForegroundColor and falls back to black if the string
				// cannot be read. Failures are logged, not thrown.
				fForegroundColor = Util.toColor(aValue, Color.BLACK);
			}
			catch(Throwable e){
				MoLog.e("MoButton", "SetStringByFieldName", e);
			}
		}
		else if(aName.equalsIgnoreCase("bggradientstart")){
			fGradientStart = Util.toColor(aValue, 0);
			updateCustomizedBG();
		}
		else if(aName.equalsIgnoreCase("bggradientend")){
			fGradientEnd = Util.toColor(aValue, 0);
			updateCustomizedBG();
		}
		else {
			super.SetStringByFieldName(aName, aValue);
		}
	}
	
	@Override
	protected int GetIndexRank() {
		// The rank is kept on the native view, not on this item.
		return fNativeView.fIndexRank;
	}

	@Override
	protected void SetIndexRank(int aValue) {
		fNativeView.fIndexRank = aValue;	
	}
	
	//MSG_SET_TEXT: apply fValue to the native button on the UI thread
	@Override
	public void handleUITask(int aCode, Object aValue) {
		if(aCode == MSG_SET_TEXT){
			if(fNativeView != null){
				// Reads fValue at run time, so quick repeated setText calls all end up showing the
				// latest text.
				fNativeView.setText(fValue);
				if(fParent != null){
					fParent.prepare();
				}
			}
		}
		else {
			super.handleUITask(aCode, aValue);
		}
	}
}
