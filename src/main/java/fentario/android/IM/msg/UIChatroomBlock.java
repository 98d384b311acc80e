/*
 * Builds the visual block for one chatroom message as a RelativeLayout. Text and system messages
 * get a text bubble, and image messages get an image bubble. Incoming items sit on the left and
 * outgoing items on the right. Incoming text can carry a name label above the bubble, which the
 * HIDE_INCOMING_NICK bit of mode suppresses. Each constructor calls a layout helper that creates
 * the child views and stores them in the fields the constructor then fills. The block never
 * refreshes itself, and Clear drops the field references before the base cleanup.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.ex.MoLinkify;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class UIChatroomBlock extends UIUnitBlock implements View.OnLongClickListener{
	/**
	 * Flag bit tested in mode, with other bits ignored; e.g. mode 0x10001 hides the name and mode
	 * 1 shows it.
	 */
	public static final int HIDE_INCOMING_NICK = 0x10000;
	/**
	 * Stays null for outgoing text and whenever the flag hides it, so users of it check for null
	 * first.
	 */
	private TextView name = null;
	private TextView content = null;
	private ImageView img = null;
	@Override
	public boolean onLongClick(View v) {
		// Returns false, so the long click is not consumed.
		return false;
	}
	public UIChatroomBlock(ChatroomTextMessage msg, int mode) {
		super(msg,StaticReg.appCtx);
		if (msg.isIncoming()) {
			this.escapeRightSpace();
			this.genIncomingTextLayout(mode);
			// name is null when mode hid it.
			if (name != null) {
				this.name.setText(msg.getSender());
				this.name.setTextColor(0xff7d7d7d);
			}
			this.content.setBackgroundResource(R.drawable.in_bubble);
			this.content.setText(msg.txtMsg);
			this.content.setTextColor(msg.foreColor);
			MoLinkify.addLinks(this.content,Linkify.WEB_URLS);
			SmileyProxy.replaceEmotion(this.content);
		} else {
			this.escapeLeftSpace();
			this.genOutgoingTextLayout();
			this.content.setBackgroundResource(R.drawable.out_bubble);
			this.content.setText(msg.txtMsg);
			this.content.setTextColor(msg.foreColor);
		}
		// Applied to every text bubble once either branch has set the text.
		MoLinkify.addLinks(this.content,Linkify.WEB_URLS);
		SmileyProxy.replaceEmotion(this.content);
	}
	public UIChatroomBlock(ChatroomSystemMessage msg, int mode) {
		super(msg,StaticReg.appCtx);
		{
			this.escapeRightSpace();
			this.genIncomingTextLayout(mode);
			if(this.name != null){
				this.name.setText(TSLProxy.trans("System"));
				this.name.setTextColor(0xff009cff);
			}
			this.content.setBackgroundResource(R.drawable.in_bubble);
			this.content.setText(msg.systext);
			this.content.setTextColor(msg.foreColor);
		}
		MoLinkify.addLinks(this.content,Linkify.WEB_URLS);
		SmileyProxy.replaceEmotion(this.content);
	}
	@Override
	public final void refresh(){
		//Do nothing
	}
	private final void genIncomingTextLayout(int mode){ 
		// Masking isolates the flag, so other bits in mode do not change the choice.
		if (HIDE_INCOMING_NICK == (mode & HIDE_INCOMING_NICK)){
			this.content = UIUnitBlock.initText();
			RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			this.addView(this.content,contentLayout);
		}else{
			this.name = UIUnitBlock.initText();
			this.content = UIUnitBlock.initText();
			RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Content is anchored below the view carrying the name's id. That id is set on name in
			// the next lines, which lets the BELOW rule resolve.
			contentLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addRule(RelativeLayout.BELOW, 16755460);
			this.name.setId(16755460);
			this.content.setId(16755461);
			this.addView(this.name,nameLayout);
			this.addView(this.content,contentLayout);
		}
	}
	private final void genOutgoingTextLayout(){
		this.content = UIUnitBlock.initText();
		RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.addView(this.content,contentLayout);
	}
	public UIChatroomBlock(ChatroomImgMessage msg, int mode) {
		super(msg,StaticReg.appCtx);
		if (msg.isIncoming()) {
			this.escapeRightSpace();
			this.genIncomingImageLayout();
			// The image layout always creates a name label, so no null check is needed here and
			// mode is not consulted.
			this.name.setText(msg.getSender());
			this.name.setTextColor(0xff7d7d7d);
			this.img.setBackgroundResource(R.drawable.in_bubble);
			this.img.setImageBitmap(msg.bmp);
		} else {
			int SCREEN_WIDTH = SystemProxy.getScreenW();
			// Outgoing images are capped at five sixths of the screen width minus 8; e.g. a screen
			// 720 wide gives 720*5/6-8 = 592.
			final float imgMaxWidth = SCREEN_WIDTH * 5.0f / 6.0f - 8.0f;
			this.escapeLeftSpace();
			this.genOutgoingImageLayout();
			this.img.setBackgroundResource(R.drawable.out_bubble);
			this.img.setImageBitmap(msg.bmp);
			// ImageView applies a max width only with adjustViewBounds on, which the layout helper
			// sets.
			this.img.setMaxWidth((int) imgMaxWidth);
		}
	}
	private final void genIncomingImageLayout() {
		this.name = UIUnitBlock.initText();
		this.img = new ImageView(StaticReg.appCtx);
		this.img.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgLayout.addRule(RelativeLayout.BELOW, 16755460);
		this.name.setId(16755460);
		this.img.setId(16755461);
		addView(this.name, nameLayout);
		addView(this.img, imgLayout);
	}
	private final void genOutgoingImageLayout() {
		this.img = new ImageView(StaticReg.appCtx);
		this.img.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(this.img, imgLayout);
	}
	/**
	 * Replaces the shown bitmap, and does nothing once Clear has dropped img.
	 */
	public void updateImage(Bitmap bmp) {
		if(img!=null)	
			this.img.setImageBitmap(bmp);
	}
	@Override
	public void Clear(){
		// Drops the view references. refresh and updateImage stay harmless afterwards.
		this.name = null;
		this.content = null;
		this.img = null;
		super.Clear();
	}
}
