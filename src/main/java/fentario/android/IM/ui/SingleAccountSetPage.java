/*
 * Builds a scrolling settings page for one IM account, showing its protocol icon and name, a live
 * status line, two visibility checkboxes and a column of action buttons. The constructor creates
 * the widgets, gives each an id and routes their events to this view. construct() then lays them
 * out once, and refresh() sets the status text and which buttons are visible from the account's
 * category and status. A DataSetObserver registered on the shared account adapter re-runs
 * refresh() on each adapter notification, so clear() must be called to unregister it and detach
 * listeners when the page is dropped. Button clicks either act on the account directly (login,
 * logout) or hand off to command URIs, background tasks, an input activity or a status dialog.
 */
package fentario.android.IM.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMProtocol;
import fentario.android.IM.data.MoChatAccount;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.activity.InputActivity;
import fentario.android.asyntask.im.AddContactTask;
import fentario.android.asyntask.im.ChangeStatusTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.config.OptionFlag;
import fentario.android.ex.IconTextView;
import fentario.android.framework.IPage;
import fentario.android.local.dialog.StatusDialog;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

/**
 * Serves as its own scroll container, click listener and checkbox listener, so every widget
 * reports back to the two callbacks below.
 */
public class SingleAccountSetPage extends ScrollView implements IPage,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private LinearLayout fContainer = null;

	private AccountPrincipal act = null;

	private TextView status = null;
	private Button btMyProfile = null;
	private Button connect = null;
	private Button reset = null;
	private Button delete = null;
	private Button add = null;
	private Button btDisconn = null;
	private Button btEdit = null;
	private Button btStatus = null;
	private CheckBox ckbHideWhenOffline = null;
	private CheckBox ckbHideOfflineContacts = null;
	private ProgressBar progress = null;

	/**
	 * onClick switches on these view ids to tell the buttons apart, so they must stay distinct.
	 * The two checkbox ids are not used there, because onCheckedChanged compares the checkboxes by
	 * reference.
	 */
	public final static int CONNECT_ID = 0xFFEE01;
	public final static int RESET_ID = 0xFFEE02;
	public final static int DELETE_ID = 0xFFEE03;
	public final static int ADD_FRIEND_ID = 0xFFEE04;
	public final static int BT_DISCONN_ID = 0xFFEE05;
	public final static int BT_EDIT_ID = 0xFFEE06;
	public final static int CHANGE_STATUS_ID = 0xFFEE07;
	public final static int BT_MY_PROFILE = 0xFFEE08;
	public final static int CKB_SIG = 0xFFEE10;
	public final static int CKB_SOC = 0xFFEE11;

	/**
	 * Both callbacks re-run refresh(), so any adapter notification redraws the status and button
	 * set, including the one posted after a disconnect click.
	 */
	public class MyObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	}

	/**
	 * Kept so that clear() can unregister the exact instance that was registered.
	 */
	private MyObserver observ = null;

	public SingleAccountSetPage(AccountPrincipal account) {
		super(StaticReg.appCtx);

		this.fContainer = new LinearLayout(StaticReg.appCtx);
		this.fContainer.setPadding(10, 10, 10, 10);
		this.fContainer.setOrientation(LinearLayout.VERTICAL);
		this.fContainer.setFocusable(true);

		this.act = account;

		this.connect = new Button(StaticReg.appCtx);
		this.reset = new Button(StaticReg.appCtx);
		this.delete = new Button(StaticReg.appCtx);
		this.add = new Button(StaticReg.appCtx);
		this.btDisconn = new Button(StaticReg.appCtx);
		this.btEdit = new Button(StaticReg.appCtx);
		this.btStatus = new Button(StaticReg.appCtx);
		this.btMyProfile = new Button(StaticReg.appCtx);
		this.ckbHideWhenOffline = new CheckBox(StaticReg.appCtx);
		this.ckbHideOfflineContacts = new CheckBox(StaticReg.appCtx);

		this.connect.setText(TSLProxy.trans("Connect"));
		this.reset.setText(TSLProxy.trans("Reset Password"));
		this.delete.setText(TSLProxy.trans("Remove Account"));
		this.add.setText(TSLProxy.trans("Add Friends"));
		this.btDisconn.setText(TSLProxy.trans("Disconnect"));
		this.btEdit.setText(TSLProxy.trans("Edit Account"));
		this.btStatus.setText(TSLProxy.trans("Change My Status"));
		this.btMyProfile.setText(TSLProxy.trans("My Profile"));

		this.ckbHideWhenOffline.setText(TSLProxy
				.trans("Hide Account If Offline"));
		this.ckbHideWhenOffline.setTextColor(Color.BLACK);
		// The checkbox is the inverse of the stored flag: an account shown in its group starts
		// unchecked.
		if (account.IsShownInGroup()) {
			this.ckbHideWhenOffline.setChecked(false);
		} else {
			this.ckbHideWhenOffline.setChecked(true);
		}

		this.ckbHideOfflineContacts.setText(TSLProxy
				.trans("Hide Offline Contacts"));
		this.ckbHideOfflineContacts.setTextColor(Color.BLACK);
		// Inverted in the same way: if offline contacts are shown, "Hide Offline Contacts" starts
		// unchecked.
		if (account.IsShowOfflineContacts()) {
			this.ckbHideOfflineContacts.setChecked(false);
		} else {
			this.ckbHideOfflineContacts.setChecked(true);
		}

		this.connect.setId(CONNECT_ID);
		this.reset.setId(RESET_ID);
		this.delete.setId(DELETE_ID);
		this.add.setId(ADD_FRIEND_ID);
		this.btDisconn.setId(BT_DISCONN_ID);
		this.btEdit.setId(BT_EDIT_ID);
		this.btStatus.setId(CHANGE_STATUS_ID);
		this.btMyProfile.setId(BT_MY_PROFILE);
		this.ckbHideWhenOffline.setId(CKB_SIG);
		this.ckbHideOfflineContacts.setId(CKB_SOC);

		this.connect.setOnClickListener(this);
		this.reset.setOnClickListener(this);
		this.delete.setOnClickListener(this);
		this.add.setOnClickListener(this);
		this.btDisconn.setOnClickListener(this);
		this.btEdit.setOnClickListener(this);
		this.btStatus.setOnClickListener(this);
		this.btMyProfile.setOnClickListener(this);
		this.ckbHideWhenOffline.setOnCheckedChangeListener(this);
		this.ckbHideOfflineContacts.setOnCheckedChangeListener(this);

		// construct() must come before refresh(), because refresh() writes to status and progress,
		// which construct() creates. Reversing the order would dereference null fields.
		construct();

		refresh();

		// The observer is registered only after the first refresh has filled in the widgets.
		observ = new MyObserver();

		IMAccountAdapter.i().registerDataSetObserver(observ);
	}

	/**
	 * Adds all widgets once, in a fixed top-to-bottom order. Nothing is removed afterwards, and
	 * refresh() shows or hides them only through visibility.
	 */
	private final void construct() {
		IconTextView iconView = new IconTextView();
		byte type = this.act.getType();
		iconView.setIcon(IMIcon.getAccIcon(this.act.getCategory(), type,
				(byte) 1));
		iconView.setText(IMProtocol.i().getProtocolName(type));

		this.fContainer.addView(iconView);

		TableLayout table = new TableLayout(StaticReg.appCtx);
		table.setPadding(5, 0, 5, 0);
		this.fContainer.addView(table);

		TableRow row = new TableRow(StaticReg.appCtx);
		table.addView(row);

		TextView accountLabel = new TextView(StaticReg.appCtx);
		accountLabel.setTextColor(Color.BLACK);
		accountLabel.setText(TSLProxy.trans("Account:"));
		row.addView(accountLabel);

		TextView accountValue = new TextView(StaticReg.appCtx);
		accountValue.setTextColor(Color.BLACK);
		accountValue.setText(this.act.getName());
		accountValue.setPadding(10, 5, 10, 5);
		row.addView(accountValue);

		TableRow row1 = new TableRow(StaticReg.appCtx);
		table.addView(row1);

		TextView statusLabel = new TextView(StaticReg.appCtx);
		statusLabel.setTextColor(Color.BLACK);
		statusLabel.setText(TSLProxy.trans("Status:"));
		row1.addView(statusLabel);

		// Puts the status text and the spinner side by side in the second table cell, vertically
		// centred.
		LinearLayout container = new LinearLayout(StaticReg.appCtx);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		row1.addView(container);

		this.status = new TextView(StaticReg.appCtx);
		this.status.setTextColor(Color.BLACK);
		this.status.setPadding(10, 5, 10, 5);
		container.addView(this.status);

		// Small indeterminate spinner with the shared loading animation. refresh() makes it
		// visible only in the connecting state.
		this.progress = new ProgressBar(StaticReg.appCtx, null,
				android.R.attr.progressBarStyleSmall);
		this.progress.setIndeterminate(true);
		this.progress.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		container.addView(this.progress);

		this.fContainer.addView(this.ckbHideWhenOffline);
		this.fContainer.addView(this.ckbHideOfflineContacts);
		this.fContainer.addView(this.connect);
		this.fContainer.addView(this.btDisconn);
		this.fContainer.addView(this.btMyProfile);

		this.fContainer.addView(this.btStatus);

		this.fContainer.addView(this.btEdit);
		this.fContainer.addView(this.reset);
		this.fContainer.addView(this.add);
		this.fContainer.addView(this.delete);

		this.addView(this.fContainer);
	}

	/**
	 * Category 1 accounts get a reduced view: only the status text is set, and most controls are
	 * hidden. In that branch btStatus and btMyProfile keep whatever visibility they already have.
	 */
	public final void refresh() {
		if (this.act.getCategory() == 1) {
			if (this.act.getStatus() == 1) {
				this.status.setText(this.act
						.getPresenceText((byte) 1));
			} else {
				this.status.setText(TSLProxy.trans("Disconnected"));
			}
			this.add.setVisibility(View.GONE);
			this.connect.setVisibility(View.GONE);
			this.reset.setVisibility(View.GONE);
			this.progress.setVisibility(View.GONE);
			this.delete.setVisibility(View.GONE);
			this.btDisconn.setVisibility(View.GONE);
			this.btEdit.setVisibility(View.GONE);
			this.ckbHideWhenOffline.setVisibility(View.GONE);
			this.ckbHideOfflineContacts.setVisibility(View.GONE);
		}
		else {

			// Restores the checkboxes, which the category 1 branch may have hidden earlier. They
			// are only touched when not already visible.
			if (this.ckbHideWhenOffline.getVisibility() != View.VISIBLE) {
				this.ckbHideWhenOffline.setVisibility(View.VISIBLE);
			}
			if (this.ckbHideOfflineContacts.getVisibility() != View.VISIBLE) {
				this.ckbHideOfflineContacts.setVisibility(View.VISIBLE);
			}

			// btStatus is reset to hidden first, so the online case only needs to turn it on when
			// allowed, and every other status leaves it hidden.
			this.btStatus.setVisibility(View.GONE);

			int accountStatus = this.act.getStatus();

			// The profile button needs both conditions. For example, an online account that
			// disallows profile changes, or an offline one that allows them, both hide it.
			if (accountStatus == 1
					&& this.act.allowChangProfile()) {
				this.btMyProfile.setVisibility(View.VISIBLE);
			} else {
				this.btMyProfile.setVisibility(View.GONE);
			}
			// 1: online, 2: connecting, 3: login failed, others: disconnected
			switch (accountStatus) {
			case 1:
				this.status.setText(this.act
						.getPresenceText((byte) 1));

				if (this.act.allowAddFriend()) {
					this.add.setVisibility(View.VISIBLE);
				} else {
					this.add.setVisibility(View.GONE);
				}

				if (this.act.allowChangStatus()) {
					this.btStatus.setVisibility(View.VISIBLE);
				}

				this.connect.setVisibility(View.GONE);
				this.reset.setVisibility(View.GONE);
				this.progress.setVisibility(View.GONE);
				this.btDisconn.setVisibility(View.VISIBLE);
				break;
			case 2:
				this.status.setText(TSLProxy.trans("Connecting"));
				this.connect.setVisibility(View.GONE);
				this.reset.setVisibility(View.GONE);
				this.add.setVisibility(View.GONE);
				this.progress.setVisibility(View.VISIBLE);
				this.btDisconn.setVisibility(View.VISIBLE);
				break;
			case 3:
				// Shows the account's last login error when it is non-empty, and otherwise the
				// generic translated text.
				if (StringUtils.isEmpty(this.act.fLastLoginErr)) {
					this.status.setText(TSLProxy.trans("Login failed"));
				} else {
					this.status.setText(this.act.fLastLoginErr);
				}
				this.connect.setVisibility(View.VISIBLE);
				this.reset.setVisibility(View.GONE);
				this.add.setVisibility(View.GONE);
				this.progress.setVisibility(View.GONE);
				this.btDisconn.setVisibility(View.GONE);
				break;
			default:
				this.status.setText(TSLProxy.trans("Disconnected"));
				this.connect.setVisibility(View.VISIBLE);
				this.reset.setVisibility(View.GONE);
				this.add.setVisibility(View.GONE);
				this.progress.setVisibility(View.GONE);
				this.btDisconn.setVisibility(View.GONE);
				break;
			}

			// Edit visibility depends only on the account's permission, whatever the connection
			// status is.
			if (this.act.allowEditAccount()) {
				this.btEdit.setVisibility(View.VISIBLE);
			} else {
				this.btEdit.setVisibility(View.GONE);
			}
			// Visibility changes alter the height of the scroll content, so both the inner
			// container and this scroll view are asked to lay out again.
			fContainer.requestLayout();
			requestLayout();
		}
	}

	@Override
	public void clear() {
		// Unregistering comes first so that a later adapter notification cannot call refresh() on
		// a page whose views are being torn down.
		IMAccountAdapter.i().unregisterDataSetObserver(this.observ);
		this.removeAllViews();
		if (this.fContainer != null) {
			this.fContainer.removeAllViews();
		}

		// Each listener is detached so that the widgets no longer point back at this page. The
		// null checks let clear() run whatever the field state is.
		if (this.connect != null) {
			this.connect.setOnClickListener(null);
		}
		if (this.reset != null) {
			this.reset.setOnClickListener(null);
		}
		if (this.delete != null) {
			this.delete.setOnClickListener(null);
		}
		if (this.add != null) {
			this.add.setOnClickListener(null);
		}
		if (this.btDisconn != null) {
			this.btDisconn.setOnClickListener(null);
		}
		if (this.btEdit != null) {
			this.btEdit.setOnClickListener(null);
		}
		if (this.btStatus != null) {
			this.btStatus.setOnClickListener(null);
		}
		if (this.btMyProfile != null) {
			this.btMyProfile.setOnClickListener(null);
		}

		if (this.ckbHideWhenOffline != null) {
			this.ckbHideWhenOffline.setOnCheckedChangeListener(null);
		}
		if (this.ckbHideOfflineContacts != null) {
			this.ckbHideOfflineContacts.setOnCheckedChangeListener(null);
		}
	}

	/**
	 * Minimal IPage answers for this page: no menu items, no title, page flag 0, and menu actions
	 * are not handled.
	 */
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
		return null;
	}

	@Override
	public boolean performMenu(int id) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// The ids set in the constructor map each click to one action. Checkbox changes arrive
		// through onCheckedChanged instead.
		int id = v.getId();
		switch (id) {
		case CONNECT_ID:
			act.login();
			break;
		case DELETE_ID:
			// Deletion goes through a command URI keyed by the account UID, with no confirmation
			// step here.
			String uri = "moim:DeleteAccount?accountId=" + this.act.getUID();
			CMDWrapper.executeCmds((uri), null, 0);
			break;
		case ADD_FRIEND_ID:
			// Only the new task's id and a translated hint go into the Intent that opens
			// InputActivity under MainActivity.
			AddContactTask addTask = new AddContactTask(0,
					act);

			Intent intent = new Intent(MainActivity.i(), InputActivity.class);
			intent.putExtra("TASKID", addTask.getId());
			intent.putExtra("INPUT_HINT",
					TSLProxy.trans("Input the id of your friend"));
			MainActivity.i().startActivity(intent);
			break;
		case BT_DISCONN_ID:
			// After logging out, the adapter is told its data changed. That notification reaches
			// MyObserver, which refreshes this page into the disconnected layout.
			this.act.logout(1);
			IMAccountAdapter.i().PostDataChanged();
			break;
		case BT_EDIT_ID:
			// The name is URL-encoded because it is embedded as a query value; for example "a b@c"
			// becomes "a+b%40c". The byte type is appended as a decimal number.
			String u3 = "moapp:moim:EditAccount?accountId="
					+ URLEncoder.encode(this.act.getName()) + "&accountType="
					+ this.act.getType();
			CMDWrapper.executeCmds(u3, null, 4);
			break;
		case CHANGE_STATUS_ID:
			ChangeStatusTask statusTask = new ChangeStatusTask(this.act);
			// When the option flag is set, the dialog's third argument is 1 for a MoChatAccount
			// and 0 for other accounts. Without the flag it is always 0.
			if (OptionFlag.isHideMochatInvisible()) {
				StatusDialog.getDialog(
						statusTask.getId(),
						this.act.getPresence(),
						this.act instanceof MoChatAccount ? 1
								: 0).show();
			} else {
				StatusDialog.getDialog(statusTask.getId(),
						this.act.getPresence(), 0).show();
			}
			break;
		case BT_MY_PROFILE:
			// Same URI scheme as the edit button, with the same encoding, but for the MyProfile
			// command.
			String u4 = "moapp:moim:MyProfile?accountId="
					+ URLEncoder.encode(this.act.getName()) + "&accountType="
					+ this.act.getType();
			CMDWrapper.executeCmds(u4, null, 4);
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Delegates key handling unchanged to ScrollView.
		boolean flag = super.dispatchKeyEvent(event);

		return flag;
	}

	/**
	 * Ignores the flag, so getPageFlag keeps returning 0.
	 */
	@Override
	public void setPageFlag(int page_flag) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox stores the opposite of its checked state. For example, checking "Hide
		// Account If Offline" calls UpdateSIG with false, meaning the account is not shown in its
		// group.
		if (buttonView == this.ckbHideWhenOffline) {
			PrincipalGroupAdapter.UpdateSIG(act, !isChecked);

		} else if (buttonView == this.ckbHideOfflineContacts) {
			PrincipalGroupAdapter.UpdateSOC(act, !isChecked);

		}
	}

	@Override
	public void RequestInitFocus() {
		// Focus goes to the first visible button in the order connect, disconnect, edit, status.
		// If none of the four is visible, focus is not requested.
		if (this.connect.getVisibility() == View.VISIBLE) {
			connect.requestFocus(View.FOCUS_DOWN, null);
		} else if (this.btDisconn.getVisibility() == View.VISIBLE) {
			btDisconn.requestFocus(View.FOCUS_DOWN, null);
		} else if (this.btEdit.getVisibility() == View.VISIBLE) {
			btEdit.requestFocus(View.FOCUS_DOWN, null);
		} else if (this.btStatus.getVisibility() == View.VISIBLE) {
			btStatus.requestFocus(View.FOCUS_DOWN, null);
		}
	}

	/**
	 * No work is done when the page is attached.
	 */
	@Override
	public void OnAttached() {

	}
}
