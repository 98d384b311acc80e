/*
 * Dispatches system-level server packets by message ID: ping replies, login results,
 * forced-disconnect notices and server address lists. processPacket is the only entry point, and
 * each handler reads its payload with a BytesReader. Login payloads go through parseLoginResult
 * and then prcLoginResult. On status 0 that method drives the post-login work across many proxies;
 * on any other status it shows a message, turns off auto login and logs out. The handlers share
 * the static state in ConfigProxy and NetworkProxy, whose startup and manual-login flags choose
 * which post-login steps run.
 */
package fentario.android.agent;

import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMProtocol;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.FentarioApp;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.C;
import fentario.android.contact.BatchUploadTask;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.framework.MoViewRoot;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;
import fentario.android.mochat.TaskCenter;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.SysInforPayload;
import fentario.android.request.RequestProxy;
import fentario.android.sys.ForeGroundProxy;
import fentario.android.sys.MetaData;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PingProxy;
import fentario.android.sys.PowerProxy;
import fentario.android.sys.PushClient;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

class SystemAgent {
	public static final int KICKED_BY_ANOTHER = 0x01;
	public static final int UNDER_MAINTENANCE = 0x02;

	private static final String LOG_TAG = "[Sysmtem Agent]";

	/**
	 * Returns null for a payload shorter than 24 bytes, or when a ParseException occurs while
	 * reading, so callers get null for any result they cannot use. The fields are read in a fixed
	 * order: status, level, flag, money, expiryTime, paytime, then a 32-byte cookie.
	 */
	private static LoginResult parseLoginResult(byte[] payload) {
		final int minSize =24;
		if (payload.length < minSize) {
			return null;
		}

		LoginResult rs = new LoginResult();

		BytesReader brd = new BytesReader(payload);
		try {
			rs.status = brd.readInt();
			rs.level = brd.readInt();
			rs.flag = brd.readInt();
			rs.money = brd.readInt();
			rs.expiryTime = brd.readInt();
			rs.paytime = brd.readInt();
			rs.cookie = Util.genString(brd.readBytes(32));

			// The failure prompt is optional and stays null when no bytes remain. prcLoginResult
			// uses that null to fall back to a built-in message.
			if (brd.available() > 0) {
				rs.failurePrompt = brd.readShortString();
			}
		} catch (ParseException e) {
			MoLog.e(LOG_TAG, "Error while parsing login result!", e);
			rs = null;
		}

		return rs;
	}

	/**
	 * Unknown message IDs are ignored. A ParseException from a handler is printed and dropped. The
	 * finally block clears the packet in every case, so its payload must not be used after this
	 * returns.
	 */
	public final static void processPacket(MonetPacket pkt) {
		try {
			switch (pkt.msgID) {
			case C.SYS_MESSAGE_ID.MESSAGE_PINGPONG:
				// A ping reply carries no payload that is read here; it only reports a response to
				// TCPHandler.
				TCPHandler.OnResponse(1L);
				break;
			case C.SYS_MESSAGE_ID.MESSAGE_LOGINRESULT:
				prcLoginResult(pkt.payload);
				break;
			case C.SYS_MESSAGE_ID.MESSAGE_CLOSE_CONNECTION:
				prcCloseConnection(pkt.payload);
				break;
			case C.SYS_MESSAGE_ID.MESSAGE_GET_SERVERS:
				prcGetServers(pkt.payload);
				break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			pkt.clear();
		}
	}

	/**
	 * The payload is a single int, which is read and discarded. Local account state is then torn
	 * down: accounts are kicked out, the foreground service is cancelled and TCPHandler is marked
	 * as kicked. Registered browser handlers are cleared before the user is alerted.
	 */
	private final static void prcCloseConnection(byte[] data) throws ParseException {
		/******************************************************************
		 * Client has been kicked out
		 *******************************************************************/
		MoLog.i(LOG_TAG, "Client has been kicked out.");
		BytesReader brd = new BytesReader(data);
		brd.readInt();
		brd.finish();

		ConfigProxy.sendUserAgent = true;
		IMAccountAdapter.i().kickOutAll(6);
		ForeGroundProxy.i().cancel();
		TCPHandler.beenKicked();
		NoteProxy.updateNote(5, null, null);
		
		BrowserAgent.ClearRegisteredHandler();
		
		CMDWrapper.showAlert(TSLProxy.trans("Your account is logged in from another place."));
		

	}

	/**
	 * The progress dialog is stopped before parsing, so it closes even when the payload cannot be
	 * parsed. A null result returns early and skips both the manual-login reset and the logout at
	 * the end.
	 */
	private final static void prcLoginResult(byte[] data) {
		MoProgress.stop();
		boolean showNote = true;
		LoginResult rs = parseLoginResult(data);
		if (rs == null)
			return;
		// Notes are suppressed only when the server sent no prompt and the hide-login-error option
		// is on; a server-supplied prompt is always shown.
		if (rs.failurePrompt == null && OptionFlag.isHideLoginError())
			showNote = false;
		boolean _isFromStartup = false;

		switch (rs.status) {
		case 0:
			TCPHandler.loginResult(1);
			PowerProxy.I().Acquire(30 * 1000, "[Sysmtem Agent]", false);
			CMDWrapper.dismissAlert(0);
			// There are three paths: first login after startup, a manual login, or a silent
			// reconnect. A reconnect does not reload the homepage; instead it resends the pending
			// browser requests and feeds.
			if (NetworkProxy.IsFromStartUp()) {
				_isFromStartup = true;
				NetworkProxy.SetIsFromStartUp(false);
				CMDWrapper.fetchHomepage(131073);
				ConfigProxy.LoadUserData();
				MoLog.i("[Sysmtem Agent]", "Login Succeed from start up");
			} else if (NetworkProxy.isManualLogin()) {
				CMDWrapper.fetchHomepage(131073);
				ConfigProxy.LoadUserData();
				CMDWrapper.showNote(TSLProxy.trans("Login Succeed"));
			} else {
				MoLog.i("[Sysmtem Agent]", "Login Succeed");
				BrowserAgent.ResendRegisteredOpenUrlReqs();
				FeedsAdapter.ResendAll();
			}

			BatchUploadTask.reportGUID();
			TaskCenter.i().loadTask();
			IMAccountAdapter.i().mine.setAccName(ConfigProxy.getShortUsr());
			IMAccountAdapter.i().mine.setStatus((byte) 1);
			IMAccountAdapter.i().PostDataChanged();

			PrincipalGroupAdapter.I().OnLoginSucceeded();

			PrefetchAgent.Reset();

			// Group data, the IM protocol, stickers and prefetch pages are fetched only on startup
			// or manual logins, not on reconnects.
			if (_isFromStartup || NetworkProxy.isManualLogin()) {
				PrincipalGroupAdapter.GetDataFromServer(true, true, true);
				IMProtocol.i().clear();
				SystemProxy.fetchIMProtocol();
				StickerPrefetcher.GetInst().Load();
				if (OptionFlag.IsLocalSettingsEnabled()) {
					PrefetchAgent.Enqueue(new String[] { RequestProxy.ViewRequestsURL, "setting:HelpPage", "setting:TellAFriend",
					                                     "setting:AccountInfo", "setting:SocialSetting", "setting:PrivacySettings"} );
				}
				else {
					PrefetchAgent.Enqueue(new String[] { RequestProxy.ViewRequestsURL });
				}
			}

			CMDWrapper.fetchServers();
			SystemProxy.reportUserAgent();
			ForeGroundProxy.reportForegroundStatus((byte) 1, FentarioApp.inBackground());
			NoteProxy.updateNote(5, null, null);
			AddrBookFriendProxy.init();
			RequestProxy.update();
			PushClient.OnLoginSucceeded();

			// Pinging starts only when push is enabled, IsC2DMEnabled is false and the pinger is
			// not already running.
			if (ConfigProxy.gIsPushEnabled && !OptionFlag.IsC2DMEnabled() && !PingProxy.I().IsStarted())
				PingProxy.I().StartPing(StaticReg.appCtx);

			if (_isFromStartup || NetworkProxy.isManualLogin()) {
				// The update check runs at most once every 86,400,000 ms. For example, if the last
				// check was 90,000,000 ms ago a packet is sent; if it was 80,000,000 ms ago
				// nothing is sent. The timestamp is saved as soon as the request is sent, not when
				// a reply arrives.
				if (System.currentTimeMillis() - ConfigProxy.gLastCheckUpdate > 24 * 3600 * 1000) {
					MonetPacket pkt = SysInforPayload.genCheckAvailableUpdate();
					NetworkProxy.i().sendPacket(pkt);
					if (OptionFlag.IsDebugEnabled()) {
						MoLog.i("[Sysmtem Agent]", "CheckAvailableUpdate");
					}
					ConfigProxy.gLastCheckUpdate = System.currentTimeMillis();
					ConfigProxy.save();
				}
			}
			SystemProxy.CheckUploadSysLogEx();
			break;
		// For every failure status, a prompt from the server replaces the built-in text.
		case 1:
			if (showNote)
				CMDWrapper.showNote(rs.failurePrompt == null ? TSLProxy.trans("Wrong username and/or password")
				                                             : rs.failurePrompt);
			break;
		case 2:
			if (showNote)
				CMDWrapper.showNote(rs.failurePrompt == null ? TSLProxy.trans("System under maintenance")
				                                             : rs.failurePrompt);
			break;
		case 3:
			if (showNote)
				CMDWrapper.showNote(rs.failurePrompt == null ? TSLProxy.trans("Clients in the domain has reached the maximum")
				                                             : rs.failurePrompt);
			break;
		case 4:
			if (showNote)
				CMDWrapper.showNote(rs.failurePrompt == null ? TSLProxy.trans("Banned, you should pay the bill")
				                                             : rs.failurePrompt);
			break;
		default:
			if (showNote)
				CMDWrapper.showNote(rs.failurePrompt == null ? TSLProxy.trans("Login failed with unknown error")
				                                             : rs.failurePrompt);
			break;
		}

		NetworkProxy.setManualLogin(false);

		// On failure, TCPHandler is told the login failed. The login page is shown only on the
		// splash page when bit 0x10 of ProfileFlags is clear. autoLogin is switched off and saved
		// so a restart does not retry, and then the session is logged out.
		if (rs.status != 0) {
			TCPHandler.loginResult(0);
			if (MoViewRoot.i().isSplashPage() && ((ConfigProxy.ProfileFlags & 0x10) != 0x10))
				CMDWrapper.showLogin(3);
			ConfigProxy.autoLogin = false;
			ConfigProxy.save();
			CMDWrapper.logout(4097);
		}
		else if (ConfigProxy.IsFirstLogin()) {
			ConfigProxy.gURLastLoginAppVer = MetaData.getVersionName();
			ConfigProxy.SaveUserData();
		}

	}

	/**
	 * The payload is one short string of addresses separated by ';'. Only the first entry is
	 * added, and only if it is non-empty. For example, "a;b" adds "a", while ";b" adds nothing.
	 * The length check matters for input such as ";", which split turns into an empty array.
	 */
	private final static void prcGetServers(byte[] data) throws ParseException {
		BytesReader brd = new BytesReader(data);
		String svrsAddr = brd.readShortString();
		brd.finish();

		String[] addrs = svrsAddr.split(";");
		if (addrs.length != 0) {
			String page = addrs[0];

			if (!StringUtils.isEmpty(page))
				NetworkProxy.addSvrAddress(page);
		}
	}
}
