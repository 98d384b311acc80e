/*
 * A list row for one account: an avatar, the protocol name above the account name, and at the
 * opposite edge either a status or error icon or a spinner. The constructor styles the child views
 * and assigns their ids. construct then lays them out with RelativeLayout rules that are mirrored
 * when ConfigProxy.RTL() is set. refresh fills in the text and icons from the account's status,
 * and clicks and long clicks are forwarded to the held account.
 */
package fentario.android.IM.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMProtocol;
import fentario.android.StaticReg;
import fentario.android.common.UIUtil;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.constant.UIC;

public class AccountUIElement extends RelativeLayout
{

	/**
	 * The two low bits hold one of ACCOUNT_MODE, CONTACT_MODE or TOP_MODE.
	 */
	public static final int MODE_MASK = 0x03;
	public static final int ACCOUNT_MODE = 0x00;
	public static final int CONTACT_MODE = 0x01;
	public static final int TOP_MODE = 0x02;

	/**
	 * Bit 0x20 selects the direction: set means UPDATE_RTL, clear means UPDATE_LTR.
	 */
	public static final int UPDATE_RTL_MASK = 0x20;
	public static final int UPDATE_RTL = 0x20;
	public static final int UPDATE_LTR = 0x00;

	public AccountUIElement(AccountPrincipal acc)
	{
		super(StaticReg.appCtx);
		act = acc;
		setPadding(5, 5, 10, 5);
		avatarView.setFocusable(false);
		avatarView.setAdjustViewBounds(true);
		avatarView.setMaxWidth(UIC.getBigAvatarWidth());
		avatarView.setPadding(5, 5, 10, 5);
		accTypeView.setFocusable(false);
		protocolView.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
		// These ids must be set before construct, whose RelativeLayout rules point at protocolId and
		// nameId.
		protocolView.setId(protocolId);
		protocolView.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		protocolView.setLines(1);
		nameView.setTextColor(0xff444444);
		nameView.setId(nameId);
		nameView.setLines(1);
		// The status icon's layout rule aligns its bottom with the view that has nameId.
		status.setId(statusId);
		protocolView.setPadding(5, 0, 5, 0);
		nameView.setPadding(5, 0, 5, 0);
		// The progress bar must exist before construct, which adds it as a child.
		progress = new ProgressBar(StaticReg.appCtx, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		progress.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		construct();
		// The first refresh sets the initial icons and spinner visibility after the views are laid
		// out.
		refresh(acc);
		// Tagging with the account UID lets a parent find this row with findViewWithTag.
		this.setTag(acc.getUID());
	}

	public final AccountPrincipal getAccount()
	{
		return act;
	}

	private void construct()
	{

		// Each edge's params are shared by two views: accTypeView and progress occupy the same
		// spot, and refresh shows only one of them.
		LayoutParams aLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		aLeft.addRule(ALIGN_PARENT_LEFT);
		aLeft.addRule(CENTER_VERTICAL);
		LayoutParams aRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		aRight.addRule(ALIGN_PARENT_RIGHT);
		aRight.addRule(CENTER_VERTICAL);
		LayoutParams lpProtocol = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The text column sits between whichever views hold leftId and rightId. In LTR the avatar
		// is on the left; in RTL it is on the right.
		lpProtocol.addRule(LEFT_OF, rightId);
		lpProtocol.addRule(RIGHT_OF, leftId);
		LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpName.addRule(BELOW, protocolId);
		lpName.addRule(LEFT_OF, rightId);
		lpName.addRule(RIGHT_OF, leftId);
		LayoutParams lpStatus = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (ConfigProxy.RTL())
		{
			protocolView.setGravity(Gravity.RIGHT);
			nameView.setGravity(Gravity.RIGHT);
			accTypeView.setId(leftId);
			addView(accTypeView, aLeft);
			addView(progress, aLeft);
			avatarView.setId(rightId);
			addView(avatarView, aRight);
			// In both directions the status icon hugs the avatar's inner edge, aligned with the
			// bottom of the name line.
			lpStatus.addRule(ALIGN_BOTTOM, nameId);
			lpStatus.addRule(ALIGN_LEFT, rightId);
		} else
		{
			avatarView.setId(leftId);
			addView(avatarView, aLeft);
			accTypeView.setId(rightId);
			addView(accTypeView, aRight);
			addView(progress, aRight);
			lpStatus.addRule(ALIGN_BOTTOM, nameId);
			lpStatus.addRule(ALIGN_RIGHT, leftId);
		}
		addView(protocolView, lpProtocol);
		addView(nameView, lpName);
		addView(status, lpStatus);
	}

	public void refresh(AccountPrincipal acc)
	{
		act = acc;
		avatarView.setImageBitmap(IMIcon.getAccIcon(acc.getCategory(), acc.getType(), (byte) 1));
		protocolView.setText(IMProtocol.i().getProtocolName(acc.getType()));
		nameView.setText(acc.getName());
		// A status not listed here leaves the icon and spinner as they were.
		switch (acc.getStatus())
		{
			case AccountPrincipal.STAUS_OFFLINE:
			case AccountPrincipal.STATUS_DROPPEDLINE:
				// offline
				progress.setVisibility(View.GONE);
				accTypeView.setVisibility(View.VISIBLE);
				accTypeView.setImageBitmap(IMIcon.getPrincipalStatus((byte) 0));
				break;
			case AccountPrincipal.STAUS_LOGIN_INPROGRESS:
				// connecting
				progress.setVisibility(View.VISIBLE);
				accTypeView.setVisibility(View.GONE);
				break;
			case AccountPrincipal.STAUS_ONLINE:
			case AccountPrincipal.STATUS_DROPPINGLINE:
				accTypeView.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// act was set to acc at the top, so this reads the presence of the new account.
				accTypeView.setImageBitmap(IMIcon.getAccStatus(act.getPresence()));
				break;
			case AccountPrincipal.STAUS_LOGIN_FAILED:
				// connection error
				progress.setVisibility(View.GONE);
				accTypeView.setVisibility(View.VISIBLE);
				accTypeView.setImageBitmap(IMIcon.getError());
				break;
		}
		// Text and visibility changes can alter the row's size, hence the relayout.
		requestLayout();
	}

	/**
	 * After clear the child references are null, so refresh must not be called again on this row.
	 */
	public void clear()
	{
		status = null;
		avatarView = null;
		accTypeView = null;
		protocolView = null;
		nameView = null;
	}

	public final void perClick()
	{
		if (act != null)
		{
			act.click();
		}
	}

	public final void perLongClick()
	{
		// The view's context is passed so the account can use it for whatever it shows on a long
		// click.
		if (act != null)
			act.longClick(getContext());
	}

	private ImageView status = new ImageView(StaticReg.appCtx);
	private ImageView avatarView = new ImageView(StaticReg.appCtx);
	private ImageView accTypeView = new ImageView(StaticReg.appCtx);
	private TextView protocolView = new TextView(StaticReg.appCtx);
	private TextView nameView = new TextView(StaticReg.appCtx);
	private ProgressBar progress = null;
	private AccountPrincipal act = null;

	/**
	 * These fixed ids are shared by every row; they only need to be unique among one row's
	 * children, where the layout rules resolve them.
	 */
	private static final int leftId = 0xff0001;
	private static final int rightId = 0xff0002;
	private static final int protocolId = 0xff0003;
	private static final int statusId = 0xff0004;
	private static final int nameId = 0xff0005;

}
