/*
 * Abstract base for items placed on a SmartView page: it reads an item's attributes from a TLV
 * byte stream, places the item in a flowing layout or at absolute coordinates, and links the model
 * to a native Android View. load feeds each tag to ParseTLVField, which tries the shared
 * attributes first and passes any other tag to the subclass. Layout runs through moLayout, which
 * wraps the subclass DoLayout and then fixes up the shared MoLayoutAttrs cursor. Visibility
 * changes from parsing or script are posted as UITask messages that come back through
 * handleUITask, which updates the native view and asks the parent to prepare again. Scripts read
 * and write named fields through the ByFieldName methods, which pick prepare or repaint on the
 * parent depending on whether the change affects layout.
 */
package fentario.android.smartview;

import android.view.View;

import fentario.android.common.BytesReader;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;

public abstract class SVItem implements ITLVParser, IUiTaskHandler {
	private static final String LOG_TAG = "[SmartView Item]";

	protected String fName = "";
	protected byte fNewLine = 0;
	protected int fAlignment;
	protected byte fFontStyle = 0;
	protected String fURL;
	protected String fFormName;
	protected String fMoURLName;
	protected String fMoTip = "";
	protected byte fUrlMode = 1;

	protected int fForegroundColor = -16777216;
	protected int fBackgroundColor = UIC.ColorScheme2.SCREEN_BACKGROUND;

	private int fStartX;
	private int fStartY;
	private int fWidth;
	private int fHeight;

	protected ISubItemsContainer fParent;
	protected String fHtml_id = "";
	protected boolean fVisable = true;

	// -32768 means the coordinate is not set
	protected int fAbsoluteX = -32768;
	protected int fAbsoluteY = -32768;
	protected boolean fAbsoluteXYMode = false;
	protected short fWrapWidth;

	protected short fClipWidth;
	protected short fClipHeight;
	protected short fXOffset = -32768;
	protected short fYOffset = -32768;

	public ISubItemsContainer GetParent() {
		return fParent;
	}

	/**
	 * Walks up the parent chain through nested SVItem containers until it finds an SVPage; it
	 * returns null if the chain ends or meets a container that is neither an SVPage nor an SVItem.
	 */
	protected SVPage getRootPage() {
		ISubItemsContainer p = fParent;
		while (p != null) {
			if (p instanceof SVPage) {
				p = (SVPage) p;
				break;
			} else if (p instanceof SVItem) {
				p = ((SVItem) p).fParent;
			} else {
				p = null;
			}
		}

		return (SVPage) p;
	}

	public void SetParent(ISubItemsContainer value) {
		fParent = value;
	}

	public String GetName() {
		return fName;
	}

	public String GetHTML_ID() {
		return fHtml_id;
	}

	public byte GetNewLine() {
		return fNewLine;
	}

	public void SetNewLineStyle(byte style) {
		fNewLine = style;
	}

	public int GetAlignment() {
		return fAlignment;
	}

	protected void SetAlignment(int value) {
		fAlignment = value;
	}

	public byte GetFontStyle() {
		return fFontStyle;
	}

	public void SetFontStyle(byte style) {
		fFontStyle = style;
	}

	public String GetURL() {
		return fURL;
	}

	public void SetURL(String url) {
		fURL = url;
	}

	public String GetFormName() {
		return fFormName;
	}

	public String GetMoURLName() {
		return fMoURLName;
	}

	public String GetMoTip() {
		return fMoTip;
	}

	/**
	 * An item inside a block never takes focus by itself, and otherwise it takes focus only when
	 * it has a non-empty URL.
	 */
	public boolean GetFocusable() {
		return (!fIsBlockSubItem) && (!Util.isEmpty(fURL));
	}

	public boolean IsFocused() {
		return getView().isFocused();
	}

	public void SetIsFocused(boolean f) {
		if (f) {
			getView().requestFocus();
		}
	}

	public boolean IsVisable() {
		return fVisable;
	}

	/**
	 * Updates the native view at once, so the caller must already be on the thread that may touch
	 * views; SetIsVisibleFromVM instead posts the change through handleUITask.
	 */
	public void SetIsVisable(boolean v) {
		fVisable = v;
		SetNaitiveViewVisable(fVisable);
	}

	public void SetIsVisibleFromVM(boolean v) {
		fVisable = v;
		new UITask(this, MSG_SET_NATIVE_VISIBILITY).Post(fVisable);
	}

	public int GetFirstLineX() {
		return fStartX;
	}

	public int GetX() {
		return fStartX;
	}

	public void SetX(int x) {
		fStartX = x;
	}

	public int GetY() {
		return fStartY;
	}

	public void SetY(int y) {
		fStartY = y;
	}

	public int GetWidth() {
		return fWidth;
	}

	public void SetWidth(int w) {
		fWidth = w;
	}

	public int GetHeight() {
		return fHeight;
	}

	public void SetHeight(int h) {
		fHeight = h;
	}

	public int GetForeColor() {
		return fForegroundColor;
	}

	public void SetForeColor(int c) {
		fForegroundColor = c;
	}

	public int GetBackColor() {
		return fBackgroundColor;
	}

	public void SetBackColor(int c) {
		fBackgroundColor = c;
	}

	/**
	 * Both coordinates must be set; if only one is set, the item stays in the normal flow.
	 */
	protected boolean IsUsingAbsolutePosition() {
		return (fAbsoluteX != -32768)
				&& (fAbsoluteY != -32768);
	}

	protected boolean IsAbsoluteXYMode() {
		return fAbsoluteXYMode;
	}

	public byte GetURLMode() {
		return fUrlMode;
	}

	public void SetURLMode(byte m) {
		fUrlMode = m;
	}

	/**
	 * Returns false when the reader is null or the TLV parse throws; the ParseException is logged
	 * here and not passed on.
	 */
	public boolean load(BytesReader nbr) {
		boolean loaded = false;

		if (nbr != null) {
			try {
				Util.ParseTLVShort(nbr, this);
				loaded = true;
			} catch (ParseException e) {
				MoLog.e(LOG_TAG, "load item error ", e);
			}
		}

		return loaded;
	}

	@Override
	public void ParseTLVField(byte tag, byte[] value) {
		if (!ParseCommonAttribute(tag, value)) {
			ParseSpecificAttribute(tag, value);
		}
	}

	// return true means data was parsed
	protected boolean ParseCommonAttribute(byte tag, byte[] data) {
		boolean rValue = true;
		switch (tag) {
		case 80: {
			fHtml_id = StringUtils.FromUTF8(data);
			break;
		}
		case 81: {
			fNewLine = data[0];
			break;
		}
		case 82: {
			SetAlignment((int) data[0]);
			break;
		}
		case 83: {
			SetFontStyle(data[0]);
			break;
		}
		case 84: {
			SetBackColor(Util.toColor(data));
			break;
		}
		case 85: {
			SetForeColor(Util.toColor(data));
			break;
		}
		case 86: {
			SetURL(StringUtils.FromUTF8(data));
			break;
		}
		case 87: {
			fFormName = StringUtils.FromUTF8(data);
			break;
		}
		case 88: {
			fWrapWidth = Util.toShort(data);
			break;
		}
		case 89: {
			fClipWidth = Util.toShort(data);
			break;
		}
		case 90: {
			fClipHeight = Util.toShort(data);
			break;
		}
		case 91: {
			fXOffset = Util.toShort(data);
			break;
		}
		case 92: {
			fYOffset = Util.toShort(data);
			break;
		}
		case 101: {
			fMoURLName = StringUtils.FromUTF8(data);
			break;
		}
		case 103: {
			fMoTip = StringUtils.FromUTF8(data);
			break;
		}
		// The value packs two shorts, X at offset 0 and Y at offset 2, so it needs at least four
		// bytes.
		case 104: {
			fAbsoluteX = Util.toShort(data, 0);
			fAbsoluteY = Util.toShort(data, 2);
			break;
		}
		case 105: {
			// Only the byte value 1 means visible, and any other value hides the item; the native
			// view is then updated through a posted UI task.
			fVisable = (1 == data[0]);
			new UITask(this, MSG_SET_NATIVE_VISIBILITY).Post(fVisable);
			break;
		}
		case 106: {
			fUrlMode = data[0];
			break;
		}
		case 107: {
			fAbsoluteXYMode = (data[0] == 0) ? false : true;
			break;
		}
		default: {
			rValue = false;
		}
		}

		return rValue;
	}

	/**
	 * Parses the attribute block with a parser that ignores every field, which only moves the
	 * reader past it.
	 */
	public static void SkipAttributes(BytesReader reader) {
		if (reader != null) {
			try {
				Util.ParseTLVShort(reader, new ITLVParser() {
					@Override
					public void ParseTLVField(byte tag, byte[] value) {
					}
				});
			} catch (ParseException e) {
				MoLog.e(LOG_TAG, "skip attributes error", e);
			}
		}
	}

	public byte[] GetOutputValue() {
		return new byte[0];
	}

	public String GetOutputValueString() {
		return "";
	}

	/**
	 * All four edges count as inside: with X 10 and width 20, points from x 10 through x 30 hit,
	 * and a hidden item never hits.
	 */
	protected boolean IsInItem(int xToDoc, int yToDoc) {
		return (fVisable)
				&& (yToDoc <= (fStartY + fHeight) && yToDoc >= fStartY
						&& xToDoc >= fStartX && xToDoc <= (fStartX + fWidth));
	}

	public boolean OnMouseDown(int xToDoc, int yToDoc) {
		return IsInItem(xToDoc, yToDoc);
	}

	protected void Open() {
		return;
	}

	/**
	 * The cursor values are saved before DoLayout so that an absolutely placed item can put them
	 * back afterwards and take no room in the flow.
	 */
	public void moLayout(MoLayoutAttrs attrs) {
		if (fWrapWidth > 0)
			attrs.Width = fWrapWidth;

		attrs.AbsoluteX = fAbsoluteX;
		attrs.AbsoluteY = fAbsoluteY;
		attrs.UseAbsolutePosition = IsUsingAbsolutePosition();

		int _oldX = attrs.StartX;
		int _oldY = attrs.StartY;
		int _oldNextNewLineY = attrs.NextNewLineY;

		DoLayout(attrs);

		// An absolute item takes fAbsoluteX and fAbsoluteY as its start, and the next item begins
		// where this one would have started.
		if (attrs.UseAbsolutePosition || IsAbsoluteXYMode()) {
			fStartX = fAbsoluteX;
			fStartY = fAbsoluteY;
			attrs.NextItemX = _oldX;
			attrs.NextItemY = _oldY;
			attrs.NextNewLineY = _oldNextNewLineY;
		} else {
			// clip
			if (fClipHeight > 0) {
				// For example, fStartY 100 with fClipHeight 40 gives 140 as the Y of the next
				// line.
				int newLineY = fStartY + fClipHeight;

				// NewLineY is moved only when DoLayout has placed the next item off this item's
				// row.
				if (attrs.NextItemY != fStartY)
					attrs.NewLineY = newLineY;

				attrs.NextNewLineY = newLineY;
			}

			if (fClipWidth > 0) {
				int x = fStartX + fClipWidth;

				// The clip width limits where the next item starts, but only when DoLayout has
				// moved the next item's X.
				if (attrs.NextItemX != fStartX)
					attrs.NextItemX = x;
			}
		}

	}

	public boolean IsBlockSubItem() {
		return fIsBlockSubItem;
	}

	protected boolean fIsPrepared = false;

	// ============ sub item ===================================//
	private boolean fIsBlockSubItem = false;

	/**
	 * While this flag is set, GetFocusable returns false so that focus is left to the enclosing
	 * block.
	 */
	public void OnAppendIntoBlock() {
		fIsBlockSubItem = true;
	}

	public void OnRemovedFromBlock() {
		fIsBlockSubItem = false;
	}

	// ==========================clone ======================================//
	public SVItem Clone(String htmlId) {
		SVItem rValue = clone(htmlId);
		rValue.fHtml_id = htmlId;
		rValue.SetParent(fParent);

		rValue.fName = fName;
		rValue.fNewLine = fNewLine;
		rValue.SetAlignment(fAlignment);
		rValue.fFontStyle = fFontStyle;
		rValue.SetURL(fURL);
		rValue.fFormName = fFormName;
		rValue.fMoURLName = fMoURLName;
		rValue.fMoTip = fMoTip;
		rValue.fUrlMode = fUrlMode;

		rValue.fBackgroundColor = fBackgroundColor;
		rValue.fForegroundColor = fForegroundColor;

		rValue.fStartX = fStartX;
		rValue.fStartY = fStartY;
		rValue.fWidth = fWidth;
		rValue.fHeight = fHeight;

		rValue.fVisable = fVisable;
		rValue.fAbsoluteX = fAbsoluteX;
		rValue.fAbsoluteY = fAbsoluteY;
		rValue.fAbsoluteXYMode = fAbsoluteXYMode;
		rValue.fWrapWidth = fWrapWidth;
		rValue.fClipWidth = fClipWidth;
		rValue.fClipHeight = fClipHeight;
		rValue.fXOffset = fXOffset;
		rValue.fYOffset = fYOffset;
		rValue.fIsPrepared = fIsPrepared;
		// The native view is touched only for a hidden copy, since a new view is left in its
		// default visibility.
		if (!rValue.fVisable) {
			rValue.SetNaitiveViewVisable(false);
		}
		return rValue;
	}

	protected abstract SVItem clone(String htmlId);

	// ==========================get set field by name ============================//

	public int GetIntByFieldName(String name) {
		// Names are matched ignoring case; an unknown name is logged and gives 0, and "style"
		// always gives 0.
		int rValue = 0;
		if (name.equalsIgnoreCase("absolutex")) {
			rValue = fAbsoluteX;
		} else if (name.equalsIgnoreCase("absolutey")) {
			rValue = fAbsoluteY;
		} else if (name.equalsIgnoreCase("startx")) {
			rValue = fStartX;
		} else if (name.equalsIgnoreCase("starty")) {
			rValue = fStartY;
		} else if (name.equalsIgnoreCase("isvisible")) {
			rValue = fVisable ? 1 : 0;
		} else if (name.equalsIgnoreCase("style")) {
			rValue = 0;
		} else if (name.equalsIgnoreCase("height")) {
			rValue = fHeight;
		} else if (name.equalsIgnoreCase("wrapwidth")) {
			rValue = fWrapWidth;
		} else if (name.equalsIgnoreCase("clipwidth")) {
			rValue = fClipWidth;
		} else if (name.equalsIgnoreCase("clipheight")) {
			rValue = fClipHeight;
		} else if (name.equalsIgnoreCase("xoffset")) {
			rValue = fXOffset;
		} else if (name.equalsIgnoreCase("yoffset")) {
			rValue = fYOffset;
		} else if (name.equalsIgnoreCase("areAllImagesReady")) {
			rValue = GetAreAllImagesReady() ? 1 : 0;
		} else if (name.equalsIgnoreCase("absoluteXYMode")) {
			rValue = IsAbsoluteXYMode() ? 1 : 0;
		} else {
			MoLog.i("SVItem", "item " + fHtml_id
					+ " can not get int by unknown field name : " + name);
		}
		return rValue;
	}

	/**
	 * Changes to absolute position or wrap width call prepare on the parent to lay out again,
	 * while start, clip and offset changes only call repaint. These branches need fParent to be
	 * set.
	 */
	public void SetIntByFieldName(String name, int value) {
		if (name.equalsIgnoreCase("absolutex")) {
			fAbsoluteX = value;
			fParent.prepare();
		} else if (name.equalsIgnoreCase("absolutey")) {
			fAbsoluteY = value;
			fParent.prepare();
		} else if (name.equalsIgnoreCase("startx")) {
			fStartX = value;
			fParent.repaint();
		} else if (name.equalsIgnoreCase("starty")) {
			fStartY = value;
			fParent.repaint();
		} else if (name.equalsIgnoreCase("isvisible")) {
			fVisable = value > 0 ? true : false;
			// The null argument is ignored, since the handler reads fVisable itself.
			new UITask(this, MSG_SET_NATIVE_VISIBILITY).Post(null);
		} else if (name.equalsIgnoreCase("style")) {

		} else if (name.equalsIgnoreCase("wrapwidth")) {
			// The cast keeps the low 16 bits, so 70000 is stored as 4464.
			fWrapWidth = (short) value;
			fParent.prepare();
		} else if (name.equalsIgnoreCase("clipwidth")) {
			fClipWidth = (short) value;
			fParent.repaint();
		} else if (name.equalsIgnoreCase("clipheight")) {
			fClipHeight = (short) value;
			fParent.repaint();
		} else if (name.equalsIgnoreCase("xoffset")) {
			fXOffset = (short) value;
			fParent.repaint();
		} else if (name.equalsIgnoreCase("yoffset")) {
			fYOffset = (short) value;
			fParent.repaint();
		} else {
			MoLog.i("SVItem", "item " + fHtml_id
					+ " can not set int by unknown field name : " + name);
		}
	}

	public String GetStringByFieldName(String name) {
		String rValue = "";
		if (name.equalsIgnoreCase("motip")) {
			rValue = fMoTip;
		} else if (name.equalsIgnoreCase("value")) {
			// The value comes from GetOutputValueString, which returns an empty string unless a
			// subclass overrides it.
			rValue = GetOutputValueString();
		} else if (name.equalsIgnoreCase("url")) {
			rValue = fURL;
		} else {
			MoLog.i("SVItem", "item " + fHtml_id
					+ " can not get string by unknown field name : " + name);
		}
		return rValue;
	}

	public void SetStringByFieldName(String name, String value) {
		if (name.equalsIgnoreCase("url")) {
			SetURL(value);
		} else if (name.equalsIgnoreCase("motip")) {
			fMoTip = value;
		} else {
			MoLog.i("SVItem", "item " + fHtml_id
					+ " can not set string by unknown field name : " + name);
		}
	}

	protected abstract void Clear();

	protected abstract void DoLayout(MoLayoutAttrs attrs);

	protected abstract int GetIndexRank();

	protected abstract void SetIndexRank(int rank);

	protected abstract void ParseSpecificAttribute(byte tag, byte[] data);

	public static final byte DEFAULT_CONTAINER_ITEM_X_MARGIN = 5;

	// ============= message handler ===============//
	protected static final int MSG_SET_NATIVE_VISIBILITY = 201;
	protected static final int MSG_LOAD_FRAME_ITEMS = 202;
	protected static final int MSG_REQUEST_FOCUS = 203;
	protected static final int MSG_APPEND_ITEM_VIEW = 204;
	protected static final int MSG_REMOVE_ITEM_VIEW = 205;
	protected static final int MSG_SET_URL = 206;
	protected static final int MSG_SET_TEXTONEMPTY = 207;
	protected static final int MSG_SET_TEXT = 208;
	protected static final int MSG_SET_ISCHECKED = 209;
	protected static final int MSG_SET_LABEL_TEXT = 210;
	protected static final int MSG_SET_ALIGN = 211;
	protected static final int MSG_REQUEST_LAYOUT = 212;
	protected static final int MSG_SET_LABEL_COLOR = 213;
	protected static final int MSG_SET_BG_COLOR = 214;
	protected static final int MSG_SET_TEXT_COLOR = 215;
	protected static final int MSG_SET_GRADIENT_START = 216;
	protected static final int MSG_SET_GRADIENT_END = 217;

	public abstract void SetNaitiveViewVisable(boolean v);

	public abstract View getView();

	// handle ui task msg
	@Override
	public void handleUITask(int msg, Object arg) {
		try {
			switch (msg) {
			case MSG_SET_NATIVE_VISIBILITY: {
				// The visibility to apply is read from fVisable when the task runs, not from the
				// posted argument.
				SetNaitiveViewVisable(fVisable);
				if (fParent != null) {
					// The parent prepares again because showing or hiding an item changes the room
					// the items around it take up.
					fParent.prepare();
				}
				break;
			}
			case MSG_REQUEST_FOCUS: {
				View v = getView();
				if (v != null) {
					v.requestFocus();
				}
				break;
			}
			case MSG_REQUEST_LAYOUT: {
				View v = getView();
				if (v != null) {
					v.requestLayout();
				}
				break;
			}
			default: {
				MoLog.i(LOG_TAG, "not handled ui task msg : " + msg);
				break;
			}
			}
		} catch (Throwable e) {
			MoLog.e("SVItem", "handleUITask", e);
		}
	}

	/**
	 * The base item holds no images, so it reports ready; subclasses with images may override
	 * this.
	 */
	public boolean GetAreAllImagesReady() {
		return true;
	}

	/**
	 * Sets the start to the absolute offset plus the given origin; for example absolute X 10 with
	 * l 50 gives X 60. It does nothing when there is no view or the item is hidden.
	 */
	public void LayoutAbsoluteXYMode(int l, int t) {
		View v = getView();
		if (v == null || !IsVisable()) {
			return;
		}
		fStartX = fAbsoluteX + l;
		fStartY = fAbsoluteY + t;
		v.layout(fStartX, fStartY, fStartX + fWidth, fStartY + fHeight);
	}
}
