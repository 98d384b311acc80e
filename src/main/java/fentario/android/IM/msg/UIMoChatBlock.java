/*
 * Builds one chat-row view for a single message and chooses the layout by message kind (image,
 * sticker, notification or text) and by direction. Incoming rows put the sender avatar at the
 * parent's left and lay the body out to its right through a shared view id. Outgoing rows pin the
 * body to the parent's right, with a delivery-status icon beside it where one is built. Each
 * constructor first calls one builder, which creates and stores the avatar, content, img and
 * status views, and only then fills them, so the builder must run before those fields are used.
 * Afterwards, refresh re-reads the delivery status, updateImage swaps in a bitmap, a long press on
 * a body view opens an action dialog, and Clear drops every view reference.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.ex.MoLinkify;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class UIMoChatBlock extends UIUnitBlock implements View.OnLongClickListener {
    /**
     * Holds the same message the superclass keeps as refMsg, but under its interface type, so
     * getDeliverStatus and the subtype checks in onLongClick can use it.
     */
    private IMoChatMessage iRef = null;

    private ImageView avator = null;
    private TextView content = null;
    private ImageView img = null;
    /**
     * Delivery-status icon, created only by the outgoing text, image and sticker builders; it
     * stays null for incoming rows and outgoing notifications, and updateStatus allows for that.
     */
    private ImageView status = null;

    /**
     * Image-message row. With no bitmap yet, the image box wraps its content; with one, the box is
     * the bitmap size plus fixed padding for the bubble background, e.g. a 100x80 bitmap gives a
     * 117x94 box.
     */
    public UIMoChatBlock(MoChatImageMessage msg, int mode) {
        super(msg, StaticReg.appCtx);
        iRef = msg;
        if (msg.isIncoming()) {
            escapeRightSpace();
            if (msg.bmp == null) {
                genIncomingImageLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                genIncomingImageLayout(msg.bmp.getWidth() + IMG_HORIZONTAL_UNPATCHED, msg.bmp.getHeight() + IMG_VERTICAL_UNPATCHED);
            }
            avator.setImageBitmap(msg.getSenderAvator());
            img.setBackgroundDrawable(getBGDrawable(true));
            img.setImageBitmap(msg.bmp);
            img.setOnLongClickListener(this);
        } else {
            // Caps the outgoing image width at five sixths of the screen less 8 pixels, less the
            // status icon width scaled by density: a 720-pixel screen at density 2 gives 720*5/6-8
            // = 592, then 592-48 = 544.
            float _imgMaxWidth = SystemProxy.getScreenW() * 5 / (float) 6 - 8;
            escapeLeftSpace();
            if (msg.bmp == null) {
                genOutgoingImageLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                genOutgoingImageLayout(msg.bmp.getWidth() + IMG_HORIZONTAL_UNPATCHED, msg.bmp.getHeight() + IMG_VERTICAL_UNPATCHED);
            }
            _imgMaxWidth -= DEFAULT_STATUS_SIZE * UIC.DENSITY;
            img.setBackgroundDrawable(getBGDrawable(false));
            img.setImageBitmap(msg.bmp);
            img.setMaxWidth((int) _imgMaxWidth);
            // Only outgoing rows carry a status icon, so only this branch sets it.
            updateStatus();
        }
    }

    /**
     * Sticker row; the long-press handler goes on the sticker only when it carries a view-action
     * URL.
     */
    public UIMoChatBlock(MoChatStickerMsg msg) {
        super(msg, StaticReg.appCtx);
        iRef = msg;
        if (msg.isIncoming()) {
            genIncomingStickerMsg(msg.bmp, msg.fViewActionUrl);
            avator.setImageBitmap(msg.getSenderAvator());
        } else {
            genOutgoingStickerMsg(msg.bmp, msg.fViewActionUrl);
            updateStatus();
            // The outgoing sticker builder creates no avatar, so avator is still null here and the
            // guard skips it.
            if (avator != null) {
                avator.setImageBitmap(msg.getSenderAvator());
            }
        }
    }

    /**
     * Notification row: a title above a reference block with optional text and an optional
     * picture; neither direction builds a status icon, so updateStatus is not called.
     */
    public UIMoChatBlock(MoChatNotificationMsg msg) {
        super(msg, StaticReg.appCtx);
        iRef = msg;
        if (msg.isIncoming()) {
            genIncomingNotifyMsg(msg.fTitle, msg.fContent, msg.bmp, msg.imgUrl);
            avator.setImageBitmap(msg.getSenderAvator());
        } else {
            genOutgoingNotifyMsg(msg.fTitle, msg.fContent, msg.bmp, msg.imgUrl);
            if (avator != null) {
                avator.setImageBitmap(msg.getSenderAvator());
            }
        }
    }

    public UIMoChatBlock(MoChatTextMessage msg, int mode) {
        super(msg, StaticReg.appCtx);
        iRef = msg;
        if (msg.isIncoming()) {
            escapeRightSpace();
            genIncomingTextLayout();
            avator.setImageBitmap(msg.getSenderAvator());
            content.setBackgroundDrawable(getBGDrawable(true));
            content.setText(msg.txtMsg);
            content.setTextColor(msg.foreColor);
        } else {
            escapeLeftSpace();
            genOutgoingTextLayout();
            content.setBackgroundDrawable(getBGDrawable(false));
            content.setText(msg.txtMsg);
            content.setTextColor(msg.foreColor);
            updateStatus();
        }

        // Both helpers take the TextView itself, so they run after the text has been set, for
        // either direction.
        MoLinkify.addLinks(content, 1);
        SmileyProxy.replaceEmotion(content);
    }

    /**
     * Maps the delivery-status code to an icon: 7 shows msg_fail, 2 read, 1 delivered, 0 trans, 5
     * msg_sending and 6 msg_waiting, and any other code leaves the current icon as it is; incoming
     * rows and rows without a status view are skipped.
     */
    private final void updateStatus() {
        if (status != null && !this.refMsg.isIncoming()) {
            switch (iRef.getDeliverStatus()) {
                case 7:
                    status.setImageResource(R.drawable.msg_fail);
                    break;
                case 2:
                    status.setImageResource(R.drawable.read);
                    break;
                case 1:
                    status.setImageResource(R.drawable.delivered);
                    break;
                case 0:
                    status.setImageResource(R.drawable.trans);
                    break;
                case 5:
                    status.setImageResource(R.drawable.msg_sending);
                    break;
                case 6:
                    status.setImageResource(R.drawable.msg_waiting);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The avatar is a fixed square of the big avatar width at the parent's left, and the text sits
     * right of it by the avatar's id; RIGHT_OF is resolved by id at layout time, so setting the id
     * after addRule works as long as both views are children of this block.
     */
    private final void genIncomingTextLayout() {
        int _avator_Size = UIC.getBigAvatarWidth();
        this.content = initText();
        this.avator = initImage(false);
        avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
        RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(_avator_Size, _avator_Size);
        nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(-2, -2);
        contentLayout.addRule(RelativeLayout.RIGHT_OF, 16755460);
        avator.setId(16755460);
        content.setId(16755461);
        content.setOnLongClickListener(this);
        this.addView(avator, nameLayout);
        this.addView(content, contentLayout);
    }

    /**
     * The status icon and the bubble share a horizontal LinearLayout with right gravity; adding
     * the icon first puts it just left of the text, and the whole line is pinned to the parent's
     * right.
     */
    private final void genOutgoingTextLayout() {
        content = initText();
        content.setOnLongClickListener(this);
        status = initImage(true);
        LinearLayout line = new LinearLayout(StaticReg.appCtx);
        line.setGravity(Gravity.RIGHT);
        line.addView(status);
        line.addView(content);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(-2, -2);
        contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(line, contentLayout);
    }

    /**
     * Same avatar arrangement as the text layout, with the image box sized by w and h; the
     * constructor attaches the long-press listener, not this builder.
     */
    private final void genIncomingImageLayout(int w, int h) {
        int _avator_Size = UIC.getBigAvatarWidth();
        avator = initImage(false);
        avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
        img = initImage(true);
        RelativeLayout.LayoutParams left = new RelativeLayout.LayoutParams(_avator_Size, _avator_Size);
        left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(w, h);
        right.addRule(RelativeLayout.RIGHT_OF, 16755460);
        avator.setId(16755460);
        img.setId(16755461);
        this.addView(avator, left);
        this.addView(img, right);
    }

    /**
     * The image gets id 16755461 so the status icon can be placed LEFT_OF it, while the image
     * itself is pinned to the parent's right.
     */
    private final void genOutgoingImageLayout(int w, int h) {
        img = initImage(true);
        img.setId(16755461);
        img.setOnLongClickListener(this);
        status = initImage(true);
        status.setId(16755462);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(w, h);
        RelativeLayout.LayoutParams statusLayout = new RelativeLayout.LayoutParams(-2, -2);
        statusLayout.addRule(RelativeLayout.LEFT_OF, 16755461);
        contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(img, contentLayout);
        this.addView(status, statusLayout);
    }

    /**
     * Puts the avatar on the left and a vertical container to its right, holding a black title and
     * a reference block; the reference text and picture are each added only when present, but the
     * block itself is always added.
     */
    private final void genIncomingNotifyMsg(String title, String ref, Bitmap bmp, String action) {
        int _avator_Size = UIC.getBigAvatarWidth();
        avator = initImage(false);
        avator.setId(16755460);
        avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
        RelativeLayout.LayoutParams lpAvator = new RelativeLayout.LayoutParams(_avator_Size, _avator_Size);
        lpAvator.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addView(avator, lpAvator);

        LinearLayout _container = new LinearLayout(StaticReg.appCtx);
        _container.setOrientation(LinearLayout.VERTICAL);
        _container.setPadding(5, 5, 5, 5);
        _container.setBackgroundDrawable(getBGDrawable(true));
        content = initText();
        content.setText(title);
        content.setTextColor(0xFF000000);
        _container.addView(content);

        LinearLayout _refContainer = new LinearLayout(StaticReg.appCtx);
        _refContainer.setOrientation(LinearLayout.VERTICAL);
        _refContainer.setPadding(5, 0, 5, 0);
        _refContainer.setBackgroundResource(R.drawable.ref_content);
        if (!StringUtils.isEmpty(ref)) {
            TextView _txtRefCnt = initText();
            _txtRefCnt.setText(ref);
            _txtRefCnt.setTextColor(0xFF666666);
            _refContainer.addView(_txtRefCnt);
        }
        if (!Util.IsEmpty(bmp)) {
            img = new ImageView(StaticReg.appCtx);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageBitmap(bmp);
            _refContainer.addView(img);
        }
        _container.addView(_refContainer);

        RelativeLayout.LayoutParams lpContainer = new RelativeLayout.LayoutParams(-2, -2);
        lpContainer.addRule(RelativeLayout.RIGHT_OF, 16755460);
        this.addView(_container, lpContainer);
        // The action string travels on the container's tag; because the container is neither img
        // nor content, onLongClick reads it back in its last branch.
        _container.setTag(action);
        _container.setOnLongClickListener(this);
    }

    /**
     * The sticker is drawn centred at its own size, without scaling, to the right of the avatar.
     */
    private final void genIncomingStickerMsg(Bitmap bmp, String actionUrl) {
        int _avator_Size = UIC.getBigAvatarWidth();
        avator = initImage(false);
        avator.setId(16755460);
        avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
        RelativeLayout.LayoutParams lpAvator = new RelativeLayout.LayoutParams(_avator_Size, _avator_Size);
        lpAvator.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addView(avator, lpAvator);
        img = new ImageView(StaticReg.appCtx);
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setImageBitmap(bmp);
        if (!StringUtils.isEmpty(actionUrl)) {
            img.setOnLongClickListener(this);
        }
        RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(-2, -2);
        lpImg.addRule(RelativeLayout.RIGHT_OF, 16755460);
        this.addView(img, lpImg);
    }

    /**
     * Mirrors the incoming notification layout without an avatar; the container takes the outgoing
     * bubble background and is pinned to the parent's right.
     */
    private final void genOutgoingNotifyMsg(String title, String ref, Bitmap bmp, String action) {
        LinearLayout _container = new LinearLayout(StaticReg.appCtx);
        _container.setOrientation(LinearLayout.VERTICAL);
        _container.setPadding(5, 5, 5, 5);
        _container.setBackgroundDrawable(getBGDrawable(false));
        content = initText();
        content.setText(title);
        content.setTextColor(0xFF000000);
        _container.addView(content);

        LinearLayout _refContainer = new LinearLayout(StaticReg.appCtx);
        _refContainer.setOrientation(LinearLayout.VERTICAL);
        _refContainer.setPadding(5, 0, 5, 0);
        _refContainer.setBackgroundResource(R.drawable.ref_content);
        if (!StringUtils.isEmpty(ref)) {
            TextView _txtRefCnt = initText();
            _txtRefCnt.setText(ref);
            _txtRefCnt.setTextColor(0xFF666666);
            _refContainer.addView(_txtRefCnt);
        }
        if (!Util.IsEmpty(bmp)) {
            img = new ImageView(StaticReg.appCtx);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageBitmap(bmp);
            _refContainer.addView(img);
        }
        _container.addView(_refContainer);

        RelativeLayout.LayoutParams lpContainer = new RelativeLayout.LayoutParams(-2, -2);
        lpContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(_container, lpContainer);
        _container.setTag(action);
        _container.setOnLongClickListener(this);
    }

    /**
     * Mirrors genOutgoingImageLayout, but with a wrap-content box and an unscaled, centred
     * sticker; the status icon sits left of it by id.
     */
    private final void genOutgoingStickerMsg(Bitmap bmp, String actionUrl) {
        img = new ImageView(StaticReg.appCtx);
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setImageBitmap(bmp);
        img.setId(16755461);
        if (!StringUtils.isEmpty(actionUrl)) {
            img.setOnLongClickListener(this);
        }

        status = initImage(true);
        status.setId(16755462);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(-2, -2);
        RelativeLayout.LayoutParams statusLayout = new RelativeLayout.LayoutParams(-2, -2);
        statusLayout.addRule(RelativeLayout.LEFT_OF, 16755461);
        contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(img, contentLayout);
        this.addView(status, statusLayout);
    }

    /**
     * Only the delivery icon is updated; text and images are not re-read.
     */
    @Override
    public void refresh() {
        this.updateStatus();
    }

    /**
     * Resizes the image box to the new bitmap plus bubble padding, with the same anchor rule the
     * builder used, only for plain image messages with a non-null bitmap; for stickers,
     * notifications or a null bitmap just the image is replaced, and null clears it. Does nothing
     * when no img view exists.
     */
    public void updateImage(Bitmap bmp) {
        if (img != null) {
            if (bmp != null && refMsg != null && !(refMsg instanceof MoChatNotificationMsg) && !(refMsg instanceof MoChatStickerMsg)) {
                if (refMsg.isIncoming()) {
                    RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(bmp.getWidth() + IMG_HORIZONTAL_UNPATCHED, bmp.getHeight() + IMG_VERTICAL_UNPATCHED);
                    right.addRule(RelativeLayout.RIGHT_OF, this.avator.getId());
                    img.setLayoutParams(right);
                } else {
                    RelativeLayout.LayoutParams cnt = new RelativeLayout.LayoutParams(bmp.getWidth() + IMG_HORIZONTAL_UNPATCHED, bmp.getHeight() + IMG_VERTICAL_UNPATCHED);
                    cnt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    img.setLayoutParams(cnt);
                }
            }
            img.setImageBitmap(bmp);
        }
    }

    /**
     * Picks the dialog by which view was pressed: a press on img that is not a sticker is handled
     * as an image message, passed by its message id, and incoming images get an extra Save choice;
     * the text bubble passes its current text; any other view passes its String tag when
     * non-empty. Always returns true, so the press is consumed even when no dialog opens.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == img) {
            if (iRef instanceof MoChatStickerMsg) {
                MoChatStickerMsg _msg = (MoChatStickerMsg) iRef;
                MsgActionDialog.GetDialog(MainActivity.i(), _msg.fViewActionUrl, new String[] { TSLProxy.trans("View"), TSLProxy.trans("Cancel") }, new int[] {
                        4, 0 }).show();
            } else {
                MoChatImageMessage _msg = (MoChatImageMessage) iRef;
                if (_msg.isIncoming()) {
                    MsgActionDialog.GetDialog(MainActivity.i(), Long.toString(_msg.getMsgId()), new String[] { TSLProxy.trans("Copy"), TSLProxy.trans("Save"), TSLProxy.trans("Cancel") },
                            new int[] { 3, 2, 0 }).show();
                } else {
                    MsgActionDialog.GetDialog(MainActivity.i(), Long.toString(_msg.getMsgId()), new String[] { TSLProxy.trans("Copy"), TSLProxy.trans("Cancel") }, new int[] {
                            3, 0 }).show();
                }
            }
        } else if (v == content) {
            MsgActionDialog.GetDialog(MainActivity.i(), content.getText().toString(), new String[] { TSLProxy.trans("Copy"), TSLProxy.trans("Cancel") }, new int[] {
                    1, 0 }).show();
        } else {
            Object _obj = v.getTag();
            if (_obj != null && _obj instanceof String) {
                String _url = (String) _obj;
                if (!StringUtils.isEmpty(_url)) {
                    MsgActionDialog.GetDialog(MainActivity.i(), _url, new String[] { TSLProxy.trans("View"), TSLProxy.trans("Cancel") }, new int[] {
                            4, 0 }).show();
                }
            }
        }
        return true;
    }

    /**
     * Drops this block's message and view references first, then lets the superclass clear its own
     * state.
     */
    @Override
    public void Clear() {
        iRef = null;
        avator = null;
        content = null;
        img = null;
        status = null;
        super.Clear();
    }

    /**
     * Padding in pixels added to a bitmap's size so the bubble background fits around it: 17
     * horizontally and 14 vertically.
     */
    private static final int IMG_VERTICAL_UNPATCHED = 14;
    private static final int IMG_HORIZONTAL_UNPATCHED = 17;
    /**
     * Status icon width, multiplied by UIC.DENSITY when the outgoing image width cap is reduced.
     */
    private static final float DEFAULT_STATUS_SIZE = 24;
}
