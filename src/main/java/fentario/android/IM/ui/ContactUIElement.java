/*
 * Shows one principal as a row: a container with the avatar and a presence badge on one side, and
 * on the other a box with the nickname, a second line of message icon plus last message or
 * tagline, and an account-type icon. The constructor styles the views, construct places them for
 * the direction read at that moment, and refresh fills them from a Principal under a bit flag, so
 * a row can be reused. perClick and perLongClick forward to the principal last shown.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.MessageInfor;
import fentario.android.IM.data.Principal;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.sys.SmileyProxy;

/**
 * layout of one contact
 * 
 */
public class ContactUIElement extends RelativeLayout
{
	// flag of updating
	public static final int UPDATE_LTR = 0x0;
	public static final int UPDATE_RTL = 0x20;

	// mask of mode
	public static final int MODE_MASK = 0x3;
	/**
	 * Modes share the low two bits with OVERWRITE_RIGHT_ICON_FLAG, which refresh reads:
	 * ACCOUNT_MODE (0) shows the type icon, while CONTACT_MODE and TOP_MODE equal the uncheck and
	 * check values.
	 */
	public static final int ACCOUNT_MODE = 0x0;
	public static final int CONTACT_MODE = 0x1;
	public static final int TOP_MODE = 0x2;

	public static final int UPDATE_RTL_MASK = 0x20;

	// 00 for leave right alone
	public static final int OVERWRITE_RIGHT_ICON_FLAG = 0x3;
	public static final int OVERWRITE_RIGHT_WITH_UNCHECK = 0x1;
	public static final int OVERWRITE_RIGHT_WITH_CHECK = 0x2;

	/**
	 * Bits above the icon bits, so they combine with them; for example CONTACT_MODE |
	 * NO_SHOW_STATUS_ICON is 0x5.
	 */
	public static final int NO_SHOW_STATUS_ICON = 0x4;
	public static final int ONLY_SHOW_STATUS_TEXT = 0x8;

	// layout id
	private static final int leftId = 0x00FF0002;
	private static final int rightId = 0x00FF0003;

	private static final int statusId = 0x00FF0006;
	private static final int avatarId = 0x00FF0009;

	private static final int acctypeId = 0x00FF0008;
	private static final int nickId = 0x00FF0004;

	private static final int qmdId = 0x00FF0007;

	/**
	 * Child views use the application context; only the row itself uses the context given to the
	 * constructor.
	 */
	private RelativeLayout layout = new RelativeLayout(StaticReg.appCtx);
	private RelativeLayout container = new RelativeLayout(StaticReg.appCtx);
	private ImageView status = new ImageView(StaticReg.appCtx);
	private ImageView avatarView = new ImageView(StaticReg.appCtx);

	private ImageView accTypeView = new ImageView(StaticReg.appCtx);

	private TextView nickView = new TextView(StaticReg.appCtx);

	private LinearLayout qmdView = new LinearLayout(StaticReg.appCtx);

	// last message
	private ImageView txtIcon = new ImageView(StaticReg.appCtx);
	private TextView txtMsg = new TextView(StaticReg.appCtx);

	RelativeLayout.LayoutParams lpStatus = null;

	/**
	 * Principal last passed to refresh; the click methods use it and clear drops it.
	 */
	Principal p = null;

	public ContactUIElement(Principal principal, Context context, int flag)
	{
		super(context);

		this.setPadding(5, 5, 5, 5);
		avatarView.setFocusable(false);
		accTypeView.setFocusable(false);
		accTypeView.setId(acctypeId);
		nickView.setTextColor(0xff003073);
		nickView.setId(nickId);
		nickView.setSingleLine();
		nickView.setEllipsize(TruncateAt.END);
		nickView.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		qmdView.setId(qmdId);
		qmdView.setGravity(Gravity.CENTER_VERTICAL);
		qmdView.addView(txtIcon);
		qmdView.addView(txtMsg);
		txtMsg.setSingleLine();
		txtMsg.setEllipsize(TruncateAt.END);
		txtMsg.setPadding(5, 0, 0, 0);
		txtMsg.setTextColor(Color.DKGRAY);
		status.setId(statusId);
		status.setAdjustViewBounds(true);
		// The badge is capped at 16 by 16 pixels, keeping its aspect ratio as adjustViewBounds is
		// on.
		status.setMaxHeight(16);
		status.setMaxWidth(16);
		// show the parts
		construct();
		refresh(principal, flag);
	}

	/**
	 * Returns the nickname text as set by the last refresh.
	 */
	public String getDisplay_2()
	{
		return nickView.getText().toString();
	}

	/**
	 * get the basic view which just includes structure
	 */
	private void construct()
	{
		// Direction is read once, here; refresh never re-runs construct, so a row keeps the layout
		// it was built with.
		boolean rtl = OptionFlag.layoutRTLinNativeTabs() && ConfigProxy.RTL();

		// status layout of this element
		RelativeLayout.LayoutParams avatar = new RelativeLayout.LayoutParams(
				UIC.getBigAvatarWidth(), UIC.getBigAvatarWidth());
		avatar.addRule(RelativeLayout.CENTER_IN_PARENT);
		avatarView.setId(avatarId);
		container.addView(avatarView, avatar);
		RelativeLayout.LayoutParams st = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		st.addRule(RelativeLayout.ALIGN_BOTTOM, avatarId);
		// The badge takes the avatar's lower corner nearest the text box: lower-left for
		// right-to-left, lower-right otherwise.
		if (rtl)
		{
			st.addRule(RelativeLayout.ALIGN_LEFT, avatarId);
		}
		else
		{
			st.addRule(RelativeLayout.ALIGN_RIGHT, avatarId);
		}
		container.addView(status, st);

		RelativeLayout.LayoutParams aLeft = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		aLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		aLeft.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout.LayoutParams aRight = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		aRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		aRight.addRule(RelativeLayout.CENTER_VERTICAL);

		lpStatus = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams lpNick = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpQmd = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpQmd.addRule(RelativeLayout.BELOW, nickId);
		RelativeLayout.LayoutParams lpAccType = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setPadding(10, 5, 5, 5);
		// Right-to-left puts the avatar container on the right and the text box left of it;
		// otherwise mirrored. Either way nickname and second line span from the box edge to the
		// account-type icon pinned at the opposite edge.
		if (rtl)
		{
			aLeft.addRule(RelativeLayout.LEFT_OF, rightId);
			container.setId(rightId);
			this.addView(container, aRight);
			layout.setId(leftId);
			this.addView(layout, aLeft);
			nickView.setGravity(Gravity.RIGHT);
			qmdView.setGravity(Gravity.RIGHT);
			lpNick.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpNick.addRule(RelativeLayout.RIGHT_OF, acctypeId);
			lpQmd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpQmd.addRule(RelativeLayout.RIGHT_OF, acctypeId);
			lpAccType.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpAccType.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else
		{
			container.setId(leftId);
			this.addView(container, aLeft);
			aRight.addRule(RelativeLayout.RIGHT_OF, leftId);
			layout.setId(rightId);
			this.addView(layout, aRight);
			lpNick.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpNick.addRule(RelativeLayout.LEFT_OF, acctypeId);
			lpQmd.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpQmd.addRule(RelativeLayout.LEFT_OF, acctypeId);
			lpAccType.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpAccType.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		layout.addView(nickView, lpNick);
		layout.addView(qmdView, lpQmd);
		layout.addView(accTypeView, lpAccType);
	}

	/**
	 * use this to show a new principal
	 */
	public ContactUIElement refresh(Principal principal, int flag)
	{
		this.p = principal;
		avatarView.setImageBitmap(principal.getAvatar());

		accTypeView.setImageBitmap(principal.getTypeIcon());

		// Only the two low bits pick the right icon: flag 0x6 gives 2, a tick; 0x1 clears it; 0x3
		// matches no case and keeps the type icon set just above.
		switch (flag & OVERWRITE_RIGHT_ICON_FLAG)
		{
		case ACCOUNT_MODE:
			accTypeView.setImageBitmap(principal.getTypeIcon());
			break;
		case OVERWRITE_RIGHT_WITH_CHECK:
			accTypeView.setImageResource(R.drawable.tick);
			break;
		case OVERWRITE_RIGHT_WITH_UNCHECK:
			accTypeView.setImageBitmap(null);
			break;
		}
		nickView.setText(principal.getDisplay());

		// GONE frees the badge's space, unlike the INVISIBLE used below.
		if (NO_SHOW_STATUS_ICON == (flag & NO_SHOW_STATUS_ICON))
		{
			status.setVisibility(View.GONE);
		}
		else
		{

			// never-online clients hide this field
			if (OptionFlag.IsMochatAlwaysOnline())
			{
				status.setVisibility(
						View.INVISIBLE/* vvv gone = too many layouts. */);
			}
			else if (principal.isBlocked())
			{
				// Blocked wins over presence: a blocked principal shows the blocked icon whatever
				// its presence.
				status.setVisibility(View.VISIBLE);
				status.setImageBitmap(IMIcon.getBlocked());
			}
			else if (principal.inSpecialPresence())
			{
				status.setVisibility(View.VISIBLE);
				status.setImageBitmap(IMIcon.getPrincipalStatus(principal
						.getPresence()));
			}
			else
			{
				status.setVisibility(
						View.INVISIBLE/* vvv gone = too many layouts. */);
			}
		}

		// the second line
		this.txtMsg.setVisibility(View.VISIBLE);
		// txtMsg was just made visible to undo an earlier hide; this flag hides both parts of the
		// second line.
		if (ONLY_SHOW_STATUS_TEXT == (flag & ONLY_SHOW_STATUS_TEXT))
		{
			this.txtIcon.setVisibility(View.GONE);
			this.txtMsg.setVisibility(View.GONE);
		}
		else if (principal.inChat())
		{
			// In a chat the last shown message replaces the tagline, its type choosing the icon; a
			// null icon hides the icon view.
			MessageInfor msg = principal.getLastShowing();
			Bitmap icon = IMIcon.getMessageStatusIcon(msg.type);
			if (icon != null)
			{
				txtIcon.setVisibility(View.VISIBLE);
				txtIcon.setImageBitmap(icon);
			}
			else
			{
				txtIcon.setVisibility(View.GONE);
			}
			txtMsg.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
			txtMsg.setText(msg.txt);
			SmileyProxy.replaceEmotion(txtMsg);

		}
		else
		{
			txtIcon.setVisibility(View.GONE);
			String t = principal.getTagline();
			if (!Util.isEmpty(t))
			{
				txtMsg.setTextColor(Color.DKGRAY);
				txtMsg.setText(t);
			}
			else
			{
				// Clears a tagline left from the previous principal.
				txtMsg.setText("");
			}

		}
		return this;
	}

	/**
	 * refresh must not follow this, as it uses the views nulled here; the click methods then do
	 * nothing.
	 */
	public void clear()
	{
		status = null;
		avatarView = null;
		accTypeView = null;
		nickView = null;
		qmdView = null;
		p = null;
	}

	// for click and long click
	public final void perClick()
	{
		if (p != null)
		{
			p.click();
		}
	}
	public final void perLongClick()
	{
		if (p != null)
		{
			p.longClick(MainActivity.i());
		}
	}
}
