/*
 * Handles broadcasts by the intent's MIME type. A chat-pending type brings the main activity
 * forward and runs commands from the MOCMD extra. An SMS-pending type brings it forward and
 * reports a send result to a script callback or to note and command extras. An app-update type
 * runs an update command. Intents whose MONOTEID extra equals the marker value are ignored before
 * any of this.
 */
package fentario.android.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;

import fentario.android.MainActivity;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArgument;
import fentario.android.script.MoArray;
import fentario.android.script.ProcessMgr;

public class MoReceiver extends BroadcastReceiver {

	/*
	 * intent.setType to brdcst to proper apps
	 */
	public static final String BROADCAST_ACTION = "fentario.android.broadcast";
	public static final String CHAT_PENDING = "fentario.android.broadcast.chat";
	public static final String SMS_PENDING = "fentario.android.broadcast.sms";
	public static final String EMAIL_PENDING = "fentario.android.broadcast.email";
	public static final String APP_UPDATE_AVAILABLE = "fentario.android.broadcast.app_update";

	public static final String EXT_APP_UPDATE_URL = "app_update_url";

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getType();
		if (-1166301 == intent.getIntExtra("MONOTEID", -1)) { // from internal
			return;
		}
		if (Util.stringEqual(state, CHAT_PENDING)) {
			bringUpActivity(context);
			String cmds = intent.getStringExtra("MOCMD");
			if (!Util.isEmpty(cmds)) {
				CMDWrapper.executeCmds(cmds, null, 4);
			}
		} else if (Util.stringEqual(state, SMS_PENDING)) {
			bringUpActivity(context);
			prcSendSMS(intent);
		} else if (Util.stringEqual(state, APP_UPDATE_AVAILABLE)) {
			procAppUpdate(intent);
		}
	}
	private void bringUpActivity(Context context) {
		Intent _intent = new Intent(context, MainActivity.class);
		// Required when starting an activity from a receiver's context, which is not an Activity.
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(_intent);
	}

	private final void prcSendSMS(final Intent intent) {
		String _url = null;
		final int _flag = intent.getIntExtra("flag", 0);
		// Bit 2 asks for an array callback and bit 1 for a string one; flag 3 sets both and the
		// array form wins.
		boolean isArrayCallBack = 2 == (_flag & 2);
		boolean isSMSCallBack = 1 == (_flag & 1);
		final int pageID = intent.getIntExtra("pageID", 0);

		// The result code set for this broadcast decides whether recipients count as sent or
		// unsent.
		final boolean _ok = Activity.RESULT_OK == getResultCode();
		final String _to = intent.getStringExtra("to");
		if (isSMSCallBack || isArrayCallBack) {
			final int vmID = intent.getIntExtra("vmID", 0);
			final int ip = intent.getIntExtra("vmIP", 0);
			LinkedList<MoArgument> pList = new LinkedList<MoArgument>();
			MoArray array = new MoArray();
			MoArray sent = new MoArray();
			MoArray unsent = new MoArray();
			array.setKeyValue("sent", sent);
			array.setKeyValue("unsent", unsent);

			if (_to != null) {
				String[] strs = _to.split(",");
				// Each comma-separated recipient is appended with a null key to one list: to "a,b"
				// with RESULT_OK fills sent with a and b and leaves unsent empty.
				MoArray to = _ok?sent:unsent;
				for (String s : strs) {
					to.setKeyValue(null, s);
				}
			}
			MoArgument mar;
			try {
				if (isArrayCallBack) {
					mar = new MoArgument((byte) 3, array);
					pList.add(mar);
				}else {
					// The string form passes array.toStr() and then empties all three arrays.
					mar = new MoArgument((byte) 1, array.toStr());
					pList.add(mar);
					sent.clear();
					unsent.clear();
					array.clear();
				}
				ProcessMgr.asyncCall(vmID, ip, pList);
			} catch (ArrayDTMismatch e) {
				MoLog.e("[Post SMS Process]", e.toString());
			}
		} else {
			// Without a callback flag, extras drive the outcome note and the follow-up commands.
			_url = intent.getStringExtra(_ok ? "postSucNote" : "postFailNote");
			if (_url != null) {
				CMDWrapper.showNote(_url);
			}
			_url = intent.getStringExtra("urlAfter");
			if (_url != null) {
				// Only the placeholder for the actual outcome is replaced, by the recipient list
				// or by an empty string when to is absent.
				_url = _url.replace(_ok ? "[SENT]" : "[UNSENT]", _to != null ? _to : "");
				if (!StringUtils.isEmpty(_url)) {
					CMDWrapper.executeCmds(pageID, _url, null, 5);
				}
			} else {
				// urlOnSuccess or urlOnFailure is read only when urlAfter is missing.
				_url = intent
						.getStringExtra(_ok ? "urlOnSuccess" : "urlOnFailure");
				if (!StringUtils.isEmpty(_url)) {
					CMDWrapper.executeCmds(pageID, _url, null, 5);
				}
			}

		}
	}

	private void procAppUpdate(Intent intent) {
		String _url = intent.getStringExtra(EXT_APP_UPDATE_URL);
		if (!StringUtils.isEmpty(_url)) {
			// Ensures the native: prefix: "update" becomes "native:update", and an already
			// prefixed URL is kept as is.
			if (!_url.startsWith("native:"))
				_url = "native:" + _url;
			CMDWrapper.executeCmds(0, _url, null, 0);
		}
	}

}
