/*
 * Sends an add-friend-by-phone request as a raw browser request and turns the JSON reply into
 * status updates for a UI handler. Request() checks the number, remembers it, registers this
 * object with BrowserAgent under a fresh message id, and sends the packet. It then posts
 * progress-visible, "Sending request..." and disabled messages. OnGetRawResponse later hides the
 * progress bar, posts a status chosen by the reply's codes and re-enables input. Since fReqNumber
 * is shared by both calls, a second request sent before the first reply makes both replies report
 * the newer number.
 */
package fentario.android.IM.ui;

import java.net.URLEncoder;

import fentario.android.IM.data.InviteBySMSTask;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.agent.BrowserAgent;
import fentario.android.agent.IOnGetRawResponseHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;

import org.json.JSONObject;

public class AddFriendByNumber implements IOnGetRawResponseHandler{
	/**
	 * Nulled by Clear(); any UITask posted afterwards carries a null handler.
	 */
	private IUiTaskHandler fOnResultHandler = null;
	/**
	 * Message codes posted to the handler; AddContactsPage acts only on MSG_SET_STATUS_TXT.
	 */
	public static final int MSG_SET_STATUS_TXT = 0xff0412;
	public static final int MSG_SET_PGB_VISIBLE = 0xff0411;
	public static final int MSG_SET_ENABLED = 0xff0410;
	private String fReqNumber = "";
	public AddFriendByNumber(IUiTaskHandler handler){
		fOnResultHandler = handler;
	}
	public void Clear(){
		fOnResultHandler = null;
	}
	public void Request(String number){
		// The one-element array lets CheckConstrain hand back an error text. On failure that text
		// is shown as a note and nothing is sent.
		String[] errMsg = new String[]{null};
		if (!Util.CheckConstrain(3, number, errMsg)){
			CMDWrapper.showNote(errMsg[0]);
			return;
		}
		fReqNumber = number;
		String msgId = MessageId.getNextSId();
		// The number is URL-encoded into the query, so "+123" becomes "%2B123". The domain setting
		// and the user's numeric id fill the other slots.
		String url = String.format(
				"matrix:addfriendby?action=addfriendby&domain=%s&graphname=phone&username=%s&monetid=%s", 
				ConfigProxy.MATRIX_PARAM_DOMAIN, URLEncoder.encode(number), 
				Integer.toString(PrincipalGroupAdapter.I().GetMine().getIntId()));
		// Registering before the send puts the handler in place before any reply can arrive.
		BrowserAgent.RegisterGetResponse(msgId, this);
		MonetPacket pkt = BrowserPacket.genRawRequestPacket(
				msgId, url, null);
		NetworkProxy.i().sendPacket(pkt);
		(new UITask(fOnResultHandler, MSG_SET_PGB_VISIBLE)).Post(true);
		(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
				TSLProxy.trans("Sending request..."));
		(new UITask(fOnResultHandler, MSG_SET_ENABLED)).Post(false);
	}
	
	@Override
	public void OnGetRawResponse(String msgId, String resBody) {
		// A parse failure or an empty body leaves ret at -1, which takes the generic failure branch.
		int ret = -1;
		int added = -1;
		try {
			if (StringUtils.isEmpty(resBody)) throw new IllegalArgumentException("empty response body");
			JSONObject root = new JSONObject(resBody);
			// A ret of 0 means success, and only then is added read. If added is missing, getInt
			// throws, added stays -1 and the default message is posted.
			ret = root.getInt("ret");
			if (ret == 0){
				 added = root.getInt("added");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		(new UITask(fOnResultHandler, MSG_SET_PGB_VISIBLE)).Post(false);

		// An added value of 0 clears the status and asks, via a confirm dialog whose OK runs an
		// InviteBySMSTask for the number, whether to invite by SMS. Values 1, 2 and 3 mean the
		// request was sent, the contact is already a friend, or the number is the user's own; any
		// other value posts a retry message. Every path ends by re-enabling input.
		if (ret == 0){
			switch(added){
			case 0:
				(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post("");
				InviteBySMSTask tsk = new InviteBySMSTask("", fReqNumber);
				ConfirmWrapper wp = new ConfirmWrapper();
				wp.okTaskId = tsk.getId();
				wp.title = TSLProxy.trans("Invite");
				wp.message = TSLProxy.trans("No friend found, invite by SMS?");
				CMDWrapper.showConfirmDialog(wp, 0);
				break;
			case 1:
				(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
						String.format(TSLProxy.trans("Request has been sent to %s"), fReqNumber));
				break;
			case 2:
				(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
						String.format(TSLProxy.trans("%s is already a friend"), fReqNumber));
				break;
			case 3:
				(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
						TSLProxy.trans("Unable to add yourself as friend"));
				break;
			default:
				(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
						TSLProxy.trans("Unable to add friend, please try again later"));
				break;
			}
		}
		else{
			(new UITask(fOnResultHandler, MSG_SET_STATUS_TXT)).Post(
					TSLProxy.trans("Unable to add friend, please try again later"));
		}
		(new UITask(fOnResultHandler, MSG_SET_ENABLED)).Post(true);
	}
}
