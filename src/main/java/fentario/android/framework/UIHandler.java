/*
 * Runs UI-side work as a singleton Handler: other code posts messages through its helper methods
 * or directly, and handleMessage dispatches on msg.what to show toasts and dialogs, switch and
 * refresh pages, run queued tasks, drive startup and quit the app. Several helpers remove pending
 * messages of the same type before sending, so only the newest one waits in the queue. Startup is
 * gated by gStartPageFlag: StartPage reports from two sources are OR'ed in, and the start page is
 * launched once, after both have arrived. Each message is timed, and any Throwable is logged
 * instead of leaving the handler.
 */
package fentario.android.framework;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import fentario.android.IM.ChatSession;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AImageMessage;
import fentario.android.IM.ui.AccountMgrPage;
import fentario.android.IM.ui.BroadCastPage;
import fentario.android.IM.ui.ChatPage;
import fentario.android.IM.ui.ChooseTypeDialog;
import fentario.android.IM.ui.PrincipalPage;
import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.asyntask.ThreadTask;
import fentario.android.command.BGHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.ConfirmDialog;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.MoProgress;
import fentario.android.local.dialog.NoteDialog;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.log.MoLog;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.TSLProxy;

public class UIHandler extends Handler{
	private static final String LOG_TAG = "[UI Handler]";	
	/**
	 * Created lazily by i() and shared by every caller.
	 */
	private static UIHandler ins = null;
		
	/**
	 * Bit flags OR'ed into gStartPageFlag: one per startup reporter plus a marker that the start
	 * page was already launched.
	 */
	public static final byte REPORT_BY_STARTUPHREAD = 1; 	//StartPage is reported by the start-up thread.
	public static final byte REPORT_BY_MAINACTIVITY = 2; 	//StartPage is reported by MainActivity.
	public static final byte STARTED_PAGE = 4;						//Start page has been started.
	
	/**
	 * Bits are only ever OR'ed in and never cleared, so the start page can launch at most once per
	 * process.
	 */
	private static byte gStartPageFlag = 0;

	/**
	 * Handler's no-argument constructor binds to the Looper of the calling thread, so the thread
	 * that first calls i() decides where handleMessage runs.
	 */
	private UIHandler(){}
	
	/**
	 * Synchronized so two concurrent first calls cannot create two instances.
	 */
	public static synchronized UIHandler i(){
		if (ins == null){
			ins = new UIHandler();
		}
		return ins;
	}

	//Called from UI Thread.
	@Override
	public void handleMessage(Message msg){
		// Start time for the heavy-call log in finally, also used by the debug timing in RUN_TASK.
		long tsStart = System.currentTimeMillis();
		try {
			switch (msg.what) {
				case MessageType.SHOW_LONG_INFOR:{
					// obj is cast to String; any other type throws ClassCastException, which the
					// catch below logs.
					String txt = (String) msg.obj;
					if (txt != null){
						Toast.makeText(StaticReg.appCtx, txt, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case MessageType.SHOW_INFOR:{
					String txt = (String) msg.obj;
					if (txt != null){
						Toast.makeText(StaticReg.appCtx, txt, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case MessageType.SWITCH_VIEW:{
					// The whole message is passed on; sendSwitchView puts the view in obj, the
					// mode in arg1 and the page id in arg2.
					MoViewRoot.i().switchView(msg);					
					break;
				}
				case MessageType.SHOW_PROGRESS:{
					ProgressWrapper infor = (ProgressWrapper) msg.obj;
					if (infor != null){
						MoProgress.newPage(infor).show();						
					}
					break;
				}
				case MessageType.SHOW_CONFIRM_DIALOG:{
					ConfirmWrapper infor = (ConfirmWrapper) msg.obj;
					if (infor != null){
						// The dialog is built from the wrapper before the activity is asked to
						// show it.
						ConfirmDialog.newDialog(infor);
						MainActivity.i().showConfirm();
					}
					break;					
				}
				case MessageType.SHOW_INNER_LOADING:{
					if (MainActivity.i() != null){
						MainActivity.i().showInnerLoading();
					}
					break;						
				}
				case MessageType.STOP_INNER_LOADING:{
					if (MainActivity.i() != null){
						MainActivity.i().stopInnerLoading();
					}
					break;						
				}
				case MessageType.UPDATE_IM_ACCOUNT:
				case MessageType.UPDATE_IM_CONTACT: {
					// Only a null or String obj goes on to the relayout; any other type skips it.
					if (msg.obj != null && !(msg.obj instanceof String))
					{
						break;
					}
					String sId = (String) msg.obj;
					if (msg.obj != null && sId == null)
					{
						break;
					}
					MoViewRoot.i().getCurrentView();
					// Requests a new layout pass of the view root so the contact or account list
					// is redrawn.
					MoViewRoot.i().requestLayout();
					break;						
				}
				case MessageType.UPDATE_CHAT:{
					IPage page = MoViewRoot.i().getCurPage();
					// Nothing happens unless the current page is a chat page; arg1 is passed on as
					// the refresh option.
					if (page instanceof ChatPage){
						ChatPage chatPage = (ChatPage) page;
						int refreshOption = msg.arg1;
						chatPage.refresh(refreshOption);
						chatPage.requestLayout();
					}
					break;
				}
				case MessageType.PREPARE_MENU:{
					MainActivity ma = MainActivity.i();
					if(ma != null){
						ma.prepareMenu();
					}
					break;
				}
				case MessageType.EMAIL_ACCOUNT:
					if(PageFlags.EMAIL_ACCOUNT_PAGE != (MoViewRoot.i().getPageFlag() & PageFlags.PAGE_TYPE_MASK)) {
						break;
					}
					break;
				case MessageType.PREPARE_TITLE: {
					if (MainActivity.isAlive()){
						MainActivity.i().prepareTitle();
					}
					break;
				}
				case MessageType.RUN_TASK:{
					UITask tk = (UITask) msg.obj;
					if (OptionFlag.IsDebugEnabled())
					{
						// Handler and Msg are read before perform because perform clears the task,
						// setting Handler to null and Msg to -1.
						int taskMsg = tk.Msg;
						IUiTaskHandler handler = tk.Handler;
						
						tk.perform();
						
						long tsEnd = System.currentTimeMillis();
						if ((tsEnd - tsStart) > 1500)
						{
							MoLog.i("[UI Handler]", "UITask:" + taskMsg + handler);
						}
					}
					else
					{
						tk.perform();
					}
					// Drops the task reference so the recycled Message does not keep it alive.
					msg.obj = null;
					break;
				}
				case MessageType.SHOW_CONTACT_PAGE:{
					// Only arg2 == 1 is handled; any other value leaves the view unchanged.
					if(msg.arg2 == 1){//SHOW_CHAT_LIST
						PrincipalGroupAdapter.I().ExpandChatSessions();
						// If the home tab container exists, history is closed and the contacts tab
						// selected; otherwise the current PrincipalPage is reused or a new one is
						// made.
						MoTabView tabs = MoTabView.getTabPage("mohomepage:ShowHomeTabs");
						if (tabs != null){
							//clean history cache
							HistoryProxy.i().CloseAll();
							tabs.setCurrentTab("moim:ShowAllContacts");
							// arg1 carries the caller's switch mode; the extra bits are OR'ed onto
							// it.
							CMDWrapper.switchView(tabs, msg.arg1 | 0x200 | 2 | 0x800);
						}
						else{
							PrincipalPage page = PrincipalPage.GetCurrent();
							if (page == null){
								page = new PrincipalPage(MainActivity.i());
							}						
							CMDWrapper.switchView(page, msg.arg1 | 0x800);
						}
					}
					break;
				}
				case MessageType.SHOW_MANAGE_ACCOUNT: {
					AccountMgrPage aap = new AccountMgrPage(msg.arg2);
					CMDWrapper.switchView(aap, msg.arg1 | 0x800);
					// Bit 2 of arg2 queues a follow-up message, so the type dialog is shown only
					// after this page switch has been handled.
					if(2 == (msg.arg2 & 2)) {	//isNewAccount
						sendEmptyMessage(MessageType.SHOW_CHOOSE_TYPE_DIALOG);	//show choose type dialog
					}
					break;
				}
				case MessageType.SHOW_CHOOSE_TYPE_DIALOG: {
					ChooseTypeDialog.getDialog().show();
					break;
				}
				case MessageType.SHOW_BROADCAST: {
					BroadCastPage pg = new BroadCastPage(MainActivity.i());
					// The initial text is optional and is set only when obj is a String.
					if (msg.obj instanceof String){
						pg.setInit((String) msg.obj);
					}
					CMDWrapper.switchView(pg, msg.arg1 | 0x800);
					break;
				}
				case MessageType.SHOW_CHOOSE_IMAGE_SRC_DIALOG: {
					MainActivity.i().showDialog(-16777212);
					break;
				}
				case MessageType.SET_DECODED_MSG_IMG: {
					// obj must be a SetDecodedImgArg; the decoded bitmap is handed to its chat
					// message on this thread.
					AImageMessage.SetDecodedImgArg a = (AImageMessage.SetDecodedImgArg) msg.obj;
					a.chatMsg.UpdateImage(a.bmp);
					break;
				}
				case MessageType.REMOVE_DIALOG: {
					MainActivity.i().removeDialog(msg.arg1);
					break;
				}
				case MessageType.CLEAR_IT: {
					// instanceof is already false for null, so a null obj is ignored.
					if(msg.obj != null && msg.obj instanceof IClearable) {
						((IClearable)msg.obj).Clear();
					}
					break;
				}
				case MessageType.PAGE_REDRAW: {
					// The redraw depends on the view type: SmartView and MoTabView relayout their
					// own content, and any other view is re-laid out and invalidated; an IPage
					// view also refreshes the activity title.
					View cv = MoViewRoot.i().getCurrentView();
					if (cv instanceof SmartView){
						((SmartView)cv).Relayout();
					}
					else if (cv instanceof MoTabView){
						((MoTabView)cv).RelayoutSmartView();
					}
					else if (cv != null){
						cv.requestLayout();
						cv.invalidate();
					}
					if (cv instanceof IPage){
						MainActivity ma = MainActivity.i();
						if (ma != null){
							ma.setTitle(((IPage)cv).getTitle());
						}
					}
					break;
				}
				case MessageType.SHOW_ALERT: {
					String txt = (String) msg.obj;
					if (txt != null){
						NoteDialog.getDialog(-1, null, txt, (byte) 0).show();	
					}
					break;
				}
				case MessageType.DISMISS_ALERT: {
					NoteDialog.dismiss();
					break;
				}
				case MessageType.NETWORK_ERR: {
					// Tagged TYPE_NETWORK_ERR so NETWORK_ERR_RESUME can tell this note apart from
					// other alerts.
					NoteDialog.getDialog(-1, null, TSLProxy.trans("Sorry. There was a problem accessing the network. Please make sure your phone is connected to the Internet."), NoteDialog.TYPE_NETWORK_ERR).show();
					break;
				}
				case MessageType.NETWORK_ERR_RESUME: {
					// Only a note of the network-error type is dismissed, so other alerts stay up
					// when the network comes back.
					if (NoteDialog.IsNetworkErr()){
						NoteDialog.dismiss();
					}
					break;
				}
				case MessageType.PERFORM_TASK:{
					if (msg.obj instanceof ThreadTask){
						ThreadTask tk = (ThreadTask) msg.obj;
						tk.perform();
					}
					break;
				}				
				case MessageType.FORCE_DROP_LINE:{
					// Any non-zero arg1 is passed as true.
					TCPHandler.ForceDropline(msg.arg1 != 0);
					break;
				}
				case MessageType.REMOVE_CHAT:{
					ChatSession chat = (ChatSession) msg.obj;
					// Content is removed first; if the chat is open on screen the page moves to
					// another chat, otherwise the session leaves the list and is ended.
					chat.removeContent(true);
					IPage curPage = MoViewRoot.i().getCurPage();
					if (curPage instanceof ChatPage && ((ChatPage)curPage).curSes == chat){
						((ChatPage)curPage).switchChat(2);
					}
					else{
						PrincipalGroupAdapter.I().rmSession(chat.getSId(), true);
						chat.end();
					}
					break;
				}				
				case MessageType.SET_OVERLAY: {
					// An obj that is not an IOverlay is treated as null, which clears the overlay.
					IOverlay out = null;
					if (msg.obj != null && msg.obj instanceof IOverlay){
						out = (IOverlay) msg.obj;
					}
					//only switch when the overlay differs from the current one
					if (out == null || MoViewRoot.GetOverlayID() != out.GetID()){
						MoViewRoot.setOverlayU(out);
					}
					break;
				}
				case MessageType.QUIT_APP: {
					// Network and the two background loopers are stopped before the process exits;
					// System.exit does not return, so the break is not reached.
					TCPHandler.Quit();
					IMHandler.i().getLooper().quit();
					BGHandler.i().getLooper().quit();
					MoLog.i(LOG_TAG, "QUIT!");
					System.exit(0);
					break;
				}
				case MessageType.REPORT_READY: {
					// obj must be a Byte holding one of the REPORT_BY flags.
					byte who = (Byte) msg.obj;
					// Example: the startup thread reports 1 and later the activity reports 2,
					// giving 3; bit 4 is unset, so it becomes 7 and the page starts, and any later
					// report finds bit 4 and does nothing.
					gStartPageFlag |= who;
					if((gStartPageFlag & REPORT_BY_STARTUPHREAD) == REPORT_BY_STARTUPHREAD) {
						if ((gStartPageFlag & REPORT_BY_MAINACTIVITY) == REPORT_BY_MAINACTIVITY) {
							if ((gStartPageFlag & STARTED_PAGE) != STARTED_PAGE){
								gStartPageFlag |= STARTED_PAGE;
								// Without auto-login, profile bit 0x10 picks the agent start over
								// the welcome page; the return still runs the finally block.
								if (!ConfigProxy.autoLogin){
									if (0x10 == (ConfigProxy.ProfileFlags & 0x10)){
										CMDWrapper.startMoAgentHttp();								
									}
									else{
										CMDWrapper.showWelcome(5);
									}
									return;
								}
								// With auto-login, the homepage fetch is marked as coming from
								// startup, and login is sent only when the TCP link is not already
								// working.
								NetworkProxy.SetIsFromStartUp(true);
								CMDWrapper.fetchHomepage(1);
								if (!TCPHandler.isWorking()){
									CMDWrapper.login(32769);
								}
							}
						}
					}
					break;
				}
			}
		} catch (Throwable e) {
			// Catching Throwable keeps errors as well as exceptions from escaping the handler.
			MoLog.e("[UI Handler]", "Error in UI handler loop", e);
		}
		finally{
			long tsEnd = System.currentTimeMillis();
			// A message that took more than 1500 ms is logged with its type and duration.
			if ((tsEnd - tsStart) > 1500)
			{
				MoLog.i(LOG_TAG, "HEAVY CALL: " + msg.what + ", " + (tsEnd - tsStart));
			}
		}
	}
	
	public void sendSwitchView(View view, int mode, int pgId) {
		Message msg = obtainMessage(MessageType.SWITCH_VIEW);
		msg.obj = view;
		msg.arg1 = mode;
		msg.arg2 = pgId;
		sendMessage(msg);		
	}
	
	public void showProgress(ProgressWrapper infor, int mode){
		Message msg = obtainMessage(MessageType.SHOW_PROGRESS);
		msg.obj = infor;
		msg.arg1 = mode;
		sendMessage(msg);
	}

	public void showConfirm(ConfirmWrapper infor, int mode){
		// Removing pending confirms first means only the newest confirm dialog is shown if several
		// are posted before the queue runs.
		removeMessages(MessageType.SHOW_CONFIRM_DIALOG);
		Message msg = obtainMessage(MessageType.SHOW_CONFIRM_DIALOG);
		msg.obj = infor;
		msg.arg1 = mode;
		sendMessage(msg);
	}
	
	public void showInnerLoading(int mode){
		removeMessages(MessageType.SHOW_INNER_LOADING);
		Message msg = obtainMessage(MessageType.SHOW_INNER_LOADING);
		msg.arg1 = mode;
		sendMessage(msg);
	}

	public void stopInnerLoading(int mode){
		removeMessages(MessageType.STOP_INNER_LOADING);
		Message msg = obtainMessage(MessageType.STOP_INNER_LOADING);
		msg.arg1 = mode;
		sendMessage(msg);
	}
	
	/**
	 * A pending update is removed even when not on the contact page; a new one is posted only
	 * while that page is shown.
	 */
	public void updateIMContact(int mode){
		removeMessages(MessageType.UPDATE_IM_CONTACT);
		if (MoViewRoot.i().isIMContactPage()){
			Message msg = obtainMessage(MessageType.UPDATE_IM_CONTACT);
			msg.arg1 = mode;
			sendMessage(msg);
		}
	}
	
	public void updateIMAccount(int mode){
		removeMessages(MessageType.UPDATE_IM_ACCOUNT);
		if (MoViewRoot.i().isIMAccoutPage()){
			Message msg = obtainMessage(MessageType.UPDATE_IM_ACCOUNT);
			msg.arg1 = mode;
			sendMessage(msg);
		}
	}

	/**
	 * Unlike the contact and account updates, pending chat updates are not removed, so several can
	 * queue up.
	 */
	public void updateChat(int mode){
		if (MoViewRoot.i().isChatPage()){
			Message msg = obtainMessage(MessageType.UPDATE_CHAT);
			msg.arg1 = mode;
			sendMessage(msg);
		}
	}
	
	public void PostClear(IClearable it){
		Message msg = obtainMessage(MessageType.CLEAR_IT, it);
		sendMessage(msg);
	}
	
	public void SetOverlay(IOverlay o){
		Message msg = obtainMessage(MessageType.SET_OVERLAY, o);
		sendMessage(msg);
	}
	public static void StartPage(byte who){
		// A quick check on the caller's thread; the handler checks STARTED_PAGE again, because
		// several reports may be queued before the bit is set.
		if ((gStartPageFlag&STARTED_PAGE) != STARTED_PAGE){
			UIHandler instance = i();
			Message msg = instance.obtainMessage(MessageType.REPORT_READY,
					Byte.valueOf(who));
			instance.sendMessage(msg);
		}
	}
	public void QuitApp(){
		i().sendEmptyMessage(MessageType.QUIT_APP);
	}
}
