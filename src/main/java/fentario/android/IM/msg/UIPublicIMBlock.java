/*
 * Builds a chat-row view for a text message in a public conversation. Incoming rows show the
 * sender avatar at the left with the text bubble placed right of it by id. Outgoing rows pin the
 * bubble to the parent's right and show no status icon. refresh reloads the avatar bitmap and, for
 * outgoing messages flagged by needUpdate at construction, reloads the text and applies links and
 * smileys again.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.data.IMPrincipal;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.constant.UIC;
import fentario.android.ex.MoLinkify;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.TSLProxy;

public class UIPublicIMBlock extends UIUnitBlock implements View.OnLongClickListener {

    private ImageView avator = null;
    private TextView content = null;

    /**
     * Read once from needUpdate in the outgoing branch; incoming rows keep false.
     */
    private boolean updateText = false;

    public UIPublicIMBlock(IMPrincipal fr, Bitmap bmp, long time, int tmColor, boolean incoming, int mode) {
        super(null, StaticReg.appCtx);
        genIncomingImageLayout();
        genOutgoingImageLayout();
    }

    public UIPublicIMBlock(IMTextMessage msg, int mode) {
        super(msg, StaticReg.appCtx);
        if (msg.isIncoming()) {
            escapeRightSpace();
            genIncomingTextLayout();
            avator.setImageBitmap(msg.getSenderAvator());
            content.setBackgroundDrawable(getBGDrawable(true));
            content.setText(msg.txtMsg);
            content.setTextColor(msg.foreColor);
        } else {
            updateText = msg.needUpdate();
            escapeLeftSpace();
            genOutgoingTextLayout();
            content.setBackgroundDrawable(getBGDrawable(false));
            content.setText(msg.txtMsg);
            content.setTextColor(msg.foreColor);
        }

        MoLinkify.addLinks(content, 1);
        SmileyProxy.replaceEmotion(content);
    }

    /**
     * Unlike the fixed square in UIMoChatBlock, this avatar wraps its content, with adjusted
     * bounds and a width cap of the big avatar width plus 2 pixels.
     */
    private final void genIncomingTextLayout() {
        content = initText();
        avator = new ImageView(StaticReg.appCtx);
        avator.setAdjustViewBounds(true);
        avator.setMaxWidth(UIC.getBigAvatarWidth() + 2);
        avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
        RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(-2, -2);
        nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(-2, -2);
        contentLayout.addRule(RelativeLayout.RIGHT_OF, 16755460);
        avator.setId(16755460);
        content.setId(16755461);
        content.setOnLongClickListener(this);
        this.addView(avator, nameLayout);
        this.addView(content, contentLayout);
    }

    private final void genOutgoingTextLayout() {
        content = initText();
        content.setOnLongClickListener(this);
        RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(-2, -2);
        contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(content, contentLayout);
    }

    private final void genIncomingImageLayout() {
    }

    private final void genOutgoingImageLayout() {
    }

    @Override
    public final void refresh() {
        if (avator != null) {
            avator.setImageBitmap(refMsg.getSenderAvator());
        }
        // The text is reset first, because links and smileys are applied to the TextView's current
        // content.
        if (updateText) {
            content.setText(((IMTextMessage) refMsg).txtMsg);
            MoLinkify.addLinks(content, 1);
            SmileyProxy.replaceEmotion(content);
        }
    }

    /**
     * Returns false for anything but the text bubble, so other long presses are not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean _ret = true;
        if (v == content) {
            MsgActionDialog.GetDialog(MainActivity.i(), content.getText().toString(), new String[] {
                    TSLProxy.trans("Copy"), TSLProxy.trans("Cancel") }, new int[] {
                    1, 0 }).show();
        } else {
            _ret = false;
        }
        return _ret;
    }

    @Override
    public void Clear() {
        avator = null;
        content = null;
        super.Clear();
    }
}
