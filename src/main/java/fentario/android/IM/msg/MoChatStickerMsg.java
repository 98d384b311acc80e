/*
 * A sticker chat message whose picture is loaded from IMCache or fetched at the default sticker
 * size. It can be sent again on a retry timer through the IResend methods. Outgoing stickers take
 * status 5 and register with MoChatMessageProxy so that updates by id reach them.
 * reportDeliverStatus sends delivery or read reports back to the sender. toJSON and fromJson save
 * and restore it; peers are restored separately through setPeers.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import java.util.HashMap;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.StickerAdapter;
import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MoChatStickerMsg extends AImageMessage implements ImageRequest.IImageRequestHandler, IMoChatMessage, IResend
{
	private UIMoChatBlock fView = null;
	protected MonetPeer fromPeer = null;
	protected MonetPeer toPeer = null;
	private String sID = "";
	private byte fDeliverStatus = 3;
	protected String fViewActionUrl = "";
	/**
	 * Set at construction and reset by resend; needResend and isTimeout measure from it.
	 */
	private long fLastTry = Util.getCurtime();
	
	private static final String IMAGE_URL = "image_url";
	
	private static final String VIEW_ACTION_URL = "view_action_url";
	
	public MoChatStickerMsg(Bitmap img, String sticker_url, String action_url, long timeStamp)
	{
		// When no bitmap is given, the waiting image is shown, and cached bytes are queued for
		// delayed decoding rather than decoded at once.
		super(6, 256, (null == img ? GetDefWaitingImage() : img), sticker_url);
		setTime(timeStamp);
		fViewActionUrl = action_url;
		this.SetImageUrl(sticker_url, null == img);
	}
	
	public MoChatStickerMsg(Bitmap img, String sticker_url, String action_url)
	{
		this(img, sticker_url, action_url, Util.getCurtime());
		// Uses the local message id as the server id until setServerId replaces it.
		sID = Long.toString(getMsgId());
	}
	
	@Override
    public void Clear()
    {
		if(null != fView)
		{
			fView.Clear();
			fView = null;
		}
		super.Clear();
    }
	
	/**
	 * Stores the sticker URL in imgUrl, which resend and toJSON also use. A cache miss starts a
	 * fetch that is handled by SetImages. A hit is decoded with delay or at once, as delayDecode
	 * says.
	 */
	private void SetImageUrl(String url, boolean delayDecode)
	{
		imgUrl = url;
		if(StringUtils.isEmpty(url))
		{
			UpdateImage(null);
		}
		else
		{
			byte[] data = IMCache.gInstance.readCacheB(imgUrl);
			if(null == data)
			{
				ImageRequest req = new ImageRequest(this);
				req.PageUrl = "";
				req.RequestInfos = new HashMap<String, short[]>(1);
				req.RequestInfos.put(this.imgUrl, new short[] {StickerAdapter.GetDefStickerSize(), 0});  //JUST NEED 1 RESOLUTION
				CMDWrapper.fetchImgs1by1(req, 0);
			}
			else
			{
				if(delayDecode)
				{
					super.SetDataTobeDecoded(data);
				}
				else
				{
					super.SetDataTobeDecodedWithoutDelay(data);
				}
				
			}
		}
	}
	
	@Override
	public void DeleteCache()
	{		
	}
	
	@Override
    public void UpdateImage(Bitmap b)
    {
    	this.bmp = b;
    	if(null != fView)
    	{
    		fView.updateImage(bmp);
    	}
    }
	
	public String getReceiver()
	{
		return toPeer.getDisplay();
	}
	
	public String getSender()
	{
		return fromPeer.getDisplay();
	}
	
	public Bitmap getSenderAvator()
	{
		return fromPeer.getAvatar();
	}
	
	@Override
	public UIUnitBlock toView(int foreColor)
	{
		if(null == fView)
		{
			fView = new UIMoChatBlock(this);
		}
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
	public boolean isValid()
	{
		return null != fromPeer;
	}
	
	@Override
	public void setPeers(MonetPeer me, MonetPeer him)
	{
		if(isIncoming())
		{
			fromPeer = him;
			toPeer = me;
		}
		else
		{
			fromPeer = me;
			toPeer = him;
		}
	}
	
	/**
	 * Status 5 and the proxy registration happen only for outgoing, so updateDeliverStatus can
	 * find this message by getMsgId.
	 */
	@Override
	public void setOutgoing(boolean outgoing)
	{
		super.setOutgoing(outgoing);
		if(outgoing)
		{
			fDeliverStatus = 5;
			MoChatMessageProxy.regMessage(getMsgId(), this);
		}
	}
		
	@Override
	public boolean needSerialize()
	{
		return true;
	}
	
	@Override
    public void toJSON(JSONStringer obj) throws JSONException
	{
		obj.key("messageType").value(6L);
		obj.key("msgId").value(getMsgId());
		obj.key("incoming").value(isIncoming() ? 1 : 0);
		obj.key("timeStamp").value(timestamp);
		obj.key("uniqueId").value(sID);
		obj.key("sentStatus").value(fDeliverStatus);
		
		obj.key(VIEW_ACTION_URL).value(this.fViewActionUrl);
		
		if(!StringUtils.isEmpty(this.imgUrl))
		{
			obj.key(IMAGE_URL).value(this.imgUrl);	
		}
	}
	
	/**
	 * It is built with an empty URL so the constructor starts no fetch, then the saved URL is
	 * loaded with delayed decoding.
	 */
	public static MoChatStickerMsg fromJson(JSONObject obj) throws JSONException
	{
		long msgId = obj.getLong("msgId");
		MoChatStickerMsg _msg = new MoChatStickerMsg(null, "", obj.optString(VIEW_ACTION_URL));
		_msg.setId(msgId);
		_msg.setTime(obj.optLong("timeStamp"));
		
		_msg.SetImageUrl(obj.optString(IMAGE_URL), true);
				
		_msg.setOutgoing(obj.optInt("incoming", 0) == 0);
		_msg.setServerId(obj.optString("uniqueId", Long.toString(msgId)));
		
		// Set after setOutgoing, so the saved status replaces the 5 that setOutgoing assigns; a
		// missing key gives 4.
		_msg.fDeliverStatus = (byte)obj.optInt("sentStatus", 4);  //mark is read, don't get here
		
		return _msg;
	}
	
	/**
	 * Caches and decodes the fetched bytes for imgUrl and signals a data change, then always
	 * empties the passed map.
	 */
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages)
	{
		ImageCacheItem item = htUrlImages.get(this.imgUrl);
		if(null != item && null != item.fData)
		{
			IMCache.gInstance.writeCache(this.imgUrl, item.fData, 0, item.fData.length);
			super.SetDataTobeDecoded(item.fData);
			PrincipalGroupAdapter.I().PostDataChanged();
		}
		htUrlImages.clear();
	}
	
	/**
	 * Always stores the status. With dirty set, it marks the matching private chat through
	 * SetHisDirty, but only for an outgoing sticker whose toPeer is known; other cases just log
	 * when debug is on.
	 */
	public void setDeliverStatus(byte status, boolean dirty)
	{
		fDeliverStatus = status;
		if(dirty)
		{
			if(!isIncoming() && null != toPeer)
			{
				PrivateChat _sess = PrincipalGroupAdapter.I().getPvtChatById(toPeer.getIntId());
				if(null != _sess)
				{
					_sess.SetHisDirty();
				}
				else
				{
					if(OptionFlag.IsDebugEnabled())
					{
						MoLog.i("MOCHATSTICKER", "cannot set dirty session: session not found");
					}
				}
			
			}
			else
			{
				if(OptionFlag.IsDebugEnabled())
				{
					MoLog.i("MOCHATSTICKER", "can not found [img]"+isIncoming());
				}
			}
		}
	}
	
	public byte getDeliverStatus()
	{
		return fDeliverStatus;
	}
	
	/**
	 * Acts only while the status is 3. Status 3 sends a report packet with byte 1 to fromPeer,
	 * keeps the status and returns false. Status 4 sets 4, registers a ReadReport with
	 * MessageRetryProxy, sends it at once and returns true. Other values do nothing.
	 */
	public boolean reportDeliverStatus(byte status)
	{
		boolean reported = false;
		if(3 == fDeliverStatus) //SHOW
		{
			if(3 == status) //DEVLER
			{
				MonetPacket pkt = PrivateChatPayload.genReportStatus(sID, fromPeer.getIntId(), (byte)1);
				NetworkProxy.i().sendPacket(pkt);
			}
			else if(4 == status && 3 == fDeliverStatus) //READ
			{
				fDeliverStatus = 4;
				ReadReport rpt = new ReadReport(sID, fromPeer.getIntId());
				MessageRetryProxy.regRetryMsg(rpt);
				rpt.resend();
				reported = true;
			}
		}
		return reported;
	}
	
	public void setServerId(String sid)
	{
		sID = sid;
	}
	
	public String getMessageString()
	{
		return sID;
	}

	@Override
    public boolean IsPushed()
    {
	    return false;
    }
	
	@Override
    public void appendToJSON(JSONStringer root)
    {
    }

	/**
	 * True when more than 10000 has passed, as measured by Util.getCurtime, since construction or
	 * the last resend.
	 */
	@Override
    public boolean needResend()
    {
		return 10000L < (Util.getCurtime()-fLastTry);
    }

	@Override
    public boolean isTimeout()
    {
	    return 10000L < (Util.getCurtime()-fLastTry);
    }

	/**
	 * Needs toPeer set through setPeers. Resetting fLastTry restarts the 10000 window used by
	 * needResend and isTimeout.
	 */
	@Override
    public void resend()
    {
        MonetPacket pkt = PrivateChatPayload.genSendSticker(getMsgId(), this.toPeer.getIntId(), this.imgUrl, this.fViewActionUrl);
		NetworkProxy.i().sendPacket(pkt);
		fLastTry = Util.getCurtime();
    }
}
