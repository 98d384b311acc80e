/*
 * Builds a scrollable page of six tappable rows for adding or inviting friends, and routes each
 * tap to an input screen, the system SMS or email composer, or a command. Taps on the number and
 * PIN rows create an AddByXXTask whose id is handed to InputActivity. The task's perform() then
 * reads its text (str) and either passes it to a lazily created AddFriendByNumber worker or sends
 * a PIN request packet behind a progress dialog. The worker reports back through handleUITask,
 * which shows non-empty status text as a note. The page holds at most one pending task and one
 * worker, and clear() cancels or detaches both along with removing the views.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.FentarioApp;
import fentario.android.R;
import fentario.android.activity.InputActivity;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.CancelRequestTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.smartview.items.MoBlockView;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;
import fentario.android.view.RoundRelative;

public class AddContactsPage extends ScrollView implements IPage, 
	View.OnClickListener, IUiTaskHandler{
	/**
	 * View ids for the six rows. onClick and RequestInitFocus find rows by these ids, and
	 * AddByXXTask switches on the number and PIN ids, so each must stay distinct.
	 */
	private static final int ID_TELL_VIA_SMS = 0xff0303;
	private static final int ID_TELL_VIA_EMAIL = 0xff0304;
	private static final int ID_ADD_BY_NAME = 0xff0306;
	private static final int ID_ADD_BY_NUMBER = 0xff0301;
	private static final int ID_ADD_BY_PIN = 0xff0307;
	private static final int ID_ADD_RECOMMEND = 0xff0308;
	/**
	 * The one pending input task; it is cancelled, cleared and replaced each time the number or
	 * PIN row is tapped.
	 */
	private AddByXXTask fTask = null;
	/**
	 * Created on the first number submission and reused for later ones; AddByXXTask is a
	 * non-static inner class and writes this field directly.
	 */
	private AddFriendByNumber fWorker = null;
	
	public AddContactsPage(Context context) {
		super(context);
		int DEF_PADDING = UIC.GetDefGPHeaderPadding();
		boolean rtl = ConfigProxy.RTL();
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins and SetRoundStyle flags group the rows. A group's first row gets a top margin
		// and (true, false), its last row a bottom margin and (false, true), a middle row neither,
		// and a lone row both. PIN, number and search form one group, recommendations stand alone,
		// and SMS and email form another.
		lp.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, 0);
		RoundRelative btn = new RoundRelative(context);
		btn.setId(ID_ADD_BY_PIN);
		
		btn.SetTitle(TSLProxy.trans("Add by PIN"), rtl);
		String pin = PrincipalGroupAdapter.I().GetMine().getPin();
		// The second line shows the user's PIN only when one is known; otherwise it is explicitly
		// set to null.
		if (!Util.isEmpty(pin)) {
			btn.SetSecondLineText(
						String.format(TSLProxy.trans("Your PIN: %s"), pin), 
						rtl);
		}
		else btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.invite));
		btn.SetRightIcon(null);
		btn.SetRoundStyle(true, false);
		
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		// Each row gets a fresh LayoutParams, because calling setMargins on a shared object would
		// also change the rows already added.
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DEF_PADDING, 0, DEF_PADDING, 0);
		btn = new RoundRelative(context);
		btn.setId(ID_ADD_BY_NUMBER);
		btn.SetTitle(TSLProxy.trans("Add by Mobile Number"), rtl);
		btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.invite));
		btn.SetRightIcon(null);
		btn.SetRoundStyle(false, false);	
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DEF_PADDING, 0, DEF_PADDING, DEF_PADDING);
		btn = new RoundRelative(context);
		btn.setId(ID_ADD_BY_NAME);
		btn.SetTitle(TSLProxy.trans("Search for Friends"), 
				rtl);
		btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.invite));
		btn.SetRightIcon(MoBlockView.getRightArrow());
		btn.SetRoundStyle(false, true);	
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		btn = new RoundRelative(context);
		btn.setId(ID_ADD_RECOMMEND);
		btn.SetTitle(TSLProxy.trans("Friends You may Know"), rtl);
		btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.edit_search));
		btn.SetRightIcon(MoBlockView.getRightArrow());
		btn.SetRoundStyle(true, true);	
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, 0);
		btn = new RoundRelative(context);
		btn.setId(ID_TELL_VIA_SMS);
		btn.SetTitle(TSLProxy.trans("Tell a Friend via SMS"), rtl);
		btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.sms));
		btn.SetRightIcon(MoBlockView.getRightArrow());
		btn.SetRoundStyle(true, false);	
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DEF_PADDING, 0, DEF_PADDING, DEF_PADDING);
		btn = new RoundRelative(context);
		btn.setId(ID_TELL_VIA_EMAIL);
		btn.SetTitle(TSLProxy.trans("Tell a Friend via Email"), rtl);
		btn.SetSecondLineText(null, rtl);
		btn.SetLeftIcon(UIUtil.decode(R.drawable.email));
		btn.SetRightIcon(MoBlockView.getRightArrow());
		btn.SetRoundStyle(false, true);	
		btn.setOnClickListener(this);
		view.addView(btn, lp);
		
		setBackgroundColor(UIC.ColorScheme2.ACTION_LIST_BG);
		addView(view);
	}

	@Override
	public void onClick(View v) {
		String cnt = null;
		switch (v.getId()){
		case ID_ADD_BY_NUMBER:
			// Cancelling and clearing the earlier task means only the latest input screen's task
			// stays current; clear() also drops that task's page reference.
			if (fTask != null){
				fTask.cancel();
				fTask.clear();
			}
			fTask = new AddByXXTask(this, ID_ADD_BY_NUMBER);
			Intent inet = new Intent(MainActivity.i(), InputActivity.class);
			// The extras pass the task id plus input limits. The number field is capped at 15
			// characters and uses the phone keypad, while the PIN field is single-line.
			inet.putExtra("TASKID", fTask.getId());
			inet.putExtra("max-size", 15);
			inet.putExtra("TEXT_ON_EMPTY", 
					TSLProxy.trans("Friend's Mobile Number"));
			inet.putExtra("Editor_Type", InputType.TYPE_CLASS_PHONE);
			MainActivity.i().startActivity(inet);
			break;
		case ID_ADD_BY_PIN:
			if (fTask != null){
				fTask.cancel();
				fTask.clear();
			}
			fTask = new AddByXXTask(this, ID_ADD_BY_PIN);
			inet = new Intent(MainActivity.i(), InputActivity.class);
			inet.putExtra("TASKID", fTask.getId());
			inet.putExtra("TEXT_ON_EMPTY", TSLProxy.trans("Friend's PIN"));
			inet.putExtra("SINGLE_LINE", true);
			MainActivity.i().startActivity(inet);
			break;
		case ID_TELL_VIA_EMAIL:
			// Both invite rows fill the same template, replacing %ME% with the user's display name
			// and %PROD% with the app name. The text then goes to the system composer with no
			// recipient filled in.
			cnt = AddrBookFriendProxy.GetNoNameTemplate();
			cnt = cnt.replace("%ME%", 
							IMAccountAdapter.i().mine.getDisplay())
						.replace("%PROD%", 
							FentarioApp.appName);
			Util.SendEmailBySystem(null, "", cnt);
			break;
		case ID_TELL_VIA_SMS:
			cnt = AddrBookFriendProxy.GetNoNameTemplate();
			cnt = cnt.replace("%ME%", 
							IMAccountAdapter.i().mine.getDisplay())
						.replace("%PROD%", 
							FentarioApp.appName);
			Util.SendSMSBySystem("", cnt);
			break;
		case ID_ADD_RECOMMEND:
			// Recommendations and friend search run as commands, with the numeric arguments passed
			// through unchanged.
			CMDWrapper.executeCmds(
					0, 
					"req:Recommendations", null, 16388);
			break;
		case ID_ADD_BY_NAME:
			CMDWrapper.executeCmds(
					0, 
					"mochat:SearchForFriends", null, 2);
			break;
		}
	}
	
	@Override
	public void clear() {
		// Views are removed first. The worker is then detached from this page as its result
		// handler and dropped, and the pending task is cancelled and cleared.
		this.removeAllViews();
		if (fWorker != null){
			fWorker.Clear();
			fWorker = null;
		}
		if (fTask != null){
			fTask.cancel();
			fTask.clear();
		}
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// The page has no menu and no flags; it reacts only to row taps.
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("Add Friends");
	}

	@Override
	public boolean performMenu(int becauseOfMenu) {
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
	public void handleUITask(int msg, Object arg) {
		// Only the status-text message is acted on, so the worker's progress-bar and enabled
		// messages are ignored. An empty string, posted when the SMS invite dialog appears, shows
		// nothing.
		switch (msg){
		case AddFriendByNumber.MSG_SET_STATUS_TXT:
			String str = (String)arg;
			if (!StringUtils.isEmpty(str))
					CMDWrapper.showNote((String)arg);
			break;
		}
	}

	@Override
	public void OnAttached() {
	}

	@Override
	public void RequestInitFocus() {
		// Focus goes to the number row, falling back to the PIN row when the number row isn't
		// found.
		View v = findViewById(ID_ADD_BY_NUMBER);
		if (v == null) v = findViewById(ID_ADD_BY_PIN);
		if (v != null) v.requestFocus(View.FOCUS_DOWN, null);
	}

	/**
	 * Handles the text entered for adding a friend by mobile number or by PIN.
	 */
	class AddByXXTask extends BaseTask{
		/**
		 * Records which row created the task, which selects the branch in perform().
		 */
		private int fID = 0;
		/**
		 * The page the worker reports to. Because clear() nulls it, a worker first created after
		 * clear() gets a null handler.
		 */
		private AddContactsPage fPage = null;
		public AddByXXTask(AddContactsPage page, int id) {
			super(0);
			fPage = page;
			fID = id;
		}
		
		@Override
		public void clear(){
			fPage = null;
			// The page reference is dropped before the base class clears its own state.
			super.clear();
		}
		
		@Override
		public void perform() {
			// Blank or whitespace-only input is ignored; any other input is used untrimmed.
			if (str == null || str.trim().length() == 0) return;
			switch (fID){
			case AddContactsPage.ID_ADD_BY_NUMBER:
				// The worker is shared across submissions and reports to fPage.
				if (fWorker == null) fWorker = new AddFriendByNumber(fPage);
				fWorker.Request(str);
				break;
			case AddContactsPage.ID_ADD_BY_PIN:
				// For a PIN, a cancellable indeterminate progress dialog is shown with its cancel
				// tied to a fresh CancelRequestTask. An add-by-PIN packet carrying the next
				// message id and the entered text is then sent.
				ProgressWrapper infor = new ProgressWrapper();
				infor.cancelTaskId = (new CancelRequestTask()).getId();
				infor.cancel = true;
				infor.title = TSLProxy.trans("Sending request...");
				infor.intermediate = true;
				infor.initProgress = 80;
				CMDWrapper.showProgress(infor, 1);
				MonetPacket pkt = PrivateChatPayload.genAddPin(
						(int)MessageId.getNextLId(), str);
				NetworkProxy.i().sendPacket(pkt);
				break;
			}
		}
	}
}
