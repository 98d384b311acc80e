/*
 * Shows one address-book contact as a scrolling page: avatar, name, a membership status line, the
 * mobile number, and action rows for calling, texting and inviting or adding the contact. The
 * constructor builds every view once. UpdateBy fills the views from an AddrBookPrincipal and keeps
 * it in fFriend, which onClick reads for each action. Refresh defers that same update by posting
 * MSG_UPDATE through a UITask to handleUITask, which also toggles the progress spinner, the status
 * text and the invite row's enabled state. clear drops the view references and listeners, and
 * handleUITask checks them so that tasks arriving afterwards do nothing.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.IM.data.AddrBookPrincipal;
import fentario.android.IM.data.InviteBySMSTask;
import fentario.android.FentarioApp;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.menu.MoMenuItem;
import fentario.android.smartview.items.MoBlockView;
import fentario.android.sys.TSLProxy;
import fentario.android.view.RoundRelative;

public class AddrFriendPage extends ScrollView implements IPage, View.OnClickListener, IUiTaskHandler {
	/**
	 * These view ids let onClick tell the rows apart and let the RelativeLayout place the title
	 * block RIGHT_OF the avatar, so they must stay distinct from each other.
	 */
	private static final int ID_INFO_BOX = 0x00FFEF01;
	private static final int ID_AVATAR_VIEW = 0x00FFEF02;
	private static final int ID_TITLE_VIEW = 0x00FFEF03;
	private static final int ID_STATUS_VIEW = 0x00FFEF04;
	private static final int ID_BT_INVITE = 0x00FFEF05;
	private static final int ID_BT_CALL = 0x00FFEF06;
	private static final int ID_BT_SENDSMS = 0x00FFEF07;
	private static final int ID_MOBILE_VIEW = 0x00FFEF08;
	private static final int ID_BT_VOIP = 0x00FFEF09;
	private static final int ID_PGB = 0x00FFEF0A;
	private static final int ID_ADVERTICEMENT = 0x00FFEF0B;

	/**
	 * Message codes handled by handleUITask. Refresh posts MSG_UPDATE with an AddrBookPrincipal;
	 * the other three carry a Boolean or a String, matching the casts in handleUITask.
	 */
	private static final int MSG_UPDATE = 0x1001;
	private static final int MSG_ENABLE_BT_INVITE = 0x00FF0410;
	private static final int MSG_SET_PGB_VISIBLE = 0x00FF0411;
	private static final int MSG_SET_STATUS_STR = 0x00FF0412;

	private ImageView fAvatarView = null;
	private TextView fTitleView = null;
	private TextView fStatusView = null;
	private RoundRelative fMobileView = null;
	private RoundRelative fBtInvite = null;
	private RoundRelative fBtCall = null;
	private RoundRelative fBtSendSMS = null;
	/**
	 * The contact last shown by UpdateBy. It is null until then and again after clear, and onClick
	 * and IsShowing read it.
	 */
	private AddrBookPrincipal fFriend = null;
	private RoundRelative fBtVoip = null;
	private ProgressBar fPgb;
	/**
	 * Created on the first add-friend click for a contact who has joined, with this page passed to
	 * it, and reused for later clicks.
	 */
	private AddFriendByNumber fAFBNWorker = null;
	/**
	 * Built only when VoIP is enabled, like fBtVoip; otherwise it stays null.
	 */
	private ImageView fAdView=null;

	public AddrFriendPage(Context c) {
		super(c);
		setBackgroundColor(UIC.ColorScheme2.ACTION_LIST_BG);
		int PADDING = UIC.GetDefGPHeaderPadding();

		// Read once here, so every row title built below follows the reading direction in effect
		// at construction. UpdateBy reads it again when it retitles rows.
		boolean rtl = ConfigProxy.RTL();

		LinearLayout llContent = new LinearLayout(c);
		llContent.setOrientation(LinearLayout.VERTICAL);
		llContent.setPadding(PADDING, PADDING, PADDING, PADDING);

		RelativeLayout fInfoBox = new RelativeLayout(c);
		fInfoBox.setId(ID_INFO_BOX);

		fAvatarView = new ImageView(c);
		fAvatarView.setId(ID_AVATAR_VIEW);

		fTitleView = new TextView(c);
		fTitleView.setId(ID_TITLE_VIEW);
		fTitleView.setPadding(PADDING, 0, 0, 0);
		fTitleView.setTextColor(Color.BLACK);
		TextPaint paint = fTitleView.getPaint();
		paint.setTextSize(UIC.LARGE_FONT);
		paint.setFakeBoldText(true);

		LinearLayout llStatus = new LinearLayout(c);
		llStatus.setOrientation(LinearLayout.HORIZONTAL);
		// Built on the application context rather than on c. It starts hidden and becomes visible
		// only through MSG_SET_PGB_VISIBLE.
		fPgb = new ProgressBar(StaticReg.appCtx, null, android.R.attr.progressBarStyleSmall);
		fPgb.setId(ID_PGB);
		fPgb.setIndeterminate(true);
		fPgb.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		fPgb.setVisibility(View.GONE);
		fPgb.setPadding(PADDING, 0, 0, 0);
		llStatus.addView(fPgb);

		fStatusView = new TextView(c);
		fStatusView.setId(ID_STATUS_VIEW);
		fStatusView.setPadding(PADDING, 0, 0, 0);
		fStatusView.setTextColor(Color.BLACK);
		paint = fStatusView.getPaint();
		paint.setTextSize(UIC.NORMAL_FONT);
		llStatus.addView(fStatusView);

		LinearLayout llt = new LinearLayout(c);
		llt.setOrientation(LinearLayout.VERTICAL);
		llt.addView(fTitleView);
		llt.addView(llStatus);

		// The avatar is pinned to the left edge and the title/status column sits to its right,
		// both centred vertically in the info box.
		RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpAvatar.addRule(RelativeLayout.CENTER_VERTICAL);
		lpAvatar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		fInfoBox.addView(fAvatarView, lpAvatar);

		RelativeLayout.LayoutParams lpTexts = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpTexts.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTexts.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR_VIEW);
		fInfoBox.addView(llt, lpTexts);

		llContent.addView(fInfoBox);

		fMobileView = new RoundRelative(c);
		fMobileView.setId(ID_MOBILE_VIEW);
		fMobileView.SetLeftIcon(null);
		fMobileView.SetRightIcon(null);
		fMobileView.SetSecondLineText(null, rtl);
		fMobileView.SetRoundStyle(true, true);

		fBtInvite = new RoundRelative(c);
		fBtInvite.setId(ID_BT_INVITE);
		// This is the title shown before any contact is known; UpdateBy replaces it according to
		// the contact's state.
		if (OptionFlag.IsVOIPEnabled()) {
			fBtInvite.SetTitle(TSLProxy.trans("Chat"), rtl);
		} else {
			fBtInvite.SetTitle(TSLProxy.trans("Invite"), rtl);
		}
		fBtInvite.SetSecondLineText(null, rtl);
		fBtInvite.SetLeftIcon(UIUtil.decode(R.drawable.invite));
		fBtInvite.SetRightIcon(MoBlockView.getRightArrow());
		fBtInvite.SetRoundStyle(true, true);
		fBtInvite.setOnClickListener(this);

		fBtCall = new RoundRelative(c);
		fBtCall.setId(ID_BT_CALL);
		fBtCall.SetTitle(TSLProxy.trans("Call"), rtl);
		fBtCall.SetSecondLineText(null, rtl);
		fBtCall.SetLeftIcon(UIUtil.decode(R.drawable.call));
		fBtCall.SetRightIcon(MoBlockView.getRightArrow());
		// The Call, VoIP and SMS rows are stacked with round-style pairs (true,false),
		// (false,false) and (false,true). The mobile and invite rows stand apart and use
		// (true,true).
		fBtCall.SetRoundStyle(true, false);
		fBtCall.setOnClickListener(this);

		// The VoIP row exists only when VoIP is enabled. Later code tests fBtVoip for null instead
		// of reading the flag again.
		if (OptionFlag.IsVOIPEnabled()) {
			fBtVoip = new RoundRelative(c);
			fBtVoip.setId(ID_BT_VOIP);
			fBtVoip.SetTitle(TSLProxy.trans("VoIP Call"), rtl);
			fBtVoip.SetSecondLineText(null, rtl);
			fBtVoip.SetLeftIcon(UIUtil.decode(R.drawable.call));
			fBtVoip.SetRightIcon(MoBlockView.getRightArrow());
			fBtVoip.SetRoundStyle(false, false);
			fBtVoip.setOnClickListener(this);
		}

		fBtSendSMS = new RoundRelative(c);
		fBtSendSMS.setId(ID_BT_SENDSMS);
		fBtSendSMS.SetTitle(TSLProxy.trans("Send SMS"), rtl);
		fBtSendSMS.SetSecondLineText(null, rtl);
		fBtSendSMS.SetLeftIcon(UIUtil.decode(R.drawable.sms));
		fBtSendSMS.SetRightIcon(MoBlockView.getRightArrow());
		fBtSendSMS.SetRoundStyle(false, true);
		fBtSendSMS.setOnClickListener(this);

		LinearLayout.LayoutParams lpMobile = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpMobile.setMargins(0, PADDING, 0, PADDING);
		llContent.addView(fMobileView, lpMobile);

		LinearLayout.LayoutParams lpInvite = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpInvite.setMargins(0, 0, 0, PADDING);
		llContent.addView(fBtInvite, lpInvite);

		llContent.addView(fBtCall);

		if (fBtVoip != null) {
			llContent.addView(fBtVoip);
		}

		llContent.addView(fBtSendSMS);

		// The bottom image banner is also added only when VoIP is enabled.
		if (OptionFlag.IsVOIPEnabled()) {
			fAdView = new ImageView(c);
			fAdView.setId(ID_ADVERTICEMENT);
			fAdView.setPadding(0, PADDING, 0, PADDING);
			fAdView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			fAdView.setImageResource(R.drawable.adv_voip);
			fAdView.setOnClickListener(this);
			LinearLayout.LayoutParams lladv = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lladv.topMargin = PADDING;
			llContent.addView(fAdView, lladv);
		}

		addView(llContent);
	}

	/**
	 * The three states are checked in order, so a contact who has both joined and been invited
	 * gets the joined text. Example: a joined contact gets the status 'has not been your friend
	 * yet.' and the title 'Add as Friend'. A contact who has neither joined nor been invited gets
	 * a status naming FentarioApp.appName. fFriend is assigned last, after all views are filled.
	 */
	public void UpdateBy(AddrBookPrincipal friend) {
		boolean rtl = ConfigProxy.RTL();
		fAvatarView.setImageBitmap(friend.getAvatar());
		fTitleView.setText(friend.getDisplay());
		if (friend.HasJoined()) {
			fStatusView.setText(TSLProxy.trans("has not been your friend yet."));
			fBtInvite.SetTitle(TSLProxy.trans("Add as Friend"), rtl);
		} else if (friend.HasInvited()) {
			fStatusView.setText(TSLProxy.trans("is already invited."));
			if (OptionFlag.IsVOIPEnabled()) {
				fBtInvite.SetTitle(TSLProxy.trans("Chat"), rtl);
			} else {
				fBtInvite.SetTitle(TSLProxy.trans("Invite"), rtl);
			}
		} else {
			fStatusView.setText(String.format(TSLProxy.trans("has not joined %s yet."), FentarioApp.appName));
			if (OptionFlag.IsVOIPEnabled()) {
				fBtInvite.SetTitle(TSLProxy.trans("Chat"), rtl);
			} else {
				fBtInvite.SetTitle(TSLProxy.trans("Invite"), rtl);
			}
		}

		fMobileView.SetTitle(String.format(TSLProxy.trans("Mobile: %s"), friend.GetMobile()), rtl);
		fFriend = friend;
	}

	/**
	 * Does not touch the views itself. The update runs later in handleUITask and is skipped there
	 * if clear has run in between.
	 */
	public void Refresh(AddrBookPrincipal friend) {
		new UITask(this, MSG_UPDATE).Post(friend);
	}

	/**
	 * Matches on mobile number only. A null num gives false because equals(null) is false, and a
	 * page with no contact yet also gives false.
	 */
	public boolean IsShowing(String num) {
		return fFriend != null && fFriend.GetMobile().equals(num);
	}

	@Override
	public void onClick(View v) {
		// Every branch reads fFriend, so clicks must come after UpdateBy has set a contact.
		int id = v.getId();
		switch (id) {
		case ID_BT_CALL:
			Util.MakePhoneCall(fFriend.GetMobile());
			break;
		case ID_BT_SENDSMS:
			Util.SendSMSBySystem(fFriend.GetMobile(), "");
			break;
		case ID_BT_INVITE:
			// With VoIP enabled, the invite row places a phone call to the contact whatever title
			// UpdateBy gave it.
			if (OptionFlag.IsVOIPEnabled()) {
				Util.MakePhoneCall(fFriend.GetMobile());
			} else {
				// A joined contact is added through the number-based worker. Any other contact is
				// offered an SMS invitation behind a confirmation dialog.
				if (fFriend.HasJoined()) {
					if (fAFBNWorker == null) {
						fAFBNWorker = new AddFriendByNumber(this);
					}
					fAFBNWorker.Request(fFriend.GetMobile());
				} else {
					InviteBySMSTask tsk = new InviteBySMSTask(fFriend.getDisplay(), fFriend.GetMobile());
					ConfirmWrapper wp = new ConfirmWrapper();
					// The task's id becomes the dialog's okTaskId, which ties the confirm button
					// to this SMS invitation.
					wp.okTaskId = tsk.getId();
					wp.title = TSLProxy.trans("Confirm");
					wp.message = String.format(TSLProxy.trans("Invite %s by SMS?"), fFriend.getDisplay());
					CMDWrapper.showConfirmDialog(wp, 0);
				}
			}
			break;
		case ID_BT_VOIP:
			Util.MakePhoneCall(fFriend.GetMobile());
			break;
		}
	}

	@Override
	public void clear() {
		// Views are released and click listeners are detached before removeAllViews. The null
		// checks in handleUITask rely on these fields being null afterwards.
		fAvatarView = null;
		fTitleView = null;
		fStatusView = null;
		fPgb = null;
		fMobileView = null;
		if (fBtInvite != null) {
			fBtInvite.setOnClickListener(null);
			fBtInvite = null;
		}
		if (fBtCall != null) {
			fBtCall.setOnClickListener(null);
			fBtCall = null;
		}
		if (fBtSendSMS != null) {
			fBtSendSMS.setOnClickListener(null);
			fBtSendSMS = null;
		}
		if (fBtVoip != null) {
			fBtVoip.setOnClickListener(null);
			fBtVoip = null;
		}
		fFriend = null;
		removeAllViews();
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("Invite Friend");
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void setPageFlag(int flag) {
	}

	@Override
	public void handleUITask(int msg, Object o) {
		// MSG_UPDATE expects a non-null AddrBookPrincipal. Every branch skips its work once
		// clear has nulled the view.
		switch (msg) {
		case MSG_UPDATE:
			if (fAvatarView != null) {
				UpdateBy((AddrBookPrincipal) o);
			}
			break;
		case MSG_SET_PGB_VISIBLE:
			if (fPgb != null) {
				fPgb.setVisibility(((Boolean) o).booleanValue() ? View.VISIBLE : View.GONE);
			}
			break;
		case MSG_SET_STATUS_STR:
			if (fStatusView != null) {
				fStatusView.setText((String) o);
			}
			break;
		case MSG_ENABLE_BT_INVITE:
			if (fBtInvite != null) {
				fBtInvite.setEnabled(((Boolean) o).booleanValue());
			}
			break;
		}
	}

	@Override
	public void OnAttached() {
	}

	@Override
	public void RequestInitFocus() {
		// Focus goes to the first visible row in the order invite, call, SMS, VoIP. On screen,
		// VoIP sits above SMS.
		if (fBtInvite != null && fBtInvite.getVisibility() == View.VISIBLE) {
			fBtInvite.requestFocus(View.FOCUS_DOWN);
		} else if (fBtCall != null && fBtCall.getVisibility() == View.VISIBLE) {
			fBtCall.requestFocus(View.FOCUS_DOWN);
		} else if (fBtSendSMS != null && fBtSendSMS.getVisibility() == View.VISIBLE) {
			fBtSendSMS.requestFocus(View.FOCUS_DOWN);
		} else if (fBtVoip != null && fBtVoip.getVisibility() == View.VISIBLE) {
			fBtVoip.requestFocus(View.FOCUS_DOWN);
		}
	}
}
