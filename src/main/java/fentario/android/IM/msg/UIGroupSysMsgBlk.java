/*
 * Builds the row for a group system message: an icon pinned to the top-left, and an info line
 * filling the remaining width to its right. When the message has no sender id, the icon is a fixed
 * status image; otherwise it is the sender's avatar in a border. The content is fixed at
 * construction, so refresh does nothing and Clear only drops the view references.
 */
package fentario.android.IM.msg;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.IMIcon;
import fentario.android.R;
import fentario.android.constant.UIC;

public class UIGroupSysMsgBlk extends UIUnitBlock{

	/**
	 * These ids are used only by the relative rule that places the info text right of the icon, so
	 * they must differ from each other.
	 */
	private static final int ICON_ID = 0xFF9876;
	
	private static final int INFO_ID = 0xFF9877;
	
	private ImageView fIconView = null;
	private TextView fInfoView = null;

	public UIGroupSysMsgBlk(GroupChatSysMessage msg, Context context) {
		super(msg, context);

		/** The icon */
		fIconView = new ImageView(context);
		fIconView.setId(ICON_ID);
		
		// A sender id of 0 selects the built-in status icon; any other id shows the sender's
		// avatar inside a border.
		if(msg.fFromID == 0){
			//System sysMsg
			fIconView.setImageBitmap(IMIcon.getMessageStatusIcon((byte) 2));
		}else{
			fIconView.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
			fIconView.setImageBitmap(msg.getSenderAvator());
		}
		
		RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		addView(fIconView, lpIcon);

		/** The content */
		fInfoView = new TextView(context);
		fInfoView.setId(INFO_ID);
		fInfoView.getPaint().setTextSize(UIC.NORMAL_FONT);
		fInfoView.setTextColor(0xFF6C94B0);
		fInfoView.setText(msg.getMsgText());

		RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpInfo.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		addView(fInfoView, lpInfo);
	}

	@Override
	public void refresh() {
		// Nothing to refresh in this block
	}
	
	@Override
	public void Clear() {
		fIconView = null;
		fInfoView = null;
		super.Clear();
	}

}
