/*
 * A chat notification message with a title, content, action URL and an optional picture that is
 * read from IMCache or fetched and then decoded. The action URL sits in the base class's URL slot
 * and the picture URL sits in fImageUrl. Fetched bytes come back through SetImages, which caches
 * and decodes them. toJSON and fromJson save and restore the message. The delivery status moves
 * only once, away from 3, in reportDeliverStatus.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import java.util.HashMap;

import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MoChatNotificationMsg extends AImageMessage implements ImageRequest.IImageRequestHandler, IMoChatMessage
{
	private UIMoChatBlock fView = null;
	protected MonetPeer fromPeer = null;
	protected MonetPeer toPeer = null;
	private String sID = "";
	private String fImageUrl = "";
	
	private static final String IMAGE_URL = "image_url";
	private static final String ACTION_URL = "action";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String APP_ICON_URL = "appIconUrl";
	
	protected String fTitle = "";
	protected String fContent = "";
	protected String fAppIconUrl = "";
	
	protected boolean fIsSentByMySelf = false;
	/**
	 * Starts at 3; reportDeliverStatus changes it only while it is still 3, and fromJson
	 * overwrites it.
	 */
	private byte fDeliverStatus = 3;
	
	public MoChatNotificationMsg(String title, String content, String actionUrl)
	{
		// Type 5 matches the messageType that toJSON writes. The action URL passed here is what
		// toJSON later writes from imgUrl under the action key.
		super(5, 256, MoChatImageMessage.GetDefWaitingImage(), actionUrl);
		fTitle = title;
		fContent = content;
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
	 * An empty URL clears the bitmap. On a cache hit the bytes are queued for decoding. On a miss,
	 * a one-entry ImageRequest is sent with this object as handler, and the result comes back in
	 * SetImages.
	 */
	public void SetImageUrl(String urlImg)
	{
		fImageUrl = urlImg;
		if(StringUtils.isEmpty(urlImg))
		{
			UpdateImage(null);
		}
		else
		{
			byte[] data = IMCache.gInstance.readCacheB(fImageUrl);
			if(null == data)
			{
				ImageRequest req = new ImageRequest(this);
				req.PageUrl = "";
				req.RequestInfos = new HashMap<String, short[]>(1);
				req.RequestInfos.put(fImageUrl, new short[] {0, 0});  //JUST NEED 1 RESOLUTION
				CMDWrapper.fetchImgs1by1(req, 0);
			}
			else
			{
				SetDataTobeDecoded(data);
			}
		}
	}
	
	@Override
	public void DeleteCache()
	{
		if(!StringUtils.isEmpty(fImageUrl))
		{
			IMCache.gInstance.delCache(fImageUrl);
		}
	}
	
	/**
	 * Stores the bitmap and pushes it into the view only if toView has already built one.
	 */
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
	
	public String GetContent()
	{
		return fContent;
	}
	
	/**
	 * Builds one view on first call and returns that same view afterwards until clearViews or
	 * Clear drops it.
	 */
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
	
	/**
	 * The message's direction decides which side is sender: for incoming, "him" becomes fromPeer,
	 * so isValid and getSender depend on this having been called.
	 */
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
	
	@Override
	public boolean needSerialize()
    {
	    return true;
    }
	
	/**
	 * Optional keys are written only when they are non-empty; fromJson reads missing ones back as
	 * empty strings.
	 */
	@Override
    public void toJSON(JSONStringer obj) throws JSONException
	{
		obj.key("messageType").value(5L);
		obj.key("msgId").value(getMsgId());
		obj.key("incoming").value(isIncoming() ? 1 : 0);
		obj.key("timeStamp").value(timestamp);
		obj.key("uniqueId").value(sID);
		obj.key("sentStatus").value(fDeliverStatus);
		obj.key(ACTION_URL).value(this.imgUrl);
		obj.key(TITLE).value(fTitle);
		if(!StringUtils.isEmpty(fImageUrl))
		{
			obj.key(IMAGE_URL).value(fImageUrl);	
		}
		if(!StringUtils.isEmpty(fContent))
		{
			obj.key(CONTENT).value(fContent);
		}
		if(!StringUtils.isEmpty(fAppIconUrl))
		{
			obj.key(APP_ICON_URL).value(fAppIconUrl);
		}
	}
	
	/**
	 * A missing incoming key defaults to 0 and therefore to outgoing. A missing uniqueId falls
	 * back to the msgId text.
	 */
	public static MoChatNotificationMsg fromJson(JSONObject obj) throws JSONException
	{
		long msgId = obj.getLong("msgId");
		MoChatNotificationMsg _msg = new MoChatNotificationMsg(obj.optString(TITLE, ""), obj.optString(CONTENT, ""), obj.optString(ACTION_URL, ""));
		_msg.setId(msgId);
		_msg.setTime(obj.optLong("timeStamp"));
		
		// optString gives an empty string when the key is absent, which makes SetImageUrl clear
		// the image instead of fetching.
		_msg.SetImageUrl(obj.optString(IMAGE_URL));
				
		_msg.setOutgoing(obj.optInt("incoming", 0) == 0);
		_msg.setServerId(obj.optString("uniqueId", Long.toString(msgId)));
		
		_msg.fDeliverStatus = (byte)obj.optInt("sentStatus", 4);  //mark is read, don't get here
		
		return _msg;
	}
	
	/**
	 * Handles fetched images. When bytes exist for fImageUrl, they are cached under that URL,
	 * queued for decoding, and the adapter is told its data changed. The map is cleared whether or
	 * not anything matched.
	 */
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages)
	{
		ImageCacheItem item = htUrlImages.get(fImageUrl);
		if(null != item && null != item.fData)
		{
			IMCache.gInstance.writeCache(fImageUrl, item.fData, 0, item.fData.length);
			SetDataTobeDecoded(item.fData);
			PrincipalGroupAdapter.I().PostDataChanged();
		}
		htUrlImages.clear();
	}
	
	public void setDeliverStatus(byte status, boolean dirty)
	{
	}
	
	public byte getDeliverStatus()
	{
		return fDeliverStatus;
	}
	
	/**
	 * Changes the status only from 3 to a different value, so 3 with 4 sets 4 and returns true, 3
	 * with 3 returns false, and any later call returns false. No packet is sent.
	 */
	public boolean reportDeliverStatus(byte status)
	{
		boolean reported = false;
		if(3 == fDeliverStatus && fDeliverStatus != status)
		{
			fDeliverStatus = status;
			reported = true;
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
	
	public String GetTitle() { return fTitle;}
}
