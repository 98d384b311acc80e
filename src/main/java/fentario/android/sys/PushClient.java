/*
 * Receives C2DM registration results, incoming push messages and taps on a push notification, and
 * routes each to the chat, group chat or tab code. Start launches a thread that waits for config
 * and, when push and C2DM are enabled and no token is stored, requests registration. The
 * registration broadcast stores the token with the sender ID in a private file and reports it to
 * the server when online. An incoming push with the SendPushNotification command goes to
 * NoteProxy, and the click broadcast is rebuilt into a PushNotification that is handled at once or
 * parked until IM is ready. gExpectTriggerAt gates Start: the first pass closes it, and
 * registration failures reopen it.
 */
package fentario.android.sys;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import fentario.android.ActivityHelper;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.agent.GroupChatAgent;
import fentario.android.agent.MoChatAgent;
import fentario.android.command.BGHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.framework.IPage;
import fentario.android.framework.MoViewRoot;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.SysInforPayload;
import fentario.android.smartview.tab.MoTabView;

import org.json.JSONObject;

public class PushClient extends BroadcastReceiver implements Runnable {
	/**
	 * Actions of the C2DM registration result and incoming message broadcasts that onReceive tells
	 * apart.
	 */
	private static final String ACT_C2MD_REGISTRATION  = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACT_C2MD_RECEIVED      = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Action of the click broadcast; its extras use the MSG_KEY_* names below.
	 */
	public static final String  ACT_ON_CLICK = "fentario.android.sys.PushClient.onClick";
	
	/**
	 * Most of these keys name fields of both the incoming push JSON (UpdateNotification) and the
	 * click intent extras (onReceive).
	 */
	public final static String MSG_KEY_PACKET = "packet";
	public final static String MSG_KEY_ALERT = "alert";
	public final static String MSG_KEY_SENDER = "sender";
	public final static String MSG_KEY_TAB = "tab";
	public final static String MSG_KEY_MONET = "monetId";
	public final static String MSG_KEY_FROM = "from";
	public final static String MSG_KEY_COMMAND = "command";
	
	/**
	 * UpdateNotification acts only on this command, compared ignoring case.
	 */
	public final static String CMD_SEND_NOTIFICATION = "SendPushNotification";
	/**
	 * Values of the From field that procNotification dispatches on, compared ignoring case.
	 */
	private static final String CMD_FROM_MOCHAT = "mochat";
	private static final String CMD_FROM_GROUPCHAT = "groupchat";
	
	/**
	 * Private app file holding the token followed by the sender ID.
	 */
	private static final String TOKEN_FILE_NAME = "pushtoken.bin";
	
	private static final String LOG_TAG ="[PUSHCLIENT]";
	/**
	 * Null means the file has not been read yet; an empty string means no token (the read failed
	 * or it was cleared).
	 */
	private static String gSecurityToken = null;
    private static String gSenderID = "pushdev@sender.example";
	
	/**
	 * Start runs only when elapsedRealtime is at least this value: MIN_VALUE lets the next Start
	 * through, MAX_VALUE (set by the private constructor) blocks every later one.
	 */
	protected static long gExpectTriggerAt = Long.MIN_VALUE;
	/**
	 * Only the latest tap made before IM was ready is kept; OnLoginSucceeded or OnIMCacheLoaded
	 * consumes it.
	 */
	private static PushNotification gLastPushNotification = null;
	
	/**
	 * Slots 0 and 1 record whether moAgentAddr_1 and moAgentAddr_2 are empty, refreshed on each
	 * Start that passes the gate.
	 */
	private static final boolean[] gIsMowebFailed = new boolean[2];	
	
	/**
	 * Called only from Start; constructing the worker closes the gate so repeated Start calls do
	 * nothing.
	 */
	private PushClient(Object obj) { 
		recTriggerAt(Long.MAX_VALUE);
	}
	
	/**
	 * No-arg constructor so Android can create the receiver for each broadcast; it leaves the gate
	 * untouched.
	 */
	public PushClient() {}
	
	/**
	 * Reports the current token, which may be empty after clearing; nothing is sent or retried
	 * while offline, and OnLoginSucceeded reports again once connected.
	 */
	private static void ReportSecurityToken() {
		String strToken = GetSecurityToken();
		if(TCPHandler.isOnline()) {
			MonetPacket pkt = SysInforPayload.genReportSecurityToken(strToken);
			NetworkProxy.i().sendPacket(pkt);
			if(OptionFlag.IsDebugEnabled()) {
				MoLog.i(LOG_TAG, "rtk");
			}
		}
	}
	
	/**
	 * Example: the first call sees MIN_VALUE and passes, the constructor then sets MAX_VALUE, and
	 * later calls fail until a registration error resets the gate.
	 */
	public static synchronized void Start() {
		if (IsValid(SystemClock.elapsedRealtime())) {
			gIsMowebFailed[0] = Util.isEmpty(ConfigProxy.moAgentAddr_1);
			gIsMowebFailed[1] = Util.isEmpty(ConfigProxy.moAgentAddr_2);
			// The work runs on its own thread because run blocks in ConfigProxy.WaitForReady.
			Thread t = new Thread(new PushClient(null));
			t.start();
		}
	}
	
	/**
	 * Handles any parked tap first, then reports the token now that the connection is up.
	 */
	public static synchronized void OnLoginSucceeded() {
		if (gLastPushNotification!=null ) {
			procNotification(gLastPushNotification);
			gLastPushNotification = null;
		}
		ReportSecurityToken();
	} 
	
	/**
	 * Whichever of this and OnLoginSucceeded runs first consumes the parked tap; the other finds
	 * null.
	 */
	public static synchronized void OnIMCacheLoaded() {
		if (gLastPushNotification != null) {
			procNotification(gLastPushNotification);
			gLastPushNotification = null;
		}
	}	
	
	/**
	 * A changed sender ID unregisters and clears the stored token (saved with the new ID); the
	 * later unregistered broadcast then calls RegisterC2dm with the new gSenderID.
	 */
	public static synchronized void OnSenderIDUpdated(String senderID) {
		if ( ConfigProxy.gIsPushEnabled && OptionFlag.IsC2DMEnabled() ) {
			if ( senderID!=null && !senderID.equals(gSenderID) ) {
				MoLog.i(LOG_TAG, "SIC");
				gSenderID = senderID;
				UnregisterC2dm();				
			}
		}
	}
	
	/**
	 * Any exception, for example from bad hex or UI state, is logged and swallowed so one bad
	 * notification does not escape to the caller.
	 */
	private static void procNotification(PushNotification pcMsg) {
		try {
			if (CMD_FROM_MOCHAT.equalsIgnoreCase(pcMsg.From) && pcMsg.Sender>0 ) {
				// Example: Sender 42 gives "mochat:StartChat?friendId=42".
				String cmd = CMD_FROM_MOCHAT+":StartChat?friendId="+pcMsg.Sender;
				CMDWrapper.executeCmds(0, cmd, null, 0);
				// When decoding yields null or no bytes, the alert branch below is used instead of
				// a packet.
				final byte[] data = StringUtils.FromHexString(pcMsg.PacketHexStr, 32); 
				if ( data!=null && data.length>0 ) {
					BGHandler.i().post(new Runnable() {
						public void run() {
							MonetPacket pkt = new MonetPacket();
							pkt.msgType = ConfigProxy.privateChatSvcId;
							pkt.payload = data;
							MoChatAgent.processPacket(pkt);
						}
					});
				} else if (null != pcMsg.Alert) {
					// No packet attached: show the alert text after the colon while the message is fetched
					final int _id = pcMsg.Sender;
					// Example: Alert "name: hi" yields " hi \n(retrieving...)" before translation;
					// an alert without a colon is used whole.
					int _posColon = pcMsg.Alert.indexOf(':');
					final String _msg = String.format(TSLProxy.trans("%s \n(retrieving...)"), _posColon>-1?pcMsg.Alert.substring(_posColon+1):pcMsg.Alert);
					BGHandler.i().post(new Runnable() {
						public void run() {
							MoChatAgent.HandlePushedMsg(_id, _msg);
						}
					});
				}
			}
			else if( CMD_FROM_GROUPCHAT.equalsIgnoreCase(pcMsg.From) && pcMsg.Sender>0 ) {
				// Group chat has no alert fallback: without packet bytes nothing happens.
				final byte[] data = StringUtils.FromHexString(pcMsg.PacketHexStr, 32); 
				if ( data!=null && data.length>0 ) {
					BGHandler.i().post(new Runnable() {
						public void run() {
							MonetPacket pkt = new MonetPacket();
							pkt.msgType = ConfigProxy.min_sessionSvcId;
							pkt.payload = data;
							// A non-null session id from the packet opens that session.
							String sId = GroupChatAgent.processPacket(pkt);
							if ( sId != null ) {
								CMDWrapper.executeCmds(0, "mochatroom:EnterSession?sessionId="+sId, null, 4);
							}
						}
					});
				}
			} 
			else if (pcMsg.TabIndex > 0) {
				MoTabView tab = null;
				IPage cp = MoViewRoot.i().getCurPage();
				if (cp != null && cp instanceof MoTabView) {
					tab = (MoTabView)cp;
					tab.setCurrentTab(pcMsg.TabIndex - 1);
				} else {
					tab = MoTabView.getTabPage("mohomepage:ShowHomeTabs");
				}
				if (tab != null) {
					tab.RefreshTabPage(pcMsg.TabIndex - 1); //note this -1
				}
			} 
		} catch (Throwable t) {
			MoLog.e(LOG_TAG, "procn", t);
		}
	}
	
	private static synchronized void recTriggerAt(long knownTriggerElapsedRT) {
		gExpectTriggerAt = knownTriggerElapsedRT;
	}
	private static synchronized boolean IsValid(long occurTime) {
		return occurTime >= gExpectTriggerAt;
	}	
	
	/**
	 * Handles three actions: a tap on a push notification, a C2DM registration result and an
	 * incoming C2DM message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		if ( ACT_ON_CLICK.equals(act) ) {
			
			// Missing extras default to Sender -1 and TabIndex 1, so a bare click falls to the tab
			// branch and refreshes tab 0.
			PushNotification pcMsg = new PushNotification();
			pcMsg.Sender = intent.getIntExtra(MSG_KEY_SENDER, -1);
			pcMsg.TabIndex = intent.getIntExtra(MSG_KEY_TAB, 1);
			pcMsg.PacketHexStr = intent.getStringExtra(MSG_KEY_PACKET);
			pcMsg.From = intent.getStringExtra(MSG_KEY_FROM);
			pcMsg.Alert = intent.getStringExtra(MSG_KEY_ALERT);
			// Checking readiness and parking under the class lock, the same lock OnLoginSucceeded
			// and OnIMCacheLoaded hold, keeps a tap from being stored after they have already
			// looked.
			synchronized (PushClient.class) {
				if (PrincipalGroupAdapter.IsIMReady())
					procNotification(pcMsg);
				else 
					gLastPushNotification = pcMsg;
			}
			// Runs whether the notification was handled now or parked.
			ActivityHelper.ShowMainActivity(context);
			NetworkProxy.i().SendPingpongViaSocket();
		}
		else if ( ACT_C2MD_REGISTRATION.equals(act) ) {
			String registration = intent.getStringExtra("registration_id"); 
			String error = intent.getStringExtra("error");
			// An error takes precedence over any registration id and reopens the gate so the next
			// Start retries.
			if ( error!=null ) {
				recTriggerAt( Long.MIN_VALUE ); //try again			
				if ( OptionFlag.IsDebugEnabled() ) {
					MoLog.e(LOG_TAG,"Rerror: "+error);
				}
			}
			else {
				// After an unregister result the token is re-requested if push is still enabled;
				// otherwise the empty token is stored and reported, and the registration id is not
				// examined.
				String unregistered = intent.getStringExtra("unregistered");
				if (unregistered!=null) {
					if ( OptionFlag.IsDebugEnabled() ) {
						MoLog.i(LOG_TAG,"unreg");
					}					
					ConfigProxy.WaitForReady();
					if ( ConfigProxy.gIsPushEnabled && OptionFlag.IsC2DMEnabled() ) {
						RegisterC2dm();
					}
					else {
						UpdateSecurityToken("");
						ReportSecurityToken();
					}
					return;
				}
				// A new id replaces the stored token, is saved with the current sender ID and
				// reported if online.
				if(registration!=null) {
					if (OptionFlag.IsDebugEnabled()) {
						MoLog.i(LOG_TAG,"RID");
					}
					UpdateSecurityToken(registration);
					ReportSecurityToken();
				} 
			}
		}
		else if ( ACT_C2MD_RECEIVED.equals(act) ) {
			// Config must be ready before gIsPushEnabled is read; the push body arrives as JSON in
			// the "key" extra.
			ConfigProxy.WaitForReady();
			if ( ConfigProxy.gIsPushEnabled ) {
				String pushResult = intent.getStringExtra("key");
				if ( !StringUtils.isEmpty(pushResult) ) {
					handlePushResult(pushResult);
				}
				return;
			}
			else if(!MainActivity.isAlive()){
				System.exit(0);
			}
		}
	}
	
	/**
	 * The result arrives later as a REGISTRATION broadcast; if the request cannot be started the
	 * gate is reopened for the next Start.
	 */
	public static void RegisterC2dm() {
		try {
			Intent sent = new Intent("com.google.android.c2dm.intent.REGISTER");
			sent.putExtra("app", PendingIntent.getBroadcast(StaticReg.appCtx, 0,
					new Intent(), 0)); 
			sent.putExtra("sender", gSenderID);
			StaticReg.appCtx.startService(sent);
		}
		catch(Throwable t) {
			recTriggerAt( Long.MIN_VALUE ); //try again
			t.printStackTrace();
		}
	}
	/**
	 * The token is cleared as soon as the request starts, without waiting for the broadcast; if
	 * startService throws, the token is kept.
	 */
	public static void UnregisterC2dm() {
		try {
			Intent sent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			sent.putExtra("app", PendingIntent.getBroadcast(StaticReg.appCtx, 0,
					new Intent(), 0));
			StaticReg.appCtx.startService(sent);
			UpdateSecurityToken("");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Registers only when enabled and no token is stored; an existing token is not re-reported
	 * here.
	 */
	public void run() {
		ConfigProxy.WaitForReady();
		
		if ( ConfigProxy.gIsPushEnabled && OptionFlag.IsC2DMEnabled() ) {
			String strToken = GetSecurityToken();
			if ( StringUtils.isEmpty(strToken) ) {
				RegisterC2dm();
			}
		}
	}

	/**
	 * Malformed JSON is logged and dropped.
	 */
	private void handlePushResult(String sPResult) {
		if ( !StringUtils.isEmpty(sPResult) ) {
			try {
				JSONObject last = new JSONObject(sPResult);
				UpdateNotification(last);
			} catch (Throwable t) {
				MoLog.e(LOG_TAG, "ipsr");
			}
		}
	}
	
	/**
	 * Plain concatenation of the salted phone hash and the package name.
	 */
	public static String GetPIAppId(){
		return MetaData.getSaltedPhoneHash() + StaticReg.appCtx.getPackageName();
	}
	
	/**
	 * Loads lazily: the file's first string becomes the token and the second the sender ID; any
	 * failure, such as no file on first run, caches an empty token so the file is not read again.
	 */
	public static String GetSecurityToken() {
		if (gSecurityToken == null) 
		{
			FileInputStream fi = null;
			try {			
				fi = StaticReg.appCtx.openFileInput(TOKEN_FILE_NAME);
				byte[] buf = new byte[fi.available()];
				fi.read(buf);
				BytesReader brd = new BytesReader(buf);
				gSecurityToken = brd.readString();
				gSenderID = brd.readString();
				brd.close();
			} catch (Throwable t) {
				gSecurityToken = "";
				if (OptionFlag.IsDebugEnabled()) {
					MoLog.e(LOG_TAG, "ftlst");
				}
			} finally {
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return gSecurityToken;
	}
	
	/**
	 * The cache is updated first, so the in-memory token changes even if the write fails; the old
	 * file is deleted, then the token and current gSenderID are written and write errors are only
	 * logged.
	 */
	private static void UpdateSecurityToken(String strToken) {
		gSecurityToken = strToken;
		FileOutputStream fo = null;
		try {	
			StaticReg.appCtx.deleteFile(TOKEN_FILE_NAME);
			fo = StaticReg.appCtx.openFileOutput(TOKEN_FILE_NAME, 0);
			BytesWriter bwt = new BytesWriter();
			bwt.writeIntString(strToken);
			bwt.writeIntString(gSenderID);
			fo.write(bwt.toByteArray());
			fo.flush();
			bwt.close();
		} catch (Throwable t) {
			MoLog.e(LOG_TAG, "ftwst");
		}finally{
			try {
				if(fo!=null)
				fo.close();
			} catch (Throwable t1) {
			}
		}
	}
	
	/**
	 * Sender is read only when TabIndex is below 1 (optInt gives 0 when absent), so tab pushes
	 * keep Sender -1; other commands are ignored.
	 */
	private synchronized void UpdateNotification(JSONObject last) {
		PushNotification pcMsg = null;
		String msgCmd = last.optString(MSG_KEY_COMMAND, null);
		if ( !StringUtils.isEmpty(msgCmd) ) {
			if ( msgCmd.equalsIgnoreCase(CMD_SEND_NOTIFICATION) ) {
				pcMsg = new PushNotification();

				pcMsg.TabIndex = last.optInt(MSG_KEY_TAB);
				if (pcMsg.TabIndex < 1) {
					pcMsg.Sender = last.optInt(MSG_KEY_SENDER);				
				}
				pcMsg.Alert = last.optString(MSG_KEY_ALERT, "");
				pcMsg.PacketHexStr = last.optString(MSG_KEY_PACKET, "");
				pcMsg.From = last.optString(MSG_KEY_FROM, "");
				NoteProxy.UpdatePushNotificatio(
					768,
					pcMsg.Alert, pcMsg.Sender, pcMsg.TabIndex, pcMsg.PacketHexStr, pcMsg.From);
			}
		}
	}	
	
}
