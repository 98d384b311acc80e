/*
 * Wraps a MoBlockView as a SmartView item that shows a block of text lines, images, an optional
 * checkbox and an optional group header. Tagged attributes and named fields go into the view, and
 * setters OR change bits into fStatusFlags. DoLayout reads those bits to decide whether the view
 * must be measured again, and clears them once the block lays out visibly. Clicks toggle the
 * checkbox, open or close the group by showing or hiding the blocks that follow it, or hand the
 * item's URL to the parent. As a sub-item container, it records child changes in its own flags and
 * forwards every container event to its own parent.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.cache.ImageCacheItem;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.DummySubItemsContainer;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.IRankable;
import fentario.android.smartview.ISubItemsContainer;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

/**
 * <p>
 * a list of lines for display
 * </p>
 */
public class MoBlock extends SVItem implements View.OnClickListener, IImageUrlable, IRankable,
        INativeViewCallbackHandler, ISubItemsContainer {

    /**
     * Each change flag is 0x10000 or higher, so any set bit makes fStatusFlags reach at least
     * SF_SUBITEM_CHANGED. DoLayout relies on this with a single >= test instead of masking each
     * bit.
     */
    private static final int SF_SUBITEM_CHANGED = 0x10000;

    private static final int SF_IMAGES_CHANGED = 0x20000;

    private static final int SF_VISIBLE_CHANGED = 0x100000;

    private static final int SF_SUBITEM_ATTRIBUTE_CHANGED = 0x40000;

    private static final int SF_ATTRIBUTE_CHANGED = 0x80000;

    /**
     * Read back through GetItemID. Set only by attribute tag 23 or by clone.
     */
    private int fItemId;

    private int fRank;

    /**
     * Passed to the parent's OnItem when a plain block with a URL is opened. It can also be read
     * and written through the "confirmmessage" field.
     */
    private String fConfirmMessage;

    /**
     * Output value while the checkbox is shown and checked. If it is empty, the output falls back
     * to "on".
     */
    protected String fValue;

    private MoBlockView fBlockView = null;

    /**
     * Bitmask of pending changes. It is cleared only after a layout pass that leaves the block
     * visible, so a hidden block keeps its bits and measures again on a later pass.
     */
    private int fStatusFlags = 0;

    /**
     * The view is created here and lives for the whole life of the item until Clear. The item
     * registers itself as the view's native callback handler and click listener, so focus and
     * click events come back to this object.
     */
    public MoBlock() {
        fBlockView = new MoBlockView();
        fBlockView.SetNativeCallbackHandler(this);
        fBlockView.SetFirstLineColor(fForegroundColor);
        fBlockView.setOnClickListener(this);
    }

    /**
     * Measures the view only when something forces it: a new width, a view not yet ready, a
     * pending flag, or a text size change. It then places the view and moves the layout cursor.
     * For example, StartY 100 and a measured height of 40 give NextItemY and NextNewLineY of 140,
     * with NextItemX reset to NewLineX.
     */
    @Override
    protected void DoLayout(MoLayoutAttrs layoutAttrs) {
        // When the cursor is already past the line start, the block wraps to the start of a new
        // line, because a block takes the full width.
        if (layoutAttrs.StartX > layoutAttrs.NewLineX) {
            layoutAttrs.StartX = layoutAttrs.NewLineX;
            layoutAttrs.StartY = layoutAttrs.NewLineY;
        }
        int layoutX = layoutAttrs.StartX;
        int layoutY = layoutAttrs.StartY;
        int layoutWidth = layoutAttrs.Width;
        boolean hidden = false;

        if (layoutWidth != GetWidth() || !fBlockView.IsReady() || fStatusFlags >= SF_SUBITEM_CHANGED
                || layoutAttrs.TextSizeChanged) {
            // The view's DoLayout reports whether the block ended up hidden. Only a visible result
            // clears the pending flags.
            hidden = fBlockView.DoLayout(layoutAttrs);
            if (!hidden) {
                fStatusFlags = 0;
            }
        }
        int layoutHeight = fBlockView.getMeasuredHeight();

        // The view is still placed even when hidden. Absolute positioning only moves the native
        // view; the item's stored X and Y below still come from the flow cursor.
        if (layoutAttrs.UseAbsolutePosition) {
            fBlockView.layout(layoutAttrs.AbsoluteX, layoutAttrs.AbsoluteY, layoutAttrs.AbsoluteX + layoutWidth,
                    layoutAttrs.AbsoluteY + layoutHeight);
        } else {
            fBlockView.layout(layoutX, layoutY, layoutX + layoutWidth, layoutY + layoutHeight);
        }

        // A hidden block takes no space. The cursor stays where it was and the next new-line Y
        // stays unchanged, so the next item sits in this block's place.
        if (hidden) {
            SetIsVisable(false);
            layoutAttrs.NextItemX = layoutX;
            layoutAttrs.NextItemY = layoutY;
            layoutAttrs.NextNewLineY = layoutAttrs.NewLineY;
            layoutWidth = layoutHeight = 0;
        } else {
            layoutAttrs.NextItemX = layoutAttrs.NewLineX;
            layoutAttrs.NextItemY = layoutAttrs.NextNewLineY = layoutY + layoutHeight;
        }

        SetX(layoutX);
        SetY(layoutY);
        SetWidth(layoutWidth);
        SetHeight(layoutHeight);
    }

    /**
     * Decodes one tag/value attribute into the item or its view. Single-byte tags read value[0],
     * so they expect a non-empty value. The image data tags 7, 8 and 43 skip empty arrays. Unknown
     * tags are only logged.
     */
    @Override
    protected void ParseSpecificAttribute(byte tag, byte[] value) {
        switch (tag) {
        case 1:
            fName = StringUtils.FromUTF8(value);
            break;
        case 2:
            fBlockView.SetMaxLines(value[0]);
            break;
        case 3:
            fBlockView.SetFullText(StringUtils.FromUTF8(value));
            break;
        case 4:
            fBlockView.SetFirstLineText(StringUtils.FromUTF8(value));
            break;
        case 5:
            fBlockView.SetSecondLineText(StringUtils.FromUTF8(value));
            break;
        case 6:
            fBlockView.SetRightSideText(StringUtils.FromUTF8(value));
            break;
        case 7:
            if (value.length > 0) {
                SetMainImageData(value);
            }
            break;
        case 8:
            if (value.length > 0) {
                SetSecondaryImageData(value);
            }
            break;
        case 9:
            // The checked state and the attributes (tag 22) both affect whether the view can take
            // focus, so focusability is worked out again after either one is set.
            fBlockView.SetIsChecked(value[0] == 1);
            UpdateBlockViewFocusable();
            break;
        case 10:
            fValue = StringUtils.FromUTF8(value);
            break;
        case 21:
            fBlockView.SetTitle(StringUtils.FromUTF8(value));
            break;
        case 22:
            fBlockView.SetAttributes(Util.toInt(value));
            UpdateBlockViewFocusable();
            break;
        case 23:
            fItemId = Util.toInt(value);
            break;
        case 24:
            fRank = Util.toInt(value);
            break;
        case 25:
            fBlockView.SetTitleColor(Util.toColor(value));
            break;
        case 26:
            fBlockView.SetFirstLineColor(Util.toColor(value));
            break;
        case 27:
            fBlockView.SetSecondLineAndFullTextColor(Util.toColor(value));
            break;
        case 28:
            fBlockView.SetRightSideTextColor(Util.toColor(value));
            break;
        case 29:
            fBlockView.SetForceImageWidth(Util.toShort(value));
            break;
        case 30:
            fBlockView.SetForceImageHeight(Util.toShort(value));
            break;
        case 31:
            fConfirmMessage = StringUtils.FromUTF8(value);
            break;
        case 32:
            fBlockView.SetMainImageURL(StringUtils.FromUTF8(value));
            break;
        case 33:
            fBlockView.SetSecondaryImageURL(StringUtils.FromUTF8(value));
            break;
        case 34:
            fBlockView.setBackgroundColor(Util.toColor(value));
            break;
        case 35:
            fBlockView.SetIsOpened(value[0] == 1);
            break;
        case 36:
            fBlockView.SetTitleAlignment(value[0]);
            break;
        case 37:
            fBlockView.SetBorderColor(Util.toColor(value));
            break;
        case 38:
            fBlockView.SetMinLines(value[0]);
            break;
        case 39:
            fBlockView.SetXMargin(value[0]);
            break;
        case 40:
            fBlockView.SetBGGradientStart(Util.toColor(value));
            break;
        case 41:
            fBlockView.SetBGGradientEnd(Util.toColor(value));
            break;
        case 42:
            fBlockView.SetRightImageUrl(StringUtils.FromUTF8(value));
            break;
        case 43:
            if (value.length > 0) {
                fBlockView.SetRightImageData(value);
            }
            break;
        case 44:
            fBlockView.SetRightImageWidth(Util.toShort(value));
            break;
        case 45:
            fBlockView.SetRightImageHeight(Util.toShort(value));
            break;
        default:
            MoLog.i("[SmartView MoBlock]", "unknown attribute, tag=" + tag);
            break;
        }
    }

    @Override
    public View getView() {
        return fBlockView;
    }

    @Override
    protected void Open() {
        Open(true);
    }

    /**
     * Chooses one action by view state, in this order: checkbox, then group header, then plain
     * link. runInVM picks which visibility setter SetBlockIsOpen uses on the following blocks.
     * Open() passes true; a click passes false.
     */
    protected void Open(boolean runInVM) {
        if (fBlockView.IsCheckBoxVisible()) {
            fBlockView.SetIsChecked(!fBlockView.GetIsChecked());
            fParent.ItemStateChanged(this);
        } else if (fBlockView.IsGroupStart()) { // MoBlock with sub items
            if (fBlockView.GetIsOpened()) {
                fBlockView.SetIsOpened(false);
                // The parent is asked to show or hide the blocks that follow this one in its list,
                // using the static SetBlockIsOpen below, when the parent implements it that way.
                fParent.SetBlockIsOpen(this, false, runInVM);
            } else {
                fBlockView.SetIsOpened(true);
                fParent.SetBlockIsOpen(this, true, runInVM);
            }
            // Marks the view dirty and asks the parent to prepare, so the new open state and the
            // changed visibility of the following blocks are laid out again.
            fBlockView.requestLayout();// set layout dirty
            fParent.prepare();
            fParent.ItemStateChanged(this);
        } else {
            // if it has any function
            if (null != fParent) {
                // A plain block acts only if it has a parent and a non-empty URL. Otherwise a
                // click does nothing.
                if (!StringUtils.isEmpty(fURL)) {
                    fParent.OnItem(this, fConfirmMessage);
                }
            }
        }
    }

    /**
     * Shows or hides the blocks following the given block, up to the first item that is not a block.
     */
    public static void SetBlockIsOpen(ArrayList<SVItem> subItemList, MoBlock theBlock, boolean isOpen,
            boolean runInVM) {
        // Visibility changes begin only after theBlock is found in the list, so if theBlock is
        // missing nothing changes. For example, in [A, theBlock, C, D, text, F], where C, D and F
        // are blocks, only C and D change; the walk returns at the text item and F is untouched.
        // The list is locked for the whole walk.
        boolean found = false;
        synchronized (subItemList) {
            for (int i = 0; i < subItemList.size(); i++) {
                SVItem item = subItemList.get(i);
                if (item == theBlock) {
                    found = true;
                } else if (found) {
                    if (!(item instanceof MoBlock)) {
                        return;
                    }
                    if (runInVM) {
                        item.SetIsVisibleFromVM(isOpen);
                    } else {
                        item.SetIsVisable(isOpen);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the view runs Open with runInVM false, so the following blocks are changed
        // through SetIsVisable rather than SetIsVisibleFromVM.
        Open(false);
    }

    @Override
    public byte[] GetOutputValue() {
        // Gives an empty result unless the checkbox is visible and checked. A checked block with
        // no fValue gives the bytes of "on".
        if (fBlockView.IsCheckBoxVisible() && fBlockView.GetIsChecked()) {
            return StringUtils.toBytes(StringUtils.DefaultIfEmpty(fValue, "on"));
        } else {
            return new byte[0];
        }
    }

    @Override
    public String GetOutputValueString() {
        if (fBlockView.IsCheckBoxVisible() && fBlockView.GetIsChecked()) {
            return StringUtils.DefaultIfEmpty(fValue, "on");
        } else {
            return "";
        }
    }

    public void AppendSubItem(SVItem subItem) {
        // The flag makes the next DoLayout measure the view again so that the new child is
        // included.
        fBlockView.AppendSubItem(subItem);
        subItem.SetParent(this);
        fStatusFlags |= SF_SUBITEM_CHANGED;
    }

    public void SetIsRoundBottom(boolean isRound) {
        fBlockView.SetIsRoundBottom(isRound);
    }

    public void SetIsRoundTop(boolean isRound) {
        fBlockView.SetIsRoundTop(isRound);
    }

    public void SetAttributes(int attributes) {
        fBlockView.SetAttributes(attributes);
    }

    public int GetItemID() {
        return fItemId;
    }

    public boolean IsRightImageReady() {
        return fBlockView.IsRightImageReady();
    }

    public void SetRightImageObject(Bitmap bitmap) {
        // The flag forces the next layout pass to measure again with the new right image.
        fStatusFlags |= SF_IMAGES_CHANGED;
        fBlockView.SetRightImageObject(bitmap);
    }

    public Bitmap SetRightImageData(byte[] rightImageData) {
        fStatusFlags |= SF_IMAGES_CHANGED;
        return fBlockView.SetRightImageData(rightImageData);
    }

    public String GetRightImageUrl() {
        return fBlockView.GetRightImageUrl();
    }

    @Override
    public void SetURL(String value) {
        // The URL is kept both on the item and on the view. Focusability is updated later on the
        // UI thread through MSG_SET_URL in handleUITask.
        fURL = value;
        fBlockView.SetURL(value);
        // the following is necessary to make the view focusable in some cases
        new UITask(this, MSG_SET_URL).Post(null);
    }

    // implements IImageUrlable

    @Override
    public short[] GetImageSize() {
        return fBlockView.GetImageSize();
    }

    @Override
    public void GetImageURLs(boolean isLoader, HashMap<String, ImageCacheItem> hsURLImages,
            HashMap<String, short[]> dimensionRequests) {
        fBlockView.GetImageURLs(isLoader, hsURLImages, dimensionRequests);
    }

    @Override
    public String GetMainImageURL() {
        return fBlockView.GetMainImageURL();
    }

    @Override
    public String GetSecondaryImageURL() {
        return fBlockView.GetSecondaryImageURL();
    }

    @Override
    public boolean IsMainImageReady() {
        return fBlockView.IsMainImageReady();
    }

    @Override
    public boolean IsSecondaryImageReady() {
        return fBlockView.IsSecondaryImageReady();
    }

    @Override
    public void SetImagesWith_URL_Imagebytes_HashTable(HashMap<String, ImageCacheItem> imageTaskResults,
            HashMap<String, ImageCacheItem> imageObjectCache) {
        fBlockView.SetImagesWith_URL_Imagebytes_HashTable(imageTaskResults, imageObjectCache);
    }

    /**
     * Unlike the secondary image setter, this posts UI task MSG_REQUEST_LAYOUT, so the parent is asked to prepare
     * on the UI thread. SetSecondaryImageData only sets the flag.
     */
    public Bitmap SetMainImageData(byte[] imageBytes) {
        // The view decodes the bytes and returns the Bitmap. That return value goes back to the
        // caller. The bit is also sent through the UI task, which sets it again and calls the
        // parent's prepare from the UI thread.
        final Bitmap bmp = fBlockView.SetMainImageData(imageBytes);
        fStatusFlags |= SF_IMAGES_CHANGED;
        new UITask(this, MSG_REQUEST_LAYOUT).Post(SF_IMAGES_CHANGED);
        return bmp;
    }

    public Bitmap SetSecondaryImageData(byte[] imageBytes) {
        // Only the flag is set here. Nothing calls prepare, so the new image appears at the next
        // layout pass started by someone else.
        fStatusFlags |= SF_IMAGES_CHANGED;
        final Bitmap bmp = fBlockView.SetSecondaryImageData(imageBytes);
        return bmp;
    }

    @Override
    public void SetMainImageObject(Bitmap bitmap) {
        // Same flow as SetMainImageData, but with a bitmap that is already decoded.
        fBlockView.SetMainImageObject(bitmap);
        fStatusFlags |= SF_IMAGES_CHANGED;
        new UITask(this, MSG_REQUEST_LAYOUT).Post(SF_IMAGES_CHANGED);
    }

    @Override
    public void SetSecondaryImageObject(Bitmap bitmap) {
        fStatusFlags |= SF_IMAGES_CHANGED;
        fBlockView.SetSecondaryImageObject(bitmap);
    }

    @Override
    public int GetRank() {
        return fRank;
    }

    // Property handling

    @Override
    public void SetBackColor(int c) {
        // The view is updated first, then the base class keeps its own copy of the color.
        fBlockView.setBackgroundColor(c);
        super.SetBackColor(c);
    }

    @Override
    protected void SetAlignment(int alignment) {
        fBlockView.SetAlignment(alignment);
        super.SetAlignment(alignment);
    }

    @Override
    public void SetForeColor(int c) {
        // The foreground color of the item is the color of the first text line of the view.
        fBlockView.SetFirstLineColor(c);
        super.SetForeColor(c);
    }

    // Block interface

    public boolean IsSubItemStart() {
        return fBlockView.IsSubItemStart();
    }

    public boolean IsEnableSmileys() {
        return fBlockView.IsEnableSmileys();
    }

    public boolean IsGroupStart() {
        return fBlockView.IsGroupStart();
    }

    public boolean IsOpened() {
        return fBlockView.GetIsOpened();
    }

    private void UpdateBlockViewFocusable() {
        // The view can take focus if the item is focusable, if it shows a checkbox, or if it heads
        // a group, because those states react to a click or key.
        if (GetFocusable() || fBlockView.IsCheckBoxVisible() || fBlockView.IsGroupStart()){
            fBlockView.setFocusable(true);
        }else {
            fBlockView.setFocusable(false);
        }
    }

    @Override
    public void SetNaitiveViewVisable(boolean v) {
        if (null != fBlockView) {
            // GONE, not INVISIBLE, so a hidden block also takes no space in its parent view. The
            // flag makes the next layout measure again.
            fBlockView.setVisibility((v) ? View.VISIBLE : View.GONE);
            fStatusFlags |= SF_VISIBLE_CHANGED;
        }
    }

    @Override
    public boolean IsReady() {
        return fBlockView.IsReady();
    }

    @Override
    protected void Clear() {
        // Detaches every link between the view and this item before dropping the view. After this,
        // fBlockView is null; of the methods here, only SetNaitiveViewVisable and Clear check for
        // that.
        if (fBlockView != null) {
            fBlockView.SetNativeCallbackHandler(null);
            fBlockView.SetParentContainer(null);
            fBlockView.setOnClickListener(null);
            fBlockView.Clear();
            fBlockView = null;
        }
    }

    @Override
    public void SetParent(ISubItemsContainer parent) {
        // The base class stores the parent first; fParent is then passed on to the view, so this
        // order is required.
        super.SetParent(parent);
        fBlockView.SetParentContainer(fParent);
    }

    @Override
    protected SVItem clone(String restrictedID) {
        // The new MoBlock gets its own view from the constructor. Scalar fields and pending flags
        // are copied, and CopyFrom copies the view state using the root page and restrictedID. The
        // parent is not set here.
        final MoBlock rValue = new MoBlock();
        rValue.fItemId = fItemId;
        rValue.fRank = fRank;
        rValue.fConfirmMessage = fConfirmMessage;
        rValue.fValue = fValue;
        rValue.fStatusFlags = fStatusFlags;
        rValue.fBlockView.CopyFrom(fBlockView, getRootPage(), restrictedID);
        return rValue;
    }

    @Override
    public void OnNativeCallback(int callbackTag, Object[] data) {
        // tag 2: focus state changed
        if (callbackTag == INativeViewCallbackHandler.ON_FOCUS_CHANGED) {
            // data[0] carries the new focus state as a Boolean; true means the view gained focus.
            if ((Boolean) data[0]) {
                fParent.ItemFocused(this);
            } else {
                fParent.ItemUnfocused(this);
            }
        }
    }

    @Override
    public int getCallbackFlags() {
        // Asks the view for focus change callbacks only, which are the only tag OnNativeCallback
        // handles.
        return INativeViewCallbackHandler.ON_FOCUS_CHANGED;
    }

    @Override
    public int GetIntByFieldName(String fieldName) {
        int rValue;
        if (fieldName.equalsIgnoreCase("checkenabled")) {
            rValue = fBlockView.GetCheckStatus();
        } else if (fieldName.equalsIgnoreCase("isopen")) {
            rValue = fBlockView.GetIsOpened() ? 1 : 0;
        } else if (fieldName.equalsIgnoreCase("ischecked")) {
            rValue = fBlockView.GetIsChecked() ? 1 : 0;
        } else if (fieldName.equalsIgnoreCase("maxlines")) {
            rValue = fBlockView.GetMaxLines();
        } else if (fieldName.equalsIgnoreCase("minlines")) {
            rValue = fBlockView.GetMinLines();
        } else if (fieldName.equalsIgnoreCase("attributes")) {
            rValue = fBlockView.GetAttributes();
        } else if (fieldName.equalsIgnoreCase("xmargin")) {
            rValue = fBlockView.GetXMargin();
        } else if (fieldName.equalsIgnoreCase("imageWidth")) {
            rValue = fBlockView.GetForceImageWidth();
        } else if (fieldName.equalsIgnoreCase("imageHeight")) {
            rValue = fBlockView.GetForceImageHeight();
        } else if (fieldName.equalsIgnoreCase("rightImageWidth")) {
            rValue = fBlockView.GetRightImageWidth();
        } else if (fieldName.equalsIgnoreCase("rightImageHeight")) {
            rValue = fBlockView.GetRightImageHeight();
        } else if (fieldName.equalsIgnoreCase("areAllImagesReady")) {
            rValue = this.IsReady() ? 1 : 0;
        } else {
            rValue = super.GetIntByFieldName(fieldName);
        }
        return rValue;
    }

    @Override
    public String GetStringByFieldName(String fieldName) {
        String rValue;
        if (fieldName.equalsIgnoreCase("imageurl")) {
            rValue = fBlockView.GetMainImageURL();
        } else if (fieldName.equalsIgnoreCase("secondaryimageurl")) {
            rValue = fBlockView.GetSecondaryImageURL();
        } else if (fieldName.equalsIgnoreCase("confirmmessage")) {
            rValue = fConfirmMessage;
        } else if (fieldName.equalsIgnoreCase("title")) {
            rValue = fBlockView.GetTitle();
        } else if (fieldName.equalsIgnoreCase("fulltext")) {
            rValue = fBlockView.GetFullText();
        } else if (fieldName.equalsIgnoreCase("rightsidetext")) {
            rValue = fBlockView.GetRightSideText();
        } else if (fieldName.equalsIgnoreCase("rightImageUrl")) {
            rValue = fBlockView.GetRightImageUrl();
        } else {
            rValue = super.GetStringByFieldName(fieldName);
        }
        return rValue;
    }

    @Override
    public void SetIntByFieldName(String fieldName, int value) {
        // Acts only when the requested checkbox visibility differs from the current one. Enabling
        // keeps the checked state as 1 or 0; disabling stores -1. For example, enabling a checked
        // block stores 1.
        if (fieldName.equalsIgnoreCase("checkenabled")) {
            final boolean check = value != 0;
            if (fBlockView.IsCheckBoxVisible() != check) {
                fBlockView.SetCheckStatus((byte) (check ? ((fBlockView.GetIsChecked()) ? 1 : 0) : -1));
                fParent.prepare();
            }
        } else if (fieldName.equalsIgnoreCase("isopen")) {
            final boolean open = value != 0;
            // Same flow as a click on a group header, but through the VM visibility path (runInVM
            // true) and without ItemStateChanged.
            if (fBlockView.GetIsOpened() != open) {
                fBlockView.SetIsOpened(open);
                fParent.SetBlockIsOpen(this, open, true);
                fBlockView.requestLayout(); // set layout dirty
                fParent.prepare();
            }
        } else if (fieldName.equalsIgnoreCase("ischecked")) {
            // Changing the checked state only repaints; nothing is laid out again.
            final boolean check = value == 0 ? false : true;
            fBlockView.SetIsChecked(check);
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("maxlines")) {
            // Casting to byte keeps the low 8 bits, so 300 becomes 44.
            fBlockView.SetMaxLines((byte) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("minlines")) {
            fBlockView.SetMinLines((byte) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
            fParent.prepare();

        } else if (fieldName.equalsIgnoreCase("attributes")) {
            fBlockView.SetAttributes(value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("xmargin")) {
            fBlockView.SetXMargin((byte) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("imageWidth")) {
            // The forced image size only sets a flag and does not call prepare. It takes effect at
            // the next layout pass.
            fBlockView.SetForceImageWidth((short) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
        } else if (fieldName.equalsIgnoreCase("imageHeight")) {
            fBlockView.SetForceImageHeight((short) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
        } else if (fieldName.equalsIgnoreCase("rightImageWidth")) {
            // The right image size sets no flag, so the view is not measured again because of it
            // alone.
            fBlockView.SetRightImageWidth((short) value);
        } else if (fieldName.equalsIgnoreCase("rightImageHeight")) {
            fBlockView.SetRightImageHeight((short) value);
        } else if (fieldName.equalsIgnoreCase("isvisible")) {
            // Only the field is set here. Applying the visibility is posted as UI task MSG_SET_NATIVE_VISIBILITY, which
            // the superclass handles.
            fVisable = value != 0;
            new UITask(this, MSG_SET_NATIVE_VISIBILITY).Post(null);
        } else if (fieldName.equalsIgnoreCase("titleAlignment")) {
            fBlockView.SetTitleAlignment((byte) value);
            fStatusFlags |= SF_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else {
            super.SetIntByFieldName(fieldName, value);
        }
    }

    /**
     * Color fields fall back to the given default when parsing yields no color. A parse failure is
     * logged and the repaint still happens. Text and image fields set SF_SUBITEM_ATTRIBUTE_CHANGED
     * and call prepare, because they can change the block's height.
     */
    @Override
    public void SetStringByFieldName(String fieldName, String value) {
        if (fieldName.equalsIgnoreCase("confirmmessage")) {
            fConfirmMessage = value;
        } else if (fieldName.equalsIgnoreCase("bgcolor")) {
            try {
                SetBackColor(Util.toColor(value, 0));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("titlecolor")) {
            try {
                fBlockView.SetTitleColor(Util.toColor(value, 0xFF000000));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("firstlinecolor")) {
            try {
                fBlockView.SetFirstLineColor(Util.toColor(value, 0xFF000000));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("fullTextColor")) {
            try {
                fBlockView.SetSecondLineAndFullTextColor(Util.toColor(value, UIC.ColorScheme2.MOBLOCK_SECOND_LINE_TEXT));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("rightsidecolor")) {
            try {
                fBlockView.SetRightSideTextColor(Util.toColor(value, UIC.ColorScheme2.MOBLOCK_RIGHT_TEXT));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("bordercolor")) {
            try {
                fBlockView.SetBorderColor(Util.toColor(value, UIC.ColorScheme2.MOBLOCK_BORDER));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("bggradientstart")) {
            try {
                fBlockView.SetBGGradientStart(Util.toColor(value, 0));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("bggradientend")) {
            try {
                fBlockView.SetBGGradientEnd(Util.toColor(value, 0));
            } catch (Throwable e) {
                MoLog.e("MoBlock", "SetStringByFieldName : " + fieldName, e);
            }
            fParent.repaint();
        } else if (fieldName.equalsIgnoreCase("imageurl")) {
            // The old main image is replaced with UIC.EmptyBitmap, so the old picture is not kept
            // for the new URL.
            fBlockView.SetMainImageURL(value);
            fBlockView.SetMainImageObject(UIC.EmptyBitmap);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("secondaryimageurl")) {
            fBlockView.SetSecondaryImageURL(value);
            fBlockView.SetSecondaryImageObject(UIC.EmptyBitmap);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("value")) {
            // Changes only the output value, so nothing is repainted or laid out.
            fValue = value;
        } else if (fieldName.equalsIgnoreCase("title")) {
            fBlockView.SetTitle(value);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("rightsidetext")) {
            fBlockView.SetRightSideText(value);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("fulltext")) {
            fBlockView.SetFullText(value);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("firstlinetext")) {
            fBlockView.SetFirstLineText(value);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("secondlinetext")) {
            fBlockView.SetSecondLineText(value);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else if (fieldName.equalsIgnoreCase("rightImageUrl")) {
            fBlockView.SetRightImageUrl(value);
            fBlockView.SetRightImageObject(UIC.EmptyBitmap);
            fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
            fParent.prepare();
        } else {
            super.SetStringByFieldName(fieldName, value);
        }
    }

    @Override
    public void handleUITask(int taskMessage, Object arg) {
        switch (taskMessage) {
        case MSG_SET_URL: // update focusability of the block view
            UpdateBlockViewFocusable();
            break;
        case MSG_REQUEST_LAYOUT: // sub item image changed
            // ORs in the bit posted by the image setters, such as SF_IMAGES_CHANGED, before asking
            // the parent to lay out again.
            fStatusFlags |= (Integer) arg;
            if (fParent != null) {
                fParent.prepare();
            }
            break;
        case MSG_REMOVE_ITEM_VIEW: // remove a sub item view
            if (arg != null && arg instanceof View) {
                fBlockView.RemoveSubItemView((View) arg);
                fStatusFlags |= SF_SUBITEM_CHANGED;
            }
            break;
        default:
            super.handleUITask(taskMessage, arg);
            break;
        }
    }

    // implements ISubItemsContainer

    @Override
    public int IndexOfSubItem(SVItem child) {
        return fBlockView.IndexOfSubItem(child);
    }

    @Override
    public void InsertSubItem(SVItem itemToAdd, int index) {
        // The parent is set before insertion, so the child's view is linked to this container when
        // the block view takes it in.
        itemToAdd.SetParent(this);
        fBlockView.InsertSubItem(itemToAdd, index);
        fStatusFlags |= SF_SUBITEM_CHANGED;
    }

    @Override
    public void RemoveSubItem(SVItem child, boolean isForDelete) {
        // The child is pointed at the dummy container only if it still belongs to this block. A
        // child already moved to another parent keeps that parent.
        if (child.GetParent() == this) {
            child.SetParent(DummySubItemsContainer.i);
        }
        // The view removes the item at once, but the native View it returns is taken off later on
        // the UI thread through MSG_REMOVE_ITEM_VIEW. That handler also sets SF_SUBITEM_CHANGED.
        final View view = fBlockView.RemoveSubItem(child);
        if (view != null) {
            new UITask(this, MSG_REMOVE_ITEM_VIEW).Post(view);
        }
    }

    @Override
    public void prepare() {
        // A child's change first marks this block for measuring, then goes up, so every enclosing
        // block in the chain measures again on the next layout pass.
        fStatusFlags |= SF_SUBITEM_ATTRIBUTE_CHANGED;
        fParent.prepare();
    }

    @Override
    public void repaint() {
        fParent.repaint();
    }

    @Override
    public void ItemInputFinished(SVItem item) {
        fParent.ItemInputFinished(item);
    }

    @Override
    public void ItemFocused(SVItem item) {
        fParent.ItemFocused(item);
    }

    @Override
    public void ItemUnfocused(SVItem item) {
        fParent.ItemUnfocused(item);
    }

    @Override
    public void ItemStateChanged(SVItem item) {
        fParent.ItemStateChanged(item);
    }

    @Override
    public boolean OnItem(SVItem item, String confirmationMessage) {
        return fParent.OnItem(item, confirmationMessage);
    }

    @Override
    public void SetBlockIsOpen(MoBlock block, boolean isOpen, boolean runInVM) {
        // Only logs; nothing is shown or hidden. The list walk is in the static SetBlockIsOpen
        // overload, which works on a list of items.
        MoLog.d("MoBlock", "this function SetBlockIsOpen should not be called");
    }

    @Override
    public void AddView(View v) {
        fBlockView.addView(v);
    }

    @Override
    public void RemoveView(View v) {
        fBlockView.removeView(v);
    }

    @Override
    protected int GetIndexRank() {
        // The index rank is kept on the view, so it moves with the view through CopyFrom in clone.
        return fBlockView.fIndexRank;
    }

    @Override
    protected void SetIndexRank(int value) {
        fBlockView.fIndexRank = value;
    }

    /**
     * Retrieve the size (width & height) of right side image
     */
    public short[] GetRightImageSize() {
        return fBlockView.GetRightImageSize();
    }

    @Override
    public boolean GetAreAllImagesReady() {
        return fBlockView.GetAreAllImagesReady();
    }

    protected void OnSubItemImageChanged() {
        // Only sets the bit, with no prepare call. The change is picked up by the next layout
        // pass.
        fStatusFlags |= SF_IMAGES_CHANGED;
    }

    @Override
    public boolean InitFocus() {
        boolean rValue = false;
        // Focus goes first to a sub item inside the view. Only when none takes it, and the view
        // itself is focusable, does the block request focus moving down; true means focus was
        // placed.
        if (!fBlockView.InitFocus()) { // set next focus to subitem first
            // no subview for next focus, but itself is focusable
            if (fBlockView.isFocusable()) {
                fBlockView.requestFocus(View.FOCUS_DOWN, null);
                rValue = true;
            }
        }
        return rValue;
    }

}
