/*
 * Turns tagged binary attributes into a text input item backed by a TextFieldView and passes that
 * view's events on to the parent container. ParseSpecificAttribute decodes each tag into fields or
 * direct view calls. Colors, hint text, label and gradient go through setters that store the value
 * and post a UITask, so that handleUITask applies them to the view later on the UI side. The view
 * reports focus, text and input-finished events through OnNativeCallback, which turns them into
 * parent notifications. When the popup bit is set, Open starts InputActivity with the current
 * text, limits and keyboard type.
 */
package fentario.android.smartview.items;

import android.content.Intent;
import android.view.View;

import fentario.android.MainActivity;
import fentario.android.activity.InputActivity;
import fentario.android.asyntask.PopupInputTask;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class TextField extends SVItem implements INativeViewCallbackHandler
{
	/**
	 * Default max size for TextFieldView. Open passes this value to the popup unless a max size
	 * attribute was set.
	 */
	public static final int			DEFAULT_MAX_SIZE					= 4096;

	/**
	 * Tag bytes read by ParseSpecificAttribute; each one decides how the data bytes that come with
	 * it are decoded.
	 */
	private static final int		SIMPLE_ATTRIBUTE_TAG_NAME			= 0x01;
	private static final int		SIMPLE_ATTRIBUTE_TAG_VALUE			= 0x02;
	private static final int		SIMPLE_ATTRIBUTE_TAG_LABEL			= 0x03;
	private static final int		SIMPLE_ATTRIBUTE_TAG_FULL_LABEL		= 0x04;
	private static final int		SIMPLE_ATTRIBUTE_TAG_MAX_SIZE		= 0x05;
	private static final int		SIMPLE_ATTRIBUTE_TAG_CONSTRAINT		= 0x06;
	private static final int		SIMPLE_ATTRIBUTE_TAG_LABEL_WIDTH	= 0x07;
	private static final int		SIMPLE_ATTRIBUTE_TAG_LABEL_SAME_LINE= 0x08;
	private static final int		SIMPLE_ATTRIBUTE_TAG_ROWS			= 0x09;
	private static final int		SIMPLE_ATTRIBUTE_TAG_LABEL_COLOR	= 0x0a;
	private static final int		SIMPLE_ATTRIBUTE_TAG_BOX_BG_COLOR	= 0x0b;
	private static final int		SIMPLE_ATTRIBUTE_TAG_TEXT_COLOR		= 0x0c;
	private static final int		SIMPLE_ATTRIBUTE_TAG_ATTRIBUTES		= 0x0d;
	private static final int		SIMPLE_ATTRIBUTE_TAG_TEXT_ON_EMPTY	= 0x0e;
    private static final int        SIMPLE_ATTRIBUTE_TAG_GRADIENT_START = 0x0f;
    private static final int        SIMPLE_ATTRIBUTE_TAG_GRADIENT_END   = 0x10;

	private TextFieldView			fNativeView							= null;
	private int						fConstraints;
	private short					fMinLabelWidth;
	private byte					fLabelOnSameLine;
	/**
	 * Bit flags; bit 0x0002 turns on popup input, see IsPopupInput.
	 */
	private int						fAttributes;
	private int						fLabelWidth;
	private String					fFullLabel;
	private String					fTextOnEmpty;
	private int						fMaxSize							= DEFAULT_MAX_SIZE;
	private int						fLabelColor, fBoxBGColor, fTextColor;
	
	/**
	 * -1 means the end is not set; the gradient is applied only once both ends differ from -1.
	 */
	private int						fBGGradientStart						= -1;
	private int						fBGGradientEnd							= -1;

	public TextField()
	{
		// The view reports back through this item, so it has to exist before any attribute is
		// parsed.
		fNativeView = new TextFieldView();
		fNativeView.SetNativeViewCallbackHandler(this);
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs attrs)
	{
		// Each text field takes a whole row: it starts at the current new-line position, and the
		// next item goes to a new line below it.
		SetNewLineStyle((byte) 3);
		// measure and prepare to layout
		attrs.StartX = attrs.NewLineX;
		attrs.StartY = attrs.NewLineY;
		SetX(attrs.StartX);
		SetY(attrs.StartY);
		// Measured at the exact row width with no height limit, so the label and the edit box
		// decide the height.
		fNativeView.measure(View.MeasureSpec.makeMeasureSpec(attrs.Width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With absolute positioning the view is placed at the absolute coordinates, but the item's
		// own X and Y and the next-line cursor still follow the flow position.
		int _height = fNativeView.getMeasuredHeight(), _width = fNativeView.getMeasuredWidth();
		// layout
		if(attrs.UseAbsolutePosition)
			fNativeView.layout(attrs.AbsoluteX, attrs.AbsoluteY, attrs.AbsoluteX + _width, attrs.AbsoluteY + _height);
		else
			fNativeView.layout(attrs.StartX, attrs.StartY, attrs.StartX + _width, attrs.StartY + _height);
		// prepare attributes
		SetWidth(_width);
		SetHeight(_height);
		attrs.NextItemX = attrs.NewLineX;
		attrs.NextItemY = attrs.NextNewLineY = attrs.StartY + _height;
	}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] data)
	{
		// Integers come from Util.toInt or toShort, strings from UTF-8 and colors from
		// Util.toColor; single-byte tags read only data[0]. Unknown tags are logged and skipped.
		switch(tag)
		{
		case SIMPLE_ATTRIBUTE_TAG_ATTRIBUTES:
			fAttributes = Util.toInt(data);
			break;
		case SIMPLE_ATTRIBUTE_TAG_CONSTRAINT:
			fConstraints = Util.toInt(data);
			// Only the password and phone constraints change the keyboard here; the value is kept
			// in any case for Open and clone.
			if (fConstraints == UIC.TextFieldConstrains.PASSWORD) {
				fNativeView.SetIsPassword(true);
			} else if (fConstraints == UIC.TextFieldConstrains.PHONE_NUMBER) {
				fNativeView.SetIsPhoneNumber(true);
			}
			break;
		case SIMPLE_ATTRIBUTE_TAG_FULL_LABEL:
			fFullLabel = StringUtils.FromUTF8(data);
			break;
		case SIMPLE_ATTRIBUTE_TAG_LABEL_WIDTH:
			fMinLabelWidth = Util.toShort(data);
			break;
		case SIMPLE_ATTRIBUTE_TAG_LABEL_SAME_LINE:
			fLabelOnSameLine = data[0];
			break;
        case SIMPLE_ATTRIBUTE_TAG_MAX_SIZE:
            // Kept here for the popup and in the view; clone copies both.
            fMaxSize = Util.toInt(data);
            fNativeView.SetMaxSize(fMaxSize);
            break;

		case SIMPLE_ATTRIBUTE_TAG_NAME:
			fName = StringUtils.FromUTF8(data);
			break;
		case SIMPLE_ATTRIBUTE_TAG_LABEL:
			setLabelText(StringUtils.FromUTF8(data));
			break;
		case SIMPLE_ATTRIBUTE_TAG_TEXT_ON_EMPTY:
		    setTextOnEmpty(StringUtils.FromUTF8(data));
            break;
		case SIMPLE_ATTRIBUTE_TAG_VALUE:
			// Writes the text straight into the committed value and the edit box, without the
			// length or constraint checks of SetText.
			fNativeView.fEnteredText = StringUtils.FromUTF8(data);
			fNativeView.syncTextInner();
			break;
		case SIMPLE_ATTRIBUTE_TAG_GRADIENT_START:
		    SetGradientStart(Util.toColor(data));
            break;
        case SIMPLE_ATTRIBUTE_TAG_GRADIENT_END:
            SetGradientEnd(Util.toColor(data));
            break;
		case SIMPLE_ATTRIBUTE_TAG_ROWS:
			{
				// Read as a signed byte, so a byte above 127 comes out negative, and SetLines
				// ignores it just as it ignores 0.
				int lines = data[0];
				fNativeView.SetLines(lines);
				break;
			}
		case SIMPLE_ATTRIBUTE_TAG_LABEL_COLOR:
		    SetLabelColor(Util.toColor(data));
			break;
		case SIMPLE_ATTRIBUTE_TAG_BOX_BG_COLOR:
		    SetBoxBGColor(Util.toColor(data));
			break;
		case SIMPLE_ATTRIBUTE_TAG_TEXT_COLOR:
		    SetTextColor(Util.toColor(data));
			break;
		default:
			MoLog.i("[SmartView TextField]", "unknown attribute, tag=" + tag);
		}
	}

	@Override
	public byte[] GetOutputValue()
	{
		// GetText first commits the edit box contents through SetText, so reading the value can
		// shorten it, show a constraint note or fire change events.
		return StringUtils.toBytes(fNativeView.GetText());
	}
	
	@Override
	public String GetOutputValueString() {
	    return fNativeView.GetText();
	}

	@Override
	public View getView()
	{
		return fNativeView;
	}

	@Override
	protected void Open()
	{
        // Does nothing unless the popup bit is set. The intent carries the task id and the
        // committed text from fEnteredText, not any uncommitted text still in the edit box.
        if (IsPopupInput())
        {
            PopupInputTask tk = new PopupInputTask(fNativeView);
            String init = fNativeView.fEnteredText;
            Intent inet = new Intent(MainActivity.i(), InputActivity.class);
            inet.putExtra("TASKID", tk.getId());
            inet.putExtra("ini-txt", init);
            inet.putExtra("max-size", fMaxSize);
            inet.putExtra("TEXT_ON_EMPTY", fTextOnEmpty);
            inet.putExtra("Editor_Type", fNativeView.GetInputType());
            // Phone, password, email and decimal constraints open a single-line editor; any other
            // constraint allows several lines.
            boolean singleLine = (fConstraints == UIC.TextFieldConstrains.PHONE_NUMBER || fConstraints == UIC.TextFieldConstrains.PASSWORD || fConstraints == UIC.TextFieldConstrains.EMAIL_ADDRESS || fConstraints == UIC.TextFieldConstrains.DECIMAL);
            inet.putExtra("SINGLE_LINE", singleLine);
            MainActivity.i().startActivity(inet);
        }
	}

	public String GetText()
	{
		return fNativeView.GetText();
	}

	public boolean IsPopupInput()
	{
		// Example: fAttributes 0x0003 has bit 0x0002 set and gives true; 0x0001 gives false.
		return (fAttributes & 0x0002) == 0x0002;
	}

	@Override
	public void SetNaitiveViewVisable(boolean v)
	{
		fNativeView.setVisibility(v ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void Clear()
	{
		if(fNativeView != null)
		{
			fNativeView.SetNativeViewCallbackHandler(null);
			fNativeView.Clear();
			fNativeView = null;
		}
	}

	@Override
	protected SVItem clone(String htmlId)
	{
		// Colors, hint, label and gradient go through the setters, so the new item posts its own
		// UI tasks. The label text is read back from this item's view, and the view's max size,
		// constraint and row count come over through CopyFrom.
		TextField rValue = new TextField();
		rValue.fFullLabel = fFullLabel;
		rValue.fConstraints = fConstraints;
		rValue.fMinLabelWidth = fMinLabelWidth;
		rValue.fLabelOnSameLine = fLabelOnSameLine;
		rValue.SetLabelColor(fLabelColor);
		rValue.SetBoxBGColor(fBoxBGColor);
		rValue.SetTextColor(fTextColor);
		rValue.fAttributes = fAttributes;
		rValue.fLabelWidth = fLabelWidth;
		rValue.fMaxSize = fMaxSize;
		rValue.setTextOnEmpty(fTextOnEmpty);
		rValue.setLabelText(fNativeView.GetLabelText());
		rValue.SetGradientStart(fBGGradientStart);
		rValue.SetGradientEnd(fBGGradientEnd);
		if(rValue.fConstraints == UIC.TextFieldConstrains.PASSWORD)
		  rValue.fNativeView.SetIsPassword(true);
		else if (fConstraints == UIC.TextFieldConstrains.PHONE_NUMBER)
		  rValue.fNativeView.SetIsPhoneNumber(true);
		rValue.fNativeView.CopyFrom(fNativeView);
		return rValue;
	}

	@Override
	public void OnNativeCallback(int eventType, Object[] args)
	{
		// 2: focus changed, 4: state changed, 16: text input finished
		if(eventType == INativeViewCallbackHandler.ON_FOCUS_CHANGED)
		{
			// args[0] is the Boolean focus state sent by TextFieldView.onFocusChange.
			boolean focused = (Boolean) args[0];
			if(focused)
			{
				fParent.ItemFocused(this);
			}
			else
			{
				fParent.ItemUnfocused(this);
			}
		}
		else if(eventType == INativeViewCallbackHandler.ON_TEXT_CHANGED)
			fParent.ItemStateChanged(this);
		else if(eventType == INativeViewCallbackHandler.ON_INPUT_FINISHED)
			fParent.ItemInputFinished(this);
	}

	@Override
	public int getCallbackFlags()
	{
		// The flags are combined with bitwise OR, so each event constant has to be its own bit.
		return INativeViewCallbackHandler.ON_FOCUS_CHANGED | INativeViewCallbackHandler.ON_TEXT_CHANGED | INativeViewCallbackHandler.ON_INPUT_FINISHED;
	}
	
	@Override
	public String GetStringByFieldName(String name) {
		// Only the hint text is answered here; every other name goes to SVItem.
		return name.equalsIgnoreCase("textonempty") ? fTextOnEmpty : super.GetStringByFieldName(name);
	}
	@Override
	public void SetStringByFieldName(String name, String value) {
		// Names are matched without regard to case, and names not matched here fall through to
		// SVItem.
		if(name.equalsIgnoreCase("value"))
		{
			// The text is pushed to the EditText later, on the UI side, through MSG_SET_TEXT.
			fNativeView.fEnteredText = value;
			// A value set this way skips the length and constraint checks until the next GetText
			// commits it.
			new UITask(this, MSG_SET_TEXT).Post(null);
			fParent.repaint();
		}
		else if(name.equalsIgnoreCase("textonempty"))
		{
			setTextOnEmpty(value);
			fParent.repaint();
		}
		else if(name.equalsIgnoreCase("bggradientstart"))
		{
			// A color string that fails to parse is logged and the old gradient end stays, but the
			// repaint still runs.
			try { SetGradientStart(Util.toColor(value, 0)); }
			catch(Throwable e) { MoLog.e("TextField", "can not SetStringByFieldName: "+name, e); }
			fParent.repaint();
		}
		else if(name.equalsIgnoreCase("bggradientend"))
		{
			try { SetGradientEnd(Util.toColor(value, 0)); }
			catch(Throwable e) { MoLog.e("TextField", "can not SetStringByFieldName: "+name, e); }
			fParent.repaint();
		}
		else super.SetStringByFieldName(name, value);
	}
	
	@Override
	protected int GetIndexRank()
	{
		// The rank is stored on the native view, not in this item.
		return fNativeView.fIndexRank;
	}
	
	@Override
	protected void SetIndexRank(int value)
	{
		fNativeView.fIndexRank = value;
	}
	
	@Override
	public void handleUITask(int msg, Object arg)
	{
		// Runs on the UI side for tasks posted by the setters below. The color cases read the
		// stored fields rather than arg, so the latest value wins if several tasks were posted.
		if(msg == MSG_SET_TEXTONEMPTY)
		{
			fNativeView.SetTextOnEmpty(arg == null ? null : (String)arg);
		}
		else if(msg == MSG_SET_TEXT)
		{
			fNativeView.syncTextInner();
		}
		else if(msg == MSG_SET_LABEL_TEXT)
		{
			fNativeView.SetLabelText(arg == null ? "" : (String) arg);
			// A label change can show or hide the label and so change the item's height, which is
			// why the parent is asked to prepare again.
			if (fParent != null) {
				fParent.prepare();
			}
		}
		else if(msg == MSG_SET_TEXT_COLOR)
			fNativeView.SetTextColor(fTextColor);
		else if(msg == MSG_SET_BG_COLOR)
			fNativeView.SetBoxBGColor(fBoxBGColor);
		else if(msg == MSG_SET_LABEL_COLOR)
			fNativeView.SetLabelColor(fLabelColor);
		else if(msg == MSG_SET_GRADIENT_START){
			// the gradient is applied only once both colors are set
			if(fBGGradientStart != -1 && fBGGradientEnd != -1){
				// Because -1 marks an unset end, an end color whose int value is -1 (opaque white)
				// keeps the gradient from being applied.
				fNativeView.SetGradient(fBGGradientStart, fBGGradientEnd);
			}
		}
		else if(msg == MSG_SET_GRADIENT_END){
			if(fBGGradientStart != -1 && fBGGradientEnd != -1){
				fNativeView.SetGradient(fBGGradientStart, fBGGradientEnd);
			}
		}
		else
			super.handleUITask(msg, arg);
	}
	
	public void SetTextColor(int c)
	{
		fTextColor = c;
		// Each color setter stores the value first, because the posted task reads the field when
		// it runs.
		new UITask(this, MSG_SET_TEXT_COLOR).Post(c);
	}
	
	public void SetBoxBGColor(int c)
	{
		fBoxBGColor = c;
		new UITask(this, MSG_SET_BG_COLOR).Post(c);
	}
	
	public void SetLabelColor(int c)
	{
		fLabelColor = c;
        new UITask(this, MSG_SET_LABEL_COLOR).Post(c);
	}

	public void SetGradientStart(int c )
	{
		// Either end may arrive first; each posts a task, and the task that finds both ends set
		// draws the gradient.
		fBGGradientStart = c;
		new UITask(this, MSG_SET_GRADIENT_START).Post(null);
	}

	public void SetGradientEnd(int c )
	{
		fBGGradientEnd = c;
		new UITask(this, MSG_SET_GRADIENT_END).Post(null);
	}

	private void setTextOnEmpty(String value)
	{
		fTextOnEmpty = value;
		new UITask(this, MSG_SET_TEXTONEMPTY).Post(fTextOnEmpty);
	}

	private void setLabelText(String value)
	{
		// The label text is not stored in this item; clone reads it back from the view.
		new UITask(this, MSG_SET_LABEL_TEXT).Post(value);
	}
}
