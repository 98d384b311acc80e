/*
 * Implements a SmartView group item as either a start marker or an end marker. A start group hosts
 * sub items inside its MoGroupView and opens or closes when clicked; any other type is hidden and
 * laid out with zero size. Attributes arrive as tag/byte pairs through ParseSpecificAttribute, or
 * by name through the Get/Set...ByFieldName methods, and layout, focus and state events are passed
 * on to fParent. fStatusFlags records sub-item or attribute changes since the last full layout,
 * and DoLayout uses it to choose between a cheap reselection and a full relayout. Sub-item views
 * are attached and detached on the UI thread through UITask messages handled in handleUITask.
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.view.View;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.DummySubItemsContainer;
import fentario.android.smartview.ISubItemsContainer;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoGroup extends SVItem implements View.OnClickListener ,
INativeViewCallbackHandler, ISubItemsContainer
{
	/**
	 * Bits OR'd into fStatusFlags; any set bit makes the next DoLayout run a full layout, which
	 * then resets the flags to 0.
	 */
	private static final int SF_SUBITEM_CHANGED = 0x010000;
	private static final int SF_SUBITEM_ATTRIBUTES_CHANGED = 0x020000;
	public static final byte TYPES_START = 1;
	public static final byte TYPES_END = 2;
	
	private MoGroupView fNativeView = null;
	/**
	 * The constructor does not call setType, so the click listener is only registered once setType
	 * runs (tag 0x03, the "type" field, or clone).
	 */
	private byte fType = TYPES_START;
	private int fStatusFlags = 0;
	
	public MoGroup ()
	{
		super();
		fBackgroundColor = UIC.ColorScheme2.MOGROUP_BG;
		
		fNativeView = new MoGroupView();
		fNativeView.SetNativeviewCallbackHandler(this);
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs attrs) 
	{
		// A group always begins at the start of a line: with StartX 120 and NewLineX 0, the start
		// moves to (NewLineX, NewLineY).
		if (attrs.StartX > attrs.NewLineX)
		{
			attrs.StartX = attrs.NewLineX;
			attrs.StartY = attrs.NewLineY;
		}
		
		int _x = attrs.StartX;
		int _y = attrs.StartY;
		int _width = 0;
		int _height = 0;
		
		// End groups keep width and height 0, so they take no space but still pass through layout.
		if (!IsGroupEnd())
		{
			_width = attrs.Width;
			// Layout sub items
			if (_width == GetWidth() && fNativeView.IsDocBoxReady()
					&& fNativeView.IsAllItemsReady() && fStatusFlags <= 0 && !attrs.TextSizeChanged) {
				// The fast path needs an unchanged width, a ready native view, no pending status
				// flags and no text size change; otherwise the full layout runs and clears the
				// flags.
				fNativeView
						.ReLayoutSelections();
			}else {
				fNativeView.DoLayout(attrs);
				fStatusFlags = 0;
			}
			_height = fNativeView.getMeasuredHeight();
		}
		
		// With absolute positioning only the native view moves; the item's recorded X/Y and the
		// next item's position still come from _x and _y.
		if (attrs.UseAbsolutePosition)
			fNativeView.layout(attrs.AbsoluteX, attrs.AbsoluteY, 			
				attrs.AbsoluteX + _width, 
				attrs.AbsoluteY + _height);
		else
			fNativeView.layout(_x, _y, 			
				_x + _width, 
				_y + _height);
		
		
		// The next item starts on a new line below the group: with _y 40 and _height 100,
		// NextItemY and NextNewLineY become 140.
		attrs.NextItemX = attrs.NewLineX;
		attrs.NextItemY = attrs.NextNewLineY = _y + _height;
		
		this.SetX(_x);
		this.SetY(_y);
		this.SetWidth(_width);
		this.SetHeight(_height);
	}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] data) 
	{
		switch (tag)
		{
			case 0x01:
				// Goes through SetBackColor so that both the item and its native view take the
				// color.
				SetBackColor(Util.toColor(data));
				break;
			case 0x02:
				fNativeView.SetIsOpen(data[0]);
				break;
			case 0x03:
				// Tag-parsed types hide non-start groups with SetIsVisable rather than the VM
				// variant.
				setType(data[0], false);
				break;
			case 0x04:
				fNativeView.SetTitle(StringUtils.FromUTF8(data));
				break;
			case 0x05:
				fNativeView.SetAttributes(Util.toInt(data));
				break;
			case 0x06:
				fNativeView.SetTitleAlignment(data[0]);
				break;
			case 0x07:
				fNativeView.SetTitleBGColor(Util.toColor(data));
				break;
			case 0x08:
				fNativeView.SetTitleColor(Util.toColor(data));
				break;
			case 0x09:
				fNativeView.SetBorderCOlor(Util.toColor(data));
				break;
			case 0x0A:
				// Multi-byte margin data is decoded as an int and truncated to a byte; a single
				// byte is used as is.
				if (data.length > 1) {
					fNativeView.SetXMargin((byte) Util.toInt(data));
				}else {
					fNativeView.SetXMargin(data[0]);
				}
				break;
			default:
				MoLog.i("[SmartView MoGroup]", "unknown attribute, tag="
						+ tag);
				break;
		}
	}

	@Override
	public View getView()
	{
		return fNativeView;
	}
	
	@Override
	public void SetBackColor(int c)
	{
		super.SetBackColor(c);
		fNativeView.setBackgroundColor(c);
	}
	
	@Override
	public void SetForeColor(int c)
	{
		super.SetForeColor(c);
	}

	/**
	 * Adds the item to the native view at once, unlike InsertSubItem, which posts the view attach;
	 * the flag forces a full layout next time.
	 */
	public void AppendSubItem(SVItem item)
	{
		fNativeView.AppendSubItem(item);
		item.SetParent(this);
		
		fStatusFlags = fStatusFlags | SF_SUBITEM_CHANGED;
	}
	
	private void clearSubItems()
	{
		fNativeView.Clear(false);
		
		fStatusFlags = fStatusFlags | SF_SUBITEM_CHANGED;
	}
	
	/**
	 * Start groups become clickable; any other value hides the item, through the VM-aware setter
	 * when fromVM is true.
	 */
	private void setType(byte t, boolean fromVM)
	{
		fType = t;
		if (this.IsGroupStart())
		{
			fNativeView.setOnClickListener(this);
		}else
		{
			if (fromVM)
				SetIsVisibleFromVM(false);
			else
				SetIsVisable(false);
		}
	}
	
	public boolean IsGroupStart()
	{
		return fType == TYPES_START;
	}

	public boolean IsGroupEnd()
	{
		return fType == TYPES_END;
	}

	// To handle group opening/close
	public void onClick(View v)
	{
		// Only states 0 and 1 toggle; any other value is left unchanged. The parent is prepared
		// before it is told of the state change.
		byte _isOpen = fNativeView.GetIsOpen();
		if (_isOpen == 0)
		{
			fNativeView.SetIsOpen((byte) 1);
			if (fParent != null)
			{
				fParent.prepare();
				fParent.ItemStateChanged(this);
			}
		}else if (_isOpen == 1)
		{
			fNativeView.SetIsOpen((byte) 0);
			if (fParent != null)
			{
				fParent.prepare();
				fParent.ItemStateChanged(this);
			}
		}
	}
	
	public void SetNaitiveViewVisable(boolean v)
	{
		fNativeView.setVisibility(v?View.VISIBLE:View.GONE);
	}

	@Override
	protected void Clear()
	{
		// Callbacks are detached before the view is cleared, so the native view cannot call back
		// into this item while it is being torn down.
		if (fNativeView != null) {
			fNativeView.SetNativeviewCallbackHandler(null);
			fNativeView.setOnClickListener(null);
			fNativeView.Clear(true);
			fNativeView = null;
		}
	}

	@Override
	protected SVItem clone(String htmlId)
	{
		// The new instance builds its own native view; CopyFrom then copies the view state, and
		// setType re-registers the click listener or hides the copy.
		MoGroup rValue = new MoGroup();
		
		rValue.fType = this.fType;
		rValue.fStatusFlags = this.fStatusFlags;
		rValue.fNativeView.CopyFrom(fNativeView);
		
		rValue.setType(this.fType, true);
		
		return rValue;
	}

	public void OnNativeCallback(int tag, Object[] args) 
	{
		// tag 2: focus changed
		if (tag == INativeViewCallbackHandler.ON_FOCUS_CHANGED)
		{
			boolean focused = ((Boolean)args[0]).booleanValue();
			if (focused)
			{
				fParent.ItemFocused(this);
			}else
			{
				fParent.ItemUnfocused(this);
			}
		}
	}
	
	@Override
	public int getCallbackFlags()
	{
		return INativeViewCallbackHandler.ON_FOCUS_CHANGED;
	}
	
	@Override
	public int GetIntByFieldName(String name)
	{
		int rValue;
		// Field names are matched case-insensitively; unknown names fall through to SVItem.
		if (name.equalsIgnoreCase("type"))
		{
			rValue = fType;
		}else if (name.equalsIgnoreCase("isopen"))
		{
			rValue = fNativeView.GetIsOpen();
		}else if (name.equalsIgnoreCase("attributes"))
		{
			rValue = fNativeView.GetAttributes();
		}
		else{
			rValue = super.GetIntByFieldName(name);
		}
		
		return rValue;
	}
	
	@Override
	public String GetStringByFieldName(String name) 
	{
		return (name.equalsIgnoreCase("title")) ? fNativeView.GetTitle() : super.GetStringByFieldName(name);
	}

	@Override 
	public void SetIntByFieldName(String name, int value)
	{
		// Geometry changes call fParent.prepare to trigger a relayout; xmargin also sets the
		// attribute flag so that DoLayout skips its fast path.
		if (name.equalsIgnoreCase("type"))
		{
			setType((byte)value, true);
		}else if (name.equalsIgnoreCase("isopen"))
		{
			fNativeView.SetIsOpen((byte)value);
			fParent.prepare();
		}else if (name.equalsIgnoreCase("attributes"))
		{
			fNativeView.SetAttributes(value);
			fParent.prepare();
		}else if (name.equalsIgnoreCase("xmargin"))
		{
			fNativeView.SetXMargin((byte)value);
			fStatusFlags = fStatusFlags | SF_SUBITEM_ATTRIBUTES_CHANGED;
			fParent.prepare();
		}
		else
		{
			super.SetIntByFieldName(name, value);
		}
	}

	@Override
	public void SetStringByFieldName(String name, String value)
	{
		// Colors are parsed with a per-field default; a parse failure is only logged, and the
		// parent is repainted either way. Color changes repaint but do not prepare.
		if (name.equalsIgnoreCase("title"))
		{
			fNativeView.SetTitle(value);
			fParent.prepare();
		}else if (name.equalsIgnoreCase("bgcolor"))
		{
			try
			{
				SetBackColor(Util.toColor(value, UIC.ColorScheme2.MOGROUP_BG));
			}
			catch(Throwable t)
			{
				MoLog.e("MoGroup", "can not SetStringByFieldName: " + name, t);
			}

			fParent.repaint();
		}else if (name.equalsIgnoreCase("titlebgcolor"))
		{
			try
			{
				fNativeView.SetTitleBGColor(Util.toColor(value, UIC.ColorScheme2.MOBLOCK_GROUPSTART_BG));
			}
			catch(Throwable t)
			{
				MoLog.e("MoGroup", "can not SetStringByFieldName: " + name, t);
			}

			fParent.repaint();
		}else if (name.equalsIgnoreCase("titlecolor"))
		{
			try
			{
				fNativeView.SetTitleColor(Util.toColor(value, Color.BLACK));
			}
			catch(Throwable t)
			{
				MoLog.e("MoGroup", "can not SetStringByFieldName: " + name, t);
			}

			fParent.repaint();
		}else if (name.equalsIgnoreCase("bordercolor"))
		{
			try
			{
				fNativeView.SetBorderCOlor(Util.toColor(value, UIC.ColorScheme2.MOGROUP_BORDER));
			}
			catch(Throwable t)
			{
				MoLog.e("MoGroup", "can not SetStringByFieldName: " + name, t);
			}

			fParent.repaint();
		}else
		{
			super.SetStringByFieldName(name, value);
		}
	}

	public void handleUITask(int msg, Object arg)
	{
		switch (msg)
		{
			// add a sub item view
			case MSG_APPEND_ITEM_VIEW:
				// Arguments that are not Views are ignored.
				if (arg != null && arg instanceof View)
				{
					fNativeView.InsertSubItemView((View)arg);
					fStatusFlags = fStatusFlags | SF_SUBITEM_CHANGED;
				}
				break;
			// remove a sub item view
			case MSG_REMOVE_ITEM_VIEW:
				if (arg != null && arg instanceof View)
				{
					fNativeView.RemoveSubItemView((View)arg);
					fStatusFlags = fStatusFlags | SF_SUBITEM_CHANGED;
				}
				break;
			default:
				super.handleUITask(msg, arg);
				break;
		}
	}

	public int IndexOfSubItem(SVItem item)
	{
		return fNativeView.IndexOfSubItem(item);
	}
	
	public void InsertSubItem(SVItem itemToAdd, int index) 
	{
		itemToAdd.SetParent(this);
		// The parent is set before insertion. The returned view is attached later through UI task
		// MSG_APPEND_ITEM_VIEW, not here.
		View _v = fNativeView.InsertSubItem(itemToAdd, index);
		// A null view means there is nothing to attach, so no UI task is posted.
		if (_v != null)
		{
			new UITask(this, MSG_APPEND_ITEM_VIEW).Post(_v);
		}
	}

	public void RemoveSubItem(SVItem item, boolean istoDelete)
	{
		// The parent is reset to the dummy container only if this group still owns the item; the
		// view detach is posted to the UI thread.
		if (item.GetParent() == this) item.SetParent(DummySubItemsContainer.i);

		View _v = fNativeView.RemoveSubItem(item);
		if (_v != null)
		{
			new UITask(this, MSG_REMOVE_ITEM_VIEW).Post(_v);
		}
	}

	/**
	 * Container callbacks are passed straight to fParent; only prepare also marks attributes as
	 * changed.
	 */
	public void ItemFocused(SVItem item) 
	{
		fParent.ItemFocused(item);
	}

	public void ItemStateChanged(SVItem item) 
	{
		fParent.ItemStateChanged(item);
	}

	public void ItemUnfocused(SVItem item) 
	{
		fParent.ItemUnfocused(item);
	}

	public void ItemInputFinished(SVItem item)
	{
		fParent.ItemInputFinished(item);
	}

	public boolean OnItem(SVItem item, String confirmMsg) 
	{
		return fParent.OnItem(item, confirmMsg);
	}

	public void prepare() 
	{
		fStatusFlags = fStatusFlags | SF_SUBITEM_ATTRIBUTES_CHANGED;
		fParent.prepare();
	}

	public void repaint() 
	{
		fParent.repaint();
	}
	
	public void SetBlockIsOpen(MoBlock block, boolean v, boolean runInVM)
	{
		// The flag is set before delegating, so the next DoLayout does a full layout.
		fStatusFlags = fStatusFlags | SF_SUBITEM_ATTRIBUTES_CHANGED;
		fNativeView.SetBlockIsOpen(block, v, runInVM);
	}

	public void AddView(View view) 
	{
		fNativeView.addView(view);
	}

	public void RemoveView(View view) 
	{
		fNativeView.removeView(view);
	}
	
	@Override
	protected int GetIndexRank()
	{
		// The index rank is stored on the native view rather than on the item.
		return fNativeView.fIndexRank;
	}
	
	@Override
	protected void SetIndexRank(int value)
	{
		fNativeView.fIndexRank = value;
	}

	@Override
	public boolean InitFocus()
	{
		return fNativeView.InitFocus();
	}
}
