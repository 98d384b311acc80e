/*
 * A text chat message with sender and receiver peers, a server id, and a delivery status that
 * outgoing messages set to 5 when they register with MoChatMessageProxy. resend rebuilds the text
 * packet on a 10000 timer. reportDeliverStatus answers the sender with delivery or read reports.
 * Pushed messages are never serialized. fromJSON restores fields but not peers, which setPeers
 * supplies.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.framework.UIHandler;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MoChatTextMessage extends ATextMessage implements IMoChatMessage, IResend
{
	protected MonetPeer fr = null;
	protected MonetPeer to = null;
	private String sid = null;
	private UIMoChatBlock fView = null;
	private int flag = 0;
	private boolean fIsPushed = false;

	private byte deliver = 3;
	private long lastTry = Util.getCurtime();
	
	/**
	 * Used only by fromJSON, which fills text, time, colour and ids afterwards.
	 */
	private MoChatTextMessage()
	{
		super(256, null, Util.getCurtime(), 0xFF000000);
	}
	
	public MoChatTextMessage(MonetPeer sender, MonetPeer receiver, String msg, long sendTime)
	{
		super(256, msg, sendTime, 0xFF000000);
		fr = sender;
		to = receiver;
		// The server id starts as the local message id and can be replaced by setServerId or
		// fromJSON.
		sid = Long.toString(getMsgId());
	}
	
	public MoChatTextMessage(MonetPeer sender, MonetPeer receiver, String msg, long sendTime, int color)
	{
		super(256, msg, sendTime, color);
		fr = sender;
		to = receiver;
		sid = Long.toString(getMsgId());
	}
	
	/**
	 * Passed unchanged into the text packet on each resend.
	 */
	public final void setFlag(int newFlag)
	{
		flag = newFlag;
	}
	
	public MoChatTextMessage(MonetPeer sender, MonetPeer receiver, String msg, boolean isPushed)
	{
		this(sender, receiver, msg, Util.getCurtime(), 0xFF000000);
		// Pushed messages report false from needSerialize, so they are left out of saved history.
		fIsPushed = isPushed;
	}
	public MoChatTextMessage(MonetPeer sender, MonetPeer receiver, String msg, int color)
	{
		this(sender, receiver, msg, Util.getCurtime(), color);
	}
	
	public void setTarget(MonetPeer target)
	{
		to = target;
	}
	
	/**
	 * Builds a new view on every call, with the given colour, and hands the previous one to
	 * UIHandler to be cleared.
	 */
	@Override
	public UIUnitBlock toView(int foreColor)
	{
		if(null != fView)
		{
			UIHandler.i().PostClear(fView);
		}
		fView = new UIMoChatBlock(this, foreColor);
		return fView;
	}
	

	@Override
	public void clearViews()
	{
		if(null != fView)
		{
			fView.Clear();
			fView = null;
		}
	}
	
	@Override
	public void Clear()
	{
		if(null != fView)
		{
			fView.Clear();
		}
		super.Clear();
		fr = null;
		to = null;
	}
	
	public String getSender()
	{
		return fr.getDisplay();
	}
	
	public byte getDeliverStatus()
	{
		return deliver;
	}
	
	public void setDeliverStatus(byte status, boolean updateSession)
	{
		deliver = status;
		if(updateSession)
		{
			if(!isIncoming() && null != to)
			{
				PrivateChat _sess = PrincipalGroupAdapter.I().getPvtChatById(to.getIntId());
				if(null != _sess)
				{
					_sess.SetHisDirty();
				}
				else
				{
					if(OptionFlag.IsDebugEnabled())
					{
						MoLog.i("MOCHATMSG", "cannot set dirty session: session not found");
					}
				}
				
			}
			else
			{
				if(OptionFlag.IsDebugEnabled())
				{
					MoLog.i("MOCHATMSG", "to not found "+this.txtMsg+isIncoming());
				}
			}
		}
	}
	
	/**
	 * Needs fr for an incoming message and to for an outgoing one, besides the base check.
	 */
	public boolean isValid()
	{
		return super.isValid() && (isIncoming() ? fr : to) != null; 
	}
	
	public void setOutgoing(boolean outgoing)
	{
		super.setOutgoing(outgoing);
		if(outgoing)
		{
			deliver = 5;
			MoChatMessageProxy.regMessage(getMsgId(), this);
		}
	}
	
	/**
	 * Works like the sticker version: while deliver is 3, status 3 sends a delivery report to fr
	 * and returns false, and status 4 sets 4, queues and sends a ReadReport, and returns true.
	 */
	public boolean reportDeliverStatus(byte status)
	{
		boolean reported = false;
		if(3 == deliver) //SHOW being shown
		{
			if(3 == status) //DEVLER
			{
				MonetPacket pkt = PrivateChatPayload.genReportStatus(sid, fr.getIntId(), (byte)1);
				NetworkProxy.i().sendPacket(pkt);
			}
			else if(4 == status && 3 == deliver) //READ
			{
				deliver = 4;
				ReadReport rpt = new ReadReport(sid, fr.getIntId());
				MessageRetryProxy.regRetryMsg(rpt);
				rpt.resend();
				reported = true;
			}
		}
		return reported;
	}
	
	public void setServerId(String id)
	{
		sid = id;
	}
	
	public Bitmap getSenderAvator()
	{
		return fr.getAvatar();
	}

	@Override
	public void setPeers(MonetPeer me, MonetPeer him)
	{
		if(isIncoming())
		{
			fr = him;
			to = me;
		}
		else
		{
			fr = me;
			to = him;
		}
	}
	
	@Override
    public void toJSON(JSONStringer obj) throws JSONException
	{
		obj.key("messageType").value(1L);
		obj.key("msgId").value(getMsgId());
		obj.key("foreColor").value(foreColor);
		obj.key("incoming").value(isIncoming() ? 1 : 0);
		obj.key("sentStatus").value(deliver);
		obj.key("timeStamp").value(timestamp);
		obj.key("text").value(txtMsg);
		obj.key("uniqueId").value(sid);
	}
	
	/**
	 * Every key except uniqueId is read with get methods, so a missing key throws JSONException.
	 */
	public static final MoChatTextMessage fromJSON(JSONObject obj) throws JSONException
	{
		long id = obj.getLong("msgId");
		MoChatTextMessage msg = new MoChatTextMessage();
		msg.setId(id);
		msg.sid = obj.optString("uniqueId", Long.toString(id));
		msg.foreColor = obj.getInt("foreColor");
		msg.timestamp = obj.getLong("timeStamp");
		msg.txtMsg = obj.getString("text");
		int incoming = obj.getInt("incoming");
		msg.setOutgoing(0 == incoming);
		// Set after setOutgoing so the saved status replaces the 5 that setOutgoing assigns.
		msg.deliver = (byte)obj.getInt("sentStatus");
		return msg;
	}

	@Override
    public boolean needResend()
    {
		return 10000L < (Util.getCurtime()-lastTry);
    }

	/**
	 * Needs to to be set and resets lastTry, so needResend and isTimeout stay false for the next
	 * 10000.
	 */
	@Override
    public void resend()
    {
        MonetPacket pkt = PrivateChatPayload.genSendText(getMsgId(), this.to.getIntId(), txtMsg, flag);
		NetworkProxy.i().sendPacket(pkt);
		lastTry = Util.getCurtime();
    }

	@Override
    public String getMessageString()
    {
	    return sid;
    }

	@Override
    public void appendToJSON(JSONStringer root)
    {
    }

	@Override
    public boolean isTimeout()
    {
	    return 10000L < (Util.getCurtime()-lastTry);
    }
	
	public boolean needSerialize()
    {
	    return !fIsPushed;
    }
	
	public boolean IsPushed()
	{
		return fIsPushed;
	}
}
