/*
 * Group-chat system notice built on GroupChatTextMessage with service type 0, an empty message
 * string and the default system color. Its status never changes: it is always 5 and never newly
 * read. It is always valid and caches one UIGroupSysMsgBlk view. It serializes under
 * GP_SYS_MESSAGE with its color, time, text, session id and sender id.
 */
package fentario.android.IM.msg;

import fentario.android.StaticReg;
import fentario.android.sys.TSLProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GroupChatSysMessage extends GroupChatTextMessage implements IGroupMessage {
	private static String gSystem = null;

	private UIGroupSysMsgBlk fView = null;

	public GroupChatSysMessage(long sessionID, int aboutSender, String msg, long time) {
		super(sessionID, 0, aboutSender, "", time, msg, AChatMessage.COLOR_DEFAULT_SYSTEM);
		// The translated sender name is fetched once, at the first construction, and is shared by
		// all instances.
		if (gSystem == null)
			gSystem = TSLProxy.trans("System");
	}

	@Override
	public String getSender() {
		return gSystem;
	}

	@Override
	public UIUnitBlock toView(int fg) {
		if (fView == null)
			fView = new UIGroupSysMsgBlk(this, StaticReg.appCtx);
		return fView;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	public boolean needSerialize() {
		return true;
	}

	public void SetStatus(byte status) {
	}

	@Override
	public String getMessageString() {
		return "";
	}

	public byte GetStatus() {
		return 5;
	}

	public boolean SetIsRead() {
		return false;
	}

	public void toJSON(JSONStringer obj) throws JSONException {
		obj.key(MESSAGE_TYPE).value(AChatMessage.GP_SYS_MESSAGE);
		obj.key(FORE_COLOR).value(foreColor);
		obj.key(TIMESTAMP).value(timestamp);
		obj.key(TEXT_MSG).value(txtMsg);
		obj.key(SESSION_ID).value(fSessionID);
		obj.key(FROM_ID).value(fFromID);
	}

	public static final GroupChatSysMessage FromJson(JSONObject obj) throws JSONException {
		// Missing keys default to 0 or an empty string; the stored color is not read back, so
		// restored notices use COLOR_DEFAULT_SYSTEM.
		return new GroupChatSysMessage(obj.optLong(SESSION_ID),obj.optInt(FROM_ID), obj.optString(TEXT_MSG), obj
				.optLong(TIMESTAMP));
	}
}
