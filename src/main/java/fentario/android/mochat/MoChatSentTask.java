/*
 * Turns the inherited str value, when it is non-null, into an outgoing transfer for one private
 * chat: perform builds an UploadTask for the chat id, hands it the preview and MIME type set
 * beforehand, registers it with TaskCenter, starts it, and posts a transfer message into the chat
 * history.
 */
package fentario.android.mochat;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.msg.MoChatTransferMessage;
import fentario.android.asyntask.BaseTask;

public class MoChatSentTask extends BaseTask {
    private PrivateChat chat = null;
    private byte[] preview = null;
    private String mimeType = "";
    public MoChatSentTask(PrivateChat cht) {
        super(16711682);
        this.chat = cht;
    }
    public final void setPreview(byte[] data){
    	preview = data;
    }
    public final void SetMimetype(String mime) {
    	mimeType = mime;
    }
    @Override
    public void perform() {
    	if(this.str != null) {
    		UploadTask tmp = new UploadTask(this.chat.getId(), this.str);
    		tmp.setPreview(this.preview);
    		tmp.mime = mimeType;
        	// Registered before start(0) so that replies routed by task id through TaskCenter can
        	// find the task.
        	TaskCenter.i().addTask(tmp);
        	tmp.start(0);
        	MoChatTransferMessage msg = new MoChatTransferMessage(tmp.getTaskId());
        	this.chat.addMsg(msg,
                6,
                    msg.getTime());
        	this.chat.SetHisDirty();
    	}
    }
    @Override
    public void  clear(){
    	this.chat = null;
    	this.preview = null;
    	super.clear();
    }
}
