/*
 * A chat entry that stands for a transfer task. Its peer and task type are looked up from
 * TaskCenter when it is built, and it renders as a UITransferBlock. Only the message type and task
 * id are serialized; fromJSON rebuilds the message through the constructor, which looks the task
 * up again.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.mochat.TaskCenter;
import fentario.android.mochat.TransferTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MoChatTransferMessage extends AChatMessage
{
	private static final String TASK_ID = "taskId";
	
	private long taskId = 0;
	private MonetPeer peer = null;
	private byte fTaskType = 0;
	
	/**
	 * If TaskCenter does not know the id, peer stays null and the type stays 0, so isValid is
	 * false and both sender getters return null.
	 */
	public MoChatTransferMessage(long id)
	{
		super(259);
		taskId = id;
		TransferTask tk = TaskCenter.i().findTaskById(id);
		if(null != tk)
		{
			peer = PrincipalGroupAdapter.I().GetMonetPeer(tk.getMonetId());
			fTaskType = tk.getType();
		}
	}
	
	public final long getTaskID()
	{
		return taskId;
	}
	
	public String getSender()
	{
		return null == peer ? null : peer.getDisplay();
	}
	
	@Override
	public boolean isValid()
	{
		return null != peer;
	}
	
	@Override
	public UIUnitBlock toView(int foreColor)
	{
		// A new block is made on each call and none is kept, so clearViews has nothing to release.
		return new UITransferBlock(this);
	}
	
	@Override
	public void clearViews()
	{
	}
	
	@Override
	public boolean needSerialize()
	{
		return true;
	}
	
	@Override
	public boolean needUpdate()
	{
		return true;
	}
	
	public Bitmap getSenderAvator()
	{
		return null == peer ? null : peer.getAvatar();
	}
	
	@Override
    public void toJSON(JSONStringer obj) throws JSONException
	{
		obj.key("messageType").value(3L);
		obj.key(TASK_ID).value(taskId);
	}
	
	public static final MoChatTransferMessage fromJSON(JSONObject obj) throws JSONException
	{
		MoChatTransferMessage msg = new MoChatTransferMessage(obj.getLong(TASK_ID));
		return msg;
	}
	
	public byte GetTaskType()
	{
		return fTaskType;
	}
}
