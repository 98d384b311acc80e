/*
 * Handles system packets from the server. Each payload starts with a message id and a one-byte tag
 * that selects the action: foreground settings, relogin, push sender ids, bit-flagged client
 * actions, log retention or app update notices. RegisterIMSendingFileMsg records a file message
 * being sent, and a later tag 7 packet with that id carries its URL, which OnSentFileMsg puts into
 * the chat and sends as text. An exception while reading or handling is logged and ends that
 * packet.
 */
package fentario.android.agent;

import android.content.Intent;

import java.util.HashMap;

import fentario.android.IM.ChatSession;
import fentario.android.IM.PublicIM;
import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.StaticReg;
import fentario.android.cache.CacheProxy;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.framework.IMHandler;
import fentario.android.framework.MoReceiver;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.request.RequestProxy;
import fentario.android.sys.ForeGroundProxy;
import fentario.android.sys.MetaData;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PingProxy;
import fentario.android.sys.PushClient;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SysInforAgent {

	private static final String LOG_TAG = "[SysInfor Agent]";

	/**
	 * Bit flags for tag 18; several can be set together, e.g. 3 asks for both a request and a
	 * contact refresh.
	 */
	private static final int REFRESH_REQUEST = (1 << 0);
	private static final int REFRESH_CONTACT = (1 << 1);
	private static final int REFRESH_ADDRESS_MAPPING_LIST = (1 << 2);
	private static final int DISABLE_ALWAYS_ON = (1 << 3);
	private static final int KILL = (1 << 4);

	/**
	 * Keyed by the decimal string of the message id so it matches the id read from tag 7 packets.
	 */
	private static HashMap<String, Object[]> gWaitingMsgs = null;

	public static void processPacket(MonetPacket pkt) {
		BytesReader brd = new BytesReader(pkt.payload);
		pkt.payload = null;
		try {
			String msgId = brd.readVarchar();
			int tag = brd.readByte();

			switch (tag) {
			case 7:
				String url = brd.readShortString();
				OnSentFileMsg(msgId, url);
				break;
			case 13:
				int flag = brd.readByte();
				int inter = brd.readInt();
				ForeGroundProxy.i().updateData((byte)flag, inter);
				break;
			case 11:
				ConfigProxy.sendUserAgent = (brd.readByte() != 1);
				break;

			case 14:
				int clear = brd.readByte();

				if (clear != 0)
					CacheProxy.delCache("mohomepage:ShowHomeTabs");

				MoLog.i(LOG_TAG, "Performed relogin action requested by server.");

				IMHandler.i().sendEmptyMessage(47);
				break;
			case 17:
				// The sender id is optional; PushClient is told only when bytes remain.
				if (brd.available() > 0) {
					String str = brd.readShortString();
					PushClient.OnSenderIDUpdated(str);
				}
				break;

			case 18:
				int f = brd.readInt();
				triggerClientAction(f);
				break;
			case 19:
				// 0 means keep: the pending log line moves into saved config and the in-memory log
				// fields are cleared.
				boolean keepLastLineLog = (brd.readByte() == 0) ? true : false;
				if (keepLastLineLog) {
					ConfigProxy.gLastLineLog = SystemProxy.gLastLineLog;
					ConfigProxy.save();
					SystemProxy.gLastLineLog = null;
					SystemProxy.gLogTobeUploaded = null;
				}
				if (OptionFlag.IsDebugEnabled())
					MoLog.i(LOG_TAG, "UPLOAD_SYS_LOG_EX : " + keepLastLineLog);
				break;
			case 20:
				boolean _force = (brd.readByte() == 1);
				String _newVer = brd.readVarchar();
				String _downLoadUrl = brd.readShortString();
				if (OptionFlag.IsDebugEnabled())
					MoLog.i(LOG_TAG, "CAU: " + _force + ", " + _newVer + ", " + _downLoadUrl);

				if (_force && !StringUtils.isEmpty(_newVer)) {
					// All-digit components are compared by numeric value; others are compared as
					// strings.
					String[] _myVerArr = MetaData.getVersionName().split("[.]");
					String[] _verArr = _newVer.split("[.]");

					int _count = _myVerArr.length;
					if (_verArr.length < _count)
						_count = _verArr.length;

					// the first differing version component decides
					for (int i = 0; i < _count; i++) {
						// Example: server 2.9.9 against local 2.10.3 gives 0 on 2, then a negative
						// result for 9 against 10, so the loop stops without a notice.
						int _cmp = compareVerPart(_verArr[i], _myVerArr[i]);
						if (_cmp > 0) {
							Intent intent = new Intent(StaticReg.appCtx, MoReceiver.class);
							intent.setAction("fentario.android.broadcast");
							intent.setType("fentario.android.broadcast.app_update");
							intent.putExtra("app_update_url", _downLoadUrl);

							NoteProxy.ShowNormalNotification(267269309,
									String.format(TSLProxy.trans("New version %s is available."), _newVer),
									intent, 768);
							// Leaves only the for loop; the switch ends at the break below.
							break;
						}
						if (_cmp < 0)
							break;
					}
				}
				break;
			default:
				break;
			}
			brd.close();
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Exception", e);
		}
	}

	private static final void triggerClientAction(int flag) {
		if (REFRESH_REQUEST == (flag & REFRESH_REQUEST)) {
			RequestProxy.update();
		}
		if (REFRESH_CONTACT == (flag & REFRESH_CONTACT)) {
			AddrBookFriendProxy.fetchData();
		}
		if (REFRESH_ADDRESS_MAPPING_LIST == (flag & REFRESH_ADDRESS_MAPPING_LIST)) {
			AddrBookFriendProxy.RequestRefreshMappingList();
		}
		if (DISABLE_ALWAYS_ON == (flag & DISABLE_ALWAYS_ON)) {
			// Acts only while push is enabled, and stops it by unregistering C2DM or by stopping
			// pings, depending on the option.
			if (ConfigProxy.gIsPushEnabled) {
				ConfigProxy.gIsPushEnabled = false;
				ConfigProxy.save();

				if (OptionFlag.IsC2DMEnabled())
					PushClient.UnregisterC2dm();
				else
					PingProxy.I().StopPing();
			}
		}

		// Checked last, so other bits in the same flag run before the user is cleared and the app
		// quits.
		if (KILL == (flag & KILL)) {
			ConfigProxy.autoLogin = false;
			ConfigProxy.setUser("", 1);

			PushClient.UnregisterC2dm();
			CMDWrapper.quit(4096);
		}
	}

	private static int compareVerPart(String a, String b) {
		// Only the sign matters. Digit-only parts lose leading zeros but keep one digit (007 to 7,
		// 000 to 0). Then the longer number is larger, and equal lengths compare as text, which
		// matches numeric order. Other parts compare as case-insensitive text.
		if (a.matches("\\d+") && b.matches("\\d+")) {
			a = a.replaceFirst("^0+(?=\\d)", "");
			b = b.replaceFirst("^0+(?=\\d)", "");
			if (a.length() != b.length())
				return a.length() - b.length();
		}
		return a.compareToIgnoreCase(b);
	}

	public static final void RegisterIMSendingFileMsg(long msgId, String chatSid) {
		if (gWaitingMsgs == null)
			gWaitingMsgs = new HashMap<String, Object[]>(5);

		gWaitingMsgs.put(Long.toString(msgId), new Object[] { chatSid, Long.valueOf(msgId) });
	}

	private static final void OnSentFileMsg(String msgId, String url) {
		Object[] _objs = (gWaitingMsgs == null) ? null : gWaitingMsgs.remove(msgId);

		if (_objs != null) {
			ChatSession s = PrincipalGroupAdapter.I().getSessionById((String)_objs[0]);

			// Only public IM sessions get the message updated and the URL sent as text.
			if (s != null && s instanceof PublicIM) {
				PublicIM _im = (PublicIM)s;

				_im.UpdateTextMsg((Long)_objs[1], url);

				MonetPacket pkt = IMPayload.genSendText(_im.getMine(), _im.getDest(), url);
				NetworkProxy.i().sendPacket(pkt);
			}
		}
	}
}
