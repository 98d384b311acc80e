/*
 * A form item that wraps a SelectionView. It fills the view from tagged attribute data (label,
 * option list, selected index, colours), places it on its own row in the flow layout, and passes
 * the view's focus and selection callbacks on to the parent container. The constructor registers
 * this item as the view's callback handler, and Clear unregisters it and sets fNativeView to null.
 * Script-style field accessors read and write the selected index and text and set the label and
 * text colours, while the index rank is kept on the view.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.sys.TSLProxy;

public class Selection extends SVItem implements INativeViewCallbackHandler {

    private SelectionView fNativeView = null;

    public Selection() {
        fNativeView = new SelectionView();
        fNativeView.SetNativeViewCallbackHandler(this);
        // The shared hint option is created by the first Selection built, with the translated
        // prompt text and an empty value.
        if (gHINT_ITEM == null) {
            gHINT_ITEM = new Option(TSLProxy.trans("Please select"), "");
        }

    }

    protected static Option gHINT_ITEM = null;

    /**
     * Inner option record; being non-static, each instance is tied to a Selection.
     */
    public class Option {
        private String fText;
        private String fValue;
        private Bitmap fImage;

        public String GetText() {
            return fText;
        }

        public String GetValue() {
            return fValue;
        }
        public Bitmap GetImage() {
            return fImage;
        }

        protected Option(String text, String value) { fText = text; fValue = value; }

        private Option(){}
        /**
         * Reads the value, then the text, then an image; the image is decoded only when its byte
         * block is non-empty, otherwise fImage stays null.
         */
        public Option(BytesReader reader) throws ParseException {
            fValue = reader.readVarchar();
            fText = reader.readVarchar();
            byte[] bytes = reader.readShortByte();
            if (bytes != null && bytes.length > 0) {
                fImage = UIUtil.decode(bytes);
            }

        }

    }

    @Override
    protected void DoLayout(MoLayoutAttrs attrs) {
        // A selection never shares a row: if anything already sits on the current row, it moves to
        // the start of the next row.
        if (attrs.StartX > attrs.NewLineX) { //Move left item to new line
            attrs.StartX = attrs.NewLineX;
            attrs.StartY = attrs.NewLineY;
        }

        int _x = attrs.StartX;
        int _y = attrs.StartY;

        int _width = attrs.Width;

        // The view measures itself first, so its measured height is known before layout.
        fNativeView.Dolayout(attrs);

        int _height = fNativeView.getMeasuredHeight();

        if (attrs.UseAbsolutePosition) {
            fNativeView.layout(attrs.AbsoluteX, attrs.AbsoluteY,
                    attrs.AbsoluteX + _width, attrs.AbsoluteY + _height);
        } else {
            fNativeView.layout(_x, _y, _x + _width, _y + _height);
        }


        // The recorded position is always the flow position, even when the view was laid out at
        // the absolute coordinates.
        SetX(_x);
        SetY(_y);
        SetWidth(_width);
        SetHeight(_height);
    }

    @Override
    protected void ParseSpecificAttribute(byte tag, byte[] data) {
        switch (tag) {
            case 1:
                fName = StringUtils.FromUTF8(data);
                break;
            case 2://Text

                fNativeView.SetLabel(StringUtils.FromUTF8(data));
                break;
            case 3://FullLabel

                fNativeView.SetFullLabel(StringUtils.FromUTF8(data));
                break;
            case 4:
                // The selected index arrives as a short.
                fNativeView.SetSelectedIndex(Util.toShort(data));
                break;
            case 5:
                BytesReader reader = new BytesReader(data);
                try {
                    // The option list is a short count followed by that many encoded options.
                    int iCount = reader.readShort();
                    ArrayList<Option> buffer = new ArrayList<Selection.Option>(iCount);
                    for (short i = 0; i < iCount; i++) {
                        Option o = new Option(reader);
                        buffer.add(o);
                    }
                    // The view gets the options only if all of them parsed; after a ParseException
                    // the partial list is dropped and the earlier options stay.
                    fNativeView.SetOptions(buffer);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The reader is finished whether or not parsing failed.
                reader.finish();
                break;
            case 6://LabelColor

                fNativeView.SetLabelColor(Util.toColor(data));
                break;

            case 7://BGColor

                fNativeView.SetBoxBGColor(Util.toColor(data));
                break;
            case 8:

                fNativeView.SetTextColor(Util.toColor(data));
                break;
            default:
                MoLog.i("[SmartView Selection]","unknown attribute, tag=" + (int)tag);
                break;
        }
    }

    @Override
    public boolean GetFocusable() { return true; }

    @Override
    public View getView() { return fNativeView; }

    @Override
    public byte[] GetOutputValue() {
        // Output bytes come from the same string the view reports as its output value.
        return StringUtils.toBytes(fNativeView.GetOutputValueString());
    }

    @Override
    public String GetOutputValueString() {
        return fNativeView.GetOutputValueString();
    }

    @Override
    public void SetNaitiveViewVisable(boolean v) {
        fNativeView.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void Clear() {
        if (fNativeView != null) {
            fNativeView.SetNativeViewCallbackHandler(null);
            // The handler is detached before the view is cleared, so callbacks from the view no
            // longer reach this item.
            fNativeView.Clear();
            fNativeView = null;
        }
    }

    protected void ReLayout() {
        fNativeView.ReLayout();
    }

    @Override
        protected SVItem clone(String htmlId) {

            // A new Selection builds its own view and hint, and the view's state is then copied in
            // from this one.
            Selection rValue = new Selection();
            rValue.fNativeView.CopyFrom(fNativeView);
            return rValue;
        }

   @Override
    public void OnNativeCallback(int tag, Object[] args) {
        if (tag == INativeViewCallbackHandler.ON_FOCUS_CHANGED) {// focus changed
           // The single argument is the gained-focus flag, as a Boolean.
           boolean focused = ((Boolean)(args[0])).booleanValue();

            if (focused) { fParent.ItemFocused(this); }
            else { fParent.ItemUnfocused(this); }
        } else if (tag == INativeViewCallbackHandler.ON_SELECTION_CHANGED) {// selected index changed
            // A change of selected index is reported to the parent as a state change.
            fParent.ItemStateChanged(this);
        }
    }

    // focus (2) | selected index changed (8)
    @Override
    public int getCallbackFlags() { return INativeViewCallbackHandler.ON_FOCUS_CHANGED | INativeViewCallbackHandler.ON_SELECTION_CHANGED;}

    @Override
    public int GetIntByFieldName(String fieldName) {
        // Field names are matched without regard to case; unknown names go to the base class.
        return fieldName.equalsIgnoreCase("selectedindex") ? fNativeView.GetSelectedIndex() : super.GetIntByFieldName(fieldName);
    }

    @Override
    public String GetStringByFieldName(String fieldName) {
        String rValue = null;
        if (fieldName.equalsIgnoreCase("selectedtext")) {
            rValue = fNativeView.GetSelectedText();
        } else {
            rValue = super.GetStringByFieldName(fieldName);
        }
        return rValue;
    }

    @Override
    public void SetIntByFieldName(String fieldName, int value) {
        if (fieldName.equalsIgnoreCase("selectedindex")) {
            fNativeView.SetSelectedIndex(value);
        } else {
            super.SetIntByFieldName(fieldName, value);
        }
    }

    @Override
    public void SetStringByFieldName(String fieldName, String value) {
        if (fieldName.equalsIgnoreCase("labelcolor")) {
            try {
                // A colour string that fails to parse is logged, and the parent repaints anyway.
                fNativeView.SetLabelColor(Util.toColor(value, 0xff000000));
            } catch (Throwable e) {
                MoLog.e("Selection","can not SetStringByFieldName: " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("boxbgcolor")) {
            // ignored
        } else if (fieldName.equalsIgnoreCase("textcolor")) {
            try {
                fNativeView.SetTextColor(Util.toColor(value,0xff000000));
            } catch (Throwable e) {
                MoLog.e("Selection","can not setStringByFieldName: " + fieldName, e);
            }
            fParent.repaint();
        } else {
            super.SetStringByFieldName(fieldName, value);
        }
    }

    @Override
    protected int GetIndexRank() { return fNativeView.fIndexRank; }
    @Override
    protected void SetIndexRank(int value) {fNativeView.fIndexRank = value; }
}
