package fentario.android.command;

import android.os.Message;
import android.view.View;

import fentario.android.IM.ChatSession;
import fentario.android.MainActivity;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.im.IMPhraseTask;
import fentario.android.cache.ImageRequest;
import fentario.android.debug.NetworkMonitor;
import fentario.android.framework.IMHandler;
import fentario.android.framework.MessageType;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.UIHandler;
import fentario.android.framework.UITask;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.EmoticonDialog;
import fentario.android.local.dialog.PhraseDialog;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.payload.SystemPayload;
import fentario.android.smartview.tab.MoTabItem;

/**
 * Static entry points that only queue work: each method posts a command string or Message to
 * BGHandler, UIHandler or IMHandler, or sends a packet to NetworkProxy, and returns without
 * waiting for it to run.
 */
public class CMDWrapper {

	//--common--//
	public static void showLogin(int mode){
		BGHandler.i().sendCmds("mohomepage:ShowLogin", null, mode);
	}
	
	public static void showWelcome(int mode){
		BGHandler.i().sendCmds("local:ShowWelcome", null, mode);
	}
	/**
	 * local:StartMoAgentHTTP
	 */
	public static void startMoAgentHttp(){
		BGHandler.i().sendCmds("local:StartMoAgentHTTP", null, 0);
	}
	public static void showBuildinPrompt(){
		BGHandler.i().sendCmds("local:ShowBuildinPrompt", null, 0);
	}
	
	public static void logout(int mode){
		BGHandler.i().sendCmds("local:Logout", null, mode);
	}
	public static void quit(int mode){
		BGHandler.i().sendCmds("local:Quit", null, mode);
	}
	public static void login(int mode){
		BGHandler.i().sendCmds("local:Login", null, mode);
	}
	public static void fetchHomepage(int mode){
		BGHandler.i().sendCmds("mohomepage:ShowHomeTabs", null, mode);
	}
	public static void goHomepage(int mode) {
		BGHandler.i().sendCmds("mohomepage:GoHome?refresh=0", null, mode);
	}
	/**
	 * fetch default servers to proxy
	 */
	public static final void fetchServers(){
		NetworkProxy.i().sendPacket(SystemPayload.genGetServers());
	}

	//--Image fetch---//
	/**
	 * fetch images in parallelism
	 * 
	 * @param req
	 * @param mode
	 */
	public static void fetchImgs(ImageRequest req, int mode) {
	    BGHandler.i().fetchImgs(req, mode);
	}
	/**
	 * fetch images one by one
	 * 
	 * @param req
	 * @param mode
	 */
	public static void fetchImgs1by1(ImageRequest req, int mode) {
	    BGHandler.i().fetchImgs1by1(req, mode);
	}
	/**
	 * //just redraw the UI
	 */
	public static void redraw() {
		UIHandler.i().sendEmptyMessage(MessageType.PAGE_REDRAW);
	}
	/**
	 * show a note in notification bar
	 * 
	 * @param txt
	 */
	public static void showNote(String txt) {
		Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_INFOR);
		msg.obj = txt;
		UIHandler.i().sendMessage(msg);
	}
	
	
	/**
	 * show a long note in notification bar
	 * 
	 * @param txt
	 */
	public static void showLongNote(String txt) {
		Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_LONG_INFOR);
		msg.obj = txt;
		UIHandler.i().sendMessage(msg);
	}
	
	
	/**
	 * execute server callback.
	 * 
	 * @param PageId
	 * @param callBack
	 * @param charset
	 */
	public static void executeCmds(int PageId, String callBack, String charset, int mode) {
		BGHandler.i().sendCmds(PageId, callBack, charset, mode);
	}
	
	public static void executeCmds(String callBack, String charset, int mode) {
		BGHandler.i().sendCmds(callBack, charset, mode);
	}
	
	
	/**
	 * switch tab's view
	 */
	public static void switchView(View newView, int tabid, long thirdPartyId) {
		// Only the low 32 bits of thirdPartyId reach the handler.
		UIHandler.i().sendSwitchView(newView, tabid, (int) thirdPartyId);
	}

	/**
	 * switch tab's view
	 */
	public static void switchView(View newView, int tabid) {
		// The page request pending now is dropped now: one made before the UI runs the switch counts.
		HistoryProxy.i().invalidMsgId();
		// -1 is passed when there is no third-party id.
		UIHandler.i().sendSwitchView(newView, tabid, -1);
	}

	/**
	 * just go back.
	 * 
	 * @param mode
	 */
	public static void historyBack(int mode) {
		// History navigation goes through the same command path as the "scheme:Action" strings.
		BGHandler.i().sendCmds(".back()", null, mode);
	}
	
	/**
	 * close via history
	 * @param mode
	 */
	public static void historyClose(int mode) {
		BGHandler.i().sendCmds(".close()", null, mode);
	}
	
	/**
	 * send progress-dialog message.
	 *
	 * @param infor
	 * @param mode
	 */
	public static void showProgress(ProgressWrapper infor, int mode){
		UIHandler.i().showProgress(infor, mode);
	}
	/**
	 * send confirm dialog message
	 * 
	 * @param infor
	 * @param mode
	 */
	public static void showConfirmDialog(ConfirmWrapper infor, int mode) {
		UIHandler.i().showConfirm(infor, mode);
	}
	/**
	 * inner progressBar
	 * @param mode
	 */
	public static void showInnerLoading(int mode) {
		UIHandler.i().showInnerLoading(mode);
	}
	/**
	 * inner progressBar
	 * @param mode
	 */
	public static void stopInnerLoading(int mode) {
		UIHandler.i().stopInnerLoading(mode);
	}

	/**
	 * update contact page
	 */
	public static final void updateIMContactPage(String errMsg, int delay) {
		// Any queued contact-page update is dropped first, even when the contact page is not
		// showing, so an earlier update cannot run later.
		UIHandler.i().removeMessages(MessageType.UPDATE_IM_CONTACT);
		//To avoid update IMContactPage which is not page.
		if (MoViewRoot.i().isIMContactPage()) {
			UIHandler.i().removeMessages(MessageType.UPDATE_IM_CONTACT);
			Message msg = UIHandler.i().obtainMessage(MessageType.UPDATE_IM_CONTACT);
			msg.obj = errMsg;
			// sendToTarget posts at once; the delay only travels in arg1, so honouring it is up to
			// the handler.
			msg.arg1 = delay;
			msg.sendToTarget();
		}
	}
	
	public static final void updateIMAccountPage(int mode) {
		UIHandler.i().updateIMAccount(mode);
	}
	
	public static final void updateChat(int mode){
		UIHandler.i().updateChat(mode);
	}
	
	public static final void removeChat(ChatSession chat) {
		// A null chat is ignored rather than posted.
		if (chat == null) {
			return;
		}
		Message msg = UIHandler.i().obtainMessage(MessageType.REMOVE_CHAT);
		msg.obj = chat;
		msg.sendToTarget();
	}
	
	/**
	 * notify user to claim picture source.
	 * @param tk
	 */
	public static final void showImgSrcChooser(BaseTask tk) {
		Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_CHOOSE_IMAGE_SRC_DIALOG);
		msg.obj = null;
		msg.sendToTarget();
	}
	
	
	/**
	 * notify user to choose phrase.
	 * @param tk
	 */
	public static final void showPhraseDialog(IMPhraseTask tk) {
		if (tk == null) {
			return;
		}
		// The task id is stored before showDialog, so it is already set when the dialog is shown.
		PhraseDialog.setTaskId(tk.getId());
		MainActivity.i().showDialog(-16777211);
	}
	
	
	/**
	 * notify user to choose smiley.
	 * @param tk
	 */
	public static final void showSmileyDialog(IMPhraseTask tk) {
		// A null task shows no dialog.
		if (tk == null) {
			return;
		}
		EmoticonDialog.setTaskId(tk.getId());
		MainActivity.i().showDialog(-16777210);
	}
	
	public static final void updateEmailList(int delay){
		Message msg = UIHandler.i().obtainMessage(MessageType.EMAIL_EMAIL);
		msg.arg1 = delay;
		msg.sendToTarget();
	}
	
	public static final void updateEmailAccount(int delay){
		Message msg = UIHandler.i().obtainMessage(MessageType.EMAIL_ACCOUNT);
		msg.arg1 = delay;
		msg.sendToTarget();
	}
	
	public static final void prepareMenu(int delay){
		Message msg = UIHandler.i().obtainMessage(MessageType.PREPARE_MENU);
		msg.arg1 = delay;
		msg.sendToTarget();
	}
	
	
	public static final void prepareTitle(int delay){
		Message msg = UIHandler.i().obtainMessage(MessageType.PREPARE_TITLE);
		msg.arg1 = delay;
		msg.sendToTarget();
	}
	
	public static final void removeDialog(int drawType){
		// drawType travels in arg1; arg2 is always 0.
		UIHandler.i().obtainMessage(MessageType.REMOVE_DIALOG, drawType, 0).sendToTarget();
	}
	
	public static final void requestFrame(String url, int urlId, int flag, byte[] postParams) {
		// bit 0x10 of flag marks a form submission
		boolean submitForm = 16 == (16 & flag);
		MonetPacket mp = BrowserPacket.genOpenUrlPacket(Integer.toString(urlId), url, submitForm, postParams, false);
		// urlId is registered before the packet is sent; the packet carries the same id as a
		// decimal string, e.g. 42 becomes "42".
		NetworkMonitor.reg(urlId, url);
		NetworkProxy.i().sendPacket(mp);
	}
	
	public static final void sendRawRequest(String rawReq, int urlId) {
	}
	
	
	/**
	 * run a task in thread.
	 * @param tk
	 * @param delay
	 */
	public static final void runBackgroundTask(BaseTask tk, int delay){
		// This posts to IMHandler, not UIHandler; message codes are per handler, so RUN_TASK here and RUN_TASK
		// in runInUIThread go to different queues.
		Message msg = IMHandler.i().obtainMessage(MessageType.RUN_TASK);
		msg.arg1 = delay;
		msg.obj = tk;
		msg.sendToTarget();
	}
	
	public static final void runInUIThread(UITask tk, int delay){
		Message msg = UIHandler.i().obtainMessage(MessageType.RUN_TASK);
		msg.obj = tk;
		msg.arg1 = delay;
		msg.sendToTarget();
	}



	/**
	 * update Account information
	 */
	public static final void noteAccount() {
		// Removing before posting leaves at most one of these messages queued, so a burst of calls
		// collapses into one update.
		UIHandler.i().removeMessages(MessageType.UPDATE_IM_ACCOUNTS);
		UIHandler.i().obtainMessage(MessageType.UPDATE_IM_ACCOUNTS).sendToTarget();
	}
	
	/**
	 * notice system about latest information about login.
	 */
	public static final void notePrincipal() {
		// Same coalescing as noteAccount: repeated calls leave a single queued message.
		UIHandler.i().removeMessages(MessageType.UPDATE_IM_PRINCIPAL);
		UIHandler.i().obtainMessage(MessageType.UPDATE_IM_PRINCIPAL).sendToTarget();
	}
	
	
	public static final void noteFeed() {
	}
	
	public static final void startFeedsAdapter() {
		BGHandler.i().startFeedsAdapter();
	}
	
	
	public static final void showAlert(String txt){
		// The text goes in obj via the two-argument obtainMessage.
		Message signal = UIHandler.i().obtainMessage(MessageType.SHOW_ALERT, txt);
		signal.sendToTarget();
	}
	
	
	public static final void dismissAlert(int delay){
		UIHandler.i().obtainMessage(MessageType.DISMISS_ALERT).sendToTarget();
	}
	
	public static final void ToggleSaveDirtyChatHistory(){
		Message signal = IMHandler.i().obtainMessage(MessageType.SAVE_CHAT_HIS);
		signal.arg1 = 1;
		signal.sendToTarget();
	}
	
	
	public static final void SaveIMDataIntoCache(boolean tellPeers, boolean tellGlobal, boolean delay){
		// tellPeers travels boxed in obj, while tellGlobal and delay are encoded as 1 or 0 in arg1
		// and arg2.
		Message signal = BGHandler.i().obtainMessage(MessageType.SAVE_IM_DATA, tellPeers);
		signal.arg1 = tellGlobal ? 1 : 0;
		signal.arg2 = delay ? 1 : 0;
		signal.sendToTarget();
	}
	
	public static final void InitSVPabPage(MoTabItem tab){
		// The tab travels in obj; arg1 and arg2 are unused.
		Message signal = BGHandler.i().obtainMessage(MessageType.INIT_SV_TAB_PAGE, tab);
		signal.sendToTarget();
	}
	
}
