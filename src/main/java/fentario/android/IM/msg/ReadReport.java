/*
 * Holds a pending read receipt for a received message and re-sends it on request. resend builds a
 * status-update packet from the local id, the remote message id and the sender id, sends it, and
 * stamps lastTry. needResend and isTimeout run the same test, more than 10000 since lastTry, so
 * they always agree. appendToJSON and parseJSON round-trip the four fields. The report has no
 * view.
 */
package fentario.android.IM.msg;

import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReadReport extends AChatMessage implements IResend {
	public final static String LOCAL_ID = "lid";
	public final static String MESSAGE_ID = "mid";
	public final static String FROM_ID = "fid";
	public final static String LAST_TRY = "ltry";
	private String localMsgId = null;
	private String remoteMsgId = null;
	private int frId = 0;
	/**
	 * Starts at creation time, so a new report waits the full interval before needResend becomes
	 * true.
	 */
	private long lastTry = Util.getCurtime();
	public ReadReport(String remote, int fId) {
		super(1280);
		// The local id is the base-class message id written in decimal.
		this.localMsgId = Long.toString(this.getMsgId());
		this.remoteMsgId = remote;
		this.frId = fId;
	}
	@Override
	public boolean needResend() {
		// Example: lastTry 1000 and now 11001 give 10001 > 10000, so true; a difference of exactly
		// 10000 gives false.
		boolean rs = 10000L < Util.getCurtime() - this.lastTry;
		return rs;
	}
	@Override
	public void resend() {
		MonetPacket pkt = PrivateChatPayload.genUpdataMessageStatus(this.localMsgId, this.remoteMsgId, this.frId, (byte) 2);
		NetworkProxy.i().sendPacket(pkt);
		this.lastTry = Util.getCurtime();
	}
	@Override
	public void clearViews() {
		
	}
	@Override
	public String getMessageString() {
		return this.localMsgId;
	}
	@Override
	public UIUnitBlock toView(int fg) {
		return null;
	}
	@Override
	public void appendToJSON(JSONStringer root) {
        try{
        	// Writes one JSON object into the caller's stringer. A JSONException is only printed.
        	JSONStringer obj = root.object();
                  obj.key(LOCAL_ID).value(this.localMsgId);
                  obj.key(MESSAGE_ID).value(this.remoteMsgId);
                  obj.key(FROM_ID).value(this.frId);
                  obj.key(LAST_TRY).value(this.lastTry);
                  obj.endObject();
        }catch(JSONException e){e.printStackTrace();}
	}
	public static ReadReport parseJSON(JSONObject obj){
		ReadReport report = null;
		try {
			// mid, fid and ltry are required, and a missing one makes the result null. lid is
			// optional: optString yields an empty string when it is absent, and that value
			// replaces the id the constructor generated.
			String msgId = obj.getString(MESSAGE_ID);
			int fid = obj.getInt(FROM_ID);
			report = new ReadReport(msgId, fid);
			report.localMsgId = obj.optString(LOCAL_ID);
			report.lastTry = obj.getLong(LAST_TRY);
		} catch (JSONException e) {
			report = null;
		}
		return report;
	}
	@Override
	public boolean isValid() { return true; }
	@Override
	public String getSender() { return null; }
	@Override
	public boolean isTimeout() {
		boolean rs = 10000L < Util.getCurtime() - this.lastTry;
		return rs;
	}
}
