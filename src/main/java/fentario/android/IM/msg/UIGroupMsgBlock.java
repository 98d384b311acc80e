/*
 * Builds the chat-list row for one group message, either an image or a text message, as a relative
 * layout arranged by direction. Incoming rows put the sender's avatar at the left, with a
 * time-and-sender label and the bubble beside it. Outgoing rows push the bubble to the right with
 * a status icon on its left. Each constructor calls a layout builder, which creates the child
 * views and stores them in fields, and then fills those views from the message. Later calls to
 * refresh, updateImage and updateSender change the views in place, and Clear drops every
 * reference.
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
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.ex.MoLinkify;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class UIGroupMsgBlock extends UIUnitBlock implements
	View.OnLongClickListener{

	/**
	 * Horizontal padding, in pixels, applied to both sides of the sender label.
	 */
	private static final byte DEFAULT_SENDER_PADDING = 8;

	/**
	 * Static copy of the small font size; each constructor re-reads UIC.SMALL_FONT, so rows built
	 * later pick up a changed size.
	 */
	private static float DEFALT_NAME_TEXT_SIZE = UIC.SMALL_FONT;

	/**
	 * The message this row shows; updateStatus and the long-click handler read it again later.
	 */
	private IGroupMessage fRefMsg = null;
	private ImageView avator = null;
	private TextView fSenderView = null;
	private TextView content = null;
	private ImageView img = null;
	/**
	 * Set only for outgoing rows; it stays null for incoming rows, which makes updateStatus skip
	 * them.
	 */
	private ImageView status = null;

	/**
	 * Status icon width in dp; it is scaled by UIC.DENSITY before being taken off the image width.
	 */
	private static final float DEFAULT_STATUS_SIZE = 24;

	public UIGroupMsgBlock(GroupChatImgMessage msg) {
		super(msg, StaticReg.appCtx);
		fRefMsg = msg;
		if (DEFALT_NAME_TEXT_SIZE != UIC.SMALL_FONT)
		{
			DEFALT_NAME_TEXT_SIZE = UIC.SMALL_FONT;
		}
		// The layout builder must run before the setters below, because it creates the avator, img
		// and fSenderView views they use.
		if (msg.isIncoming()) {
			escapeRightSpace();
			genIncomingImageLayout();
			avator.setImageBitmap(msg.getSenderAvator());
			img.setBackgroundDrawable(getBGDrawable(true));
			img.setImageBitmap(msg.bmp);
			img.setOnLongClickListener(this);
			// The label shows hours and minutes from Util.toHM, a space, then the sender name.
			fSenderView.setText(Util.toHM(msg.getTime()) + " "
					+ msg.getSender());
		} else {
			// Outgoing images take at most five sixths of the screen, minus the status icon
			float _imgMaxWidth = ((float) SystemProxy.getScreenW() * 5.0F / 6.0F);
			_imgMaxWidth -= 8.0F;
			escapeLeftSpace();
			genOutgoingImageLayout();
			// Example: a 720 px screen at density 2 gives 720 * 5 / 6 = 600, minus 8 = 592, minus
			// 24 * 2 = 48, so the image is capped at 544 px.
			_imgMaxWidth -= (DEFAULT_STATUS_SIZE * UIC.DENSITY);
			img.setBackgroundDrawable(getBGDrawable(false));
			img.setImageBitmap(msg.bmp);
			// Only outgoing images get a width cap; the incoming branch sets no maximum.
			img.setMaxWidth((int) _imgMaxWidth);
			updateStatus();
		}
	}

	public UIGroupMsgBlock(GroupChatTextMessage msg) {
		super(msg, StaticReg.appCtx);
		fRefMsg = msg;
		if (DEFALT_NAME_TEXT_SIZE != UIC.SMALL_FONT)
		{
			DEFALT_NAME_TEXT_SIZE = UIC.SMALL_FONT;
		}
		if (msg.isIncoming()) {
			escapeRightSpace();
			genIncomingTextLayout();
			avator.setImageBitmap(msg.getSenderAvator());
			content.setBackgroundDrawable(getBGDrawable(true));
			content.setText(msg.txtMsg);
			content.setTextColor(msg.foreColor);
			fSenderView.setText(Util.toHM(msg.getTime()) + " "
					+ msg.getSender());
		} else {
			escapeLeftSpace();
			genOutgoingTextLayout();
			content.setBackgroundDrawable(getBGDrawable(false));
			content.setText(msg.txtMsg);
			content.setTextColor(msg.foreColor);
			updateStatus();
		}
		// Runs for both directions after the text is set, so links and emoticons are found in the
		// final text.
		MoLinkify.addLinks(content, 1);
		SmileyProxy.replaceEmotion(content);
	}

	/**
	 * Picks a status drawable for codes 0 to 3; any other code leaves the current image unchanged.
	 * It runs at construction and on each refresh.
	 */
	private void updateStatus() {
		if (status != null && !refMsg.isIncoming()) {
			switch (fRefMsg.GetStatus()) {
			case 0:
				status.setImageResource(R.drawable.msg_sending);
				break;
			case 1:
				status.setImageResource(R.drawable.trans);
				break;
			case 2:
				status.setImageResource(R.drawable.msg_waiting);
				break;
			case 3:
				status.setImageResource(R.drawable.msg_fail);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a label at the shared small size; under a right-to-left configuration the text is
	 * right-aligned.
	 */
	private TextView initSmallText() {
		TextView txt = new TextView(StaticReg.appCtx);
		txt.getPaint().setTextSize(DEFALT_NAME_TEXT_SIZE);
		if (ConfigProxy.RTL())
		{
			txt.setGravity(Gravity.RIGHT);
		}
		return txt;
	}

	/**
	 * The view ids tie the relative rules together: the label sits right of the avatar, and the
	 * bubble sits right of the avatar and below the label. The ids must stay distinct within this
	 * row.
	 */
	private final void genIncomingTextLayout() {
		int _avator_Size;
		_avator_Size = UIC.getBigAvatarWidth();
		content = UIUnitBlock.initText();
		avator = UIUnitBlock.initImage(false);
		avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
		fSenderView = initSmallText();
		fSenderView.setTextColor(0xFF00AF1D);
		fSenderView.setPadding(DEFAULT_SENDER_PADDING, 0,
				DEFAULT_SENDER_PADDING, 0);
		LayoutParams nameLayout, lpSender, contentLayout;
		nameLayout = new LayoutParams(_avator_Size, _avator_Size);
		nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpSender = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpSender.addRule(RelativeLayout.RIGHT_OF, 0xFFAB04);
		contentLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentLayout.addRule(RelativeLayout.RIGHT_OF, 0xFFAB04);
		contentLayout.addRule(RelativeLayout.BELOW, 0xFFAB06);

		avator.setId(0xFFAB04);
		content.setId(0xFFAB05);
		fSenderView.setId(0xFFAB06);
		content.setOnLongClickListener(this);
		
		addView(avator, nameLayout);
		addView(fSenderView, lpSender);
		addView(content, contentLayout);
	}

	/**
	 * The status icon is added to the horizontal line before the text, so it appears on the text's
	 * left, and the whole line hugs the right edge.
	 */
	private final void genOutgoingTextLayout() {
		content = UIUnitBlock.initText();
		content.setOnLongClickListener(this);
		status = UIUnitBlock.initImage(true);

		LinearLayout line = new LinearLayout(StaticReg.appCtx);
		line.setGravity(Gravity.RIGHT);
		line.addView(status);
		line.addView(content);
		LayoutParams contentLayout;
		contentLayout = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(line, contentLayout);
	}

	/**
	 * Same arrangement as incoming text, with the image in the bubble slot; the constructor sets
	 * the image's long-click listener.
	 */
	private final void genIncomingImageLayout() {
		int _avator_Size;
		_avator_Size = UIC.getBigAvatarWidth();
		avator = UIUnitBlock.initImage(false);
		avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
		img = UIUnitBlock.initImage(true);

		fSenderView = initSmallText();
		fSenderView.setTextColor(0xFF00AF1D);
		fSenderView.setPadding(DEFAULT_SENDER_PADDING, 0,
				DEFAULT_SENDER_PADDING, 0);

		LayoutParams left, lpName, right;
		left = new LayoutParams(_avator_Size, _avator_Size);
		left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		lpName = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpName.addRule(RelativeLayout.RIGHT_OF, 0xFFAB04);

		right = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		right.addRule(RelativeLayout.RIGHT_OF, 0xFFAB04);
		right.addRule(RelativeLayout.BELOW, 0xFFAB06);

		avator.setId(0xFFAB04);
		img.setId(0xFFAB05);
		fSenderView.setId(0xFFAB06);

		addView(avator, left);
		addView(fSenderView, lpName);
		addView(img, right);
	}

	/**
	 * The image hugs the right edge, and the status icon is placed to its left through the image's
	 * id.
	 */
	private final void genOutgoingImageLayout() {

		img = UIUnitBlock.initImage(true);
		img.setId(0xFFAB05);
		img.setOnLongClickListener(this);

		status = UIUnitBlock.initImage(true);
		status.setId(0xFFAB06);

		RelativeLayout.LayoutParams contentLayout, statusLayout;
		statusLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusLayout.addRule(RelativeLayout.LEFT_OF, 0xFFAB05);
		contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		addView(img, contentLayout);
		addView(status, statusLayout);
	}

	/**
	 * Does nothing when the row has no image view, as in a text row or after Clear.
	 */
	public void updateImage(Bitmap bmp) {
		if (img != null) {
			img.setImageBitmap(bmp);
		}
	}

	/**
	 * Replaces the whole label, so the time prefix written at construction is lost; each view is
	 * skipped when absent, as in outgoing rows.
	 */
	public void updateSender(String sender, Bitmap bmp) {
		if (fSenderView != null) {
			fSenderView.setText(sender);
		}
		if (avator != null) {
			avator.setImageBitmap(bmp);
		}
	}

	@Override
	public void refresh() {
		updateStatus();
	}

	@Override
	public boolean onLongClick(View v) {
		boolean _r = false;
		// Only the image constructor sets img, so the cast below holds whenever this branch runs.
		// Incoming images offer an extra Save action, and each label pairs by position with the
		// action code in the int array.
		if (v == img) {
			GroupChatImgMessage _msg = (GroupChatImgMessage) fRefMsg;
			if (_msg.isIncoming())
			{
				MsgActionDialog
				.GetDialog(
						MainActivity.i(),
						Long.toString(_msg.getMsgId()),
						new String[] { TSLProxy.trans("Copy"),
								TSLProxy.trans("Save"),
								TSLProxy.trans("Cancel") },
						new int[] { 3, 2, 0 }).show();
			}
			else
			{
				MsgActionDialog
				.GetDialog(
						MainActivity.i(),
						Long.toString(_msg.getMsgId()),
						new String[] { TSLProxy.trans("Copy"),
								TSLProxy.trans("Cancel") },
						new int[] { 3, 0 }).show();
			}
			_r = true;
		} else if (v == content) {
			// For text, the dialog receives the displayed text rather than the message id.
			MsgActionDialog
					.GetDialog(
							MainActivity.i(),
							content.getText().toString(),
							new String[] { TSLProxy.trans("Copy"),
									TSLProxy.trans("Cancel") },
							new int[] { 1, 0 }).show();
			// Returning true marks the long click as consumed.
			_r = true;
		} 

		return _r;
	}
	
	@Override
	public void Clear() {
		// Nulls the view references before the parent clears, so later update calls fall through
		// their null checks.
		fRefMsg = null;
		avator = null;
		fSenderView = null;
		content = null;
		img = null;
		status = null;
		super.Clear();
	}

}
