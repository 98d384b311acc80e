/*
 * Keeps the process-wide list of file transfer tasks and routes incoming transfer packets to them.
 * processPacket dispatches on the action code: chunk replies are matched to a task by its numeric
 * id, while request, reply, resume and cancel packets either carry an id or uid for lookup or
 * create a new DownloadTask. Every read or change of the list happens inside a block synchronized
 * on it. loadTask and saveTask restore and persist the list as a JSON array in a private per-user
 * file, and saveTask empties the list after writing.
 */
package fentario.android.mochat;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.MoChatTransferMessage;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.FileTransferPayload;
import fentario.android.sys.MessageId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class TaskCenter {
	public final static boolean DEBUG = false;
	private final static String LOG_TAG = "[Task Center]";
	/**
	 * Created lazily by i(); loadTask and saveTask reach the list through this instance.
	 */
	private static TaskCenter ins = null;
	private ArrayList<TransferTask> tks = new ArrayList<TransferTask>();
	private TaskCenter(){
		
	}
	public final static TaskCenter i(){
		if(TaskCenter.ins == null) {
			TaskCenter.ins = new TaskCenter();
		}
		return TaskCenter.ins;
	}
	/**
	 * A task whose id is already listed is not added again, so restoring the same saved task twice
	 * keeps one entry.
	 */
	public final void addTask(TransferTask tk) {
		if(this.findTaskById(tk.getTaskId()) == null) {
			synchronized(tks) {
				tks.add(tk);
			}
		}
	}
	/**
	 * Linear scan under the list lock; returns null when no task has the id. Serves both locally
	 * issued ids and the msgId of chunk replies.
	 */
	public final TransferTask findTaskById(long id) {
		TransferTask tk = null;
		synchronized(tks) {
			for(TransferTask t : tks) {
				if(t.getTaskId() == id) {
					tk = t;
					break;
				}
			}
		}
		return tk;
	}
	/**
	 * Returns the first task whose server-assigned fileUid equals uid, or null.
	 */
	public final TransferTask findTaskByUId(String uid) {
		TransferTask tk = null;
		synchronized(tks) {
			for(TransferTask t : tks) {
				if(Util.stringEqual(uid, t.getFileUid())) {
					tk = t;
					break;
				}
			}
		}
		return tk;
	}
	/**
	 * Removes only the first task with the id; breaking right after remove stops the for-each loop
	 * from going on over the changed list.
	 */
	final void rmTask(int id) {
		synchronized(tks) {
			for(TransferTask t : tks) {
				if(t.getTaskId() == id) {
					tks.remove(t);
					break;
				}
			}
		}
	}
	/**
	 * Codes 3 and 4 carry chunk replies for the task named by msgId; 51 to 55 are control messages
	 * whose ids sit inside the payload. Other codes are ignored, and a ParseException from any
	 * handler is logged and the packet dropped.
	 */
	public void processPacket(int act, long msgId, BytesReader brd) {
		try {
			switch(act) {
				case 3:
					this.prcUploadFile(msgId, brd);
					break;
				case 4:
					this.prcDownloadFile(msgId, brd);
					break;
				case 51:
					this.prcOnRequest(brd);
					break;
				case 52:
					this.prcOnReply(brd);
					break;
				case 53:
					this.prcOnResumeUpload(brd);
					break;
				case 54:
					this.prcOnResumeDownload(brd);
					break;
				case 55:
					this.prcOnCancel(brd);
					break;
			}
		} catch (ParseException e) {
			MoLog.e(LOG_TAG, "malformed packet: " + e.getMessage());
		}
	}

	/**
	 * The rest of the reader goes to the task's response, which reads the status byte and chunk
	 * itself; replies for unknown ids are dropped.
	 */
	private final void prcUploadFile(long msgId, BytesReader brd) throws ParseException {
		TransferTask tk = this.findTaskById(msgId);
		if(tk != null) {
			tk.response(brd);
		}
	}
	/**
	 * Reads sender id, nick and file uid, then skips one string and one int. With no local task
	 * for the uid, a cancel is sent back so the peer stops resuming.
	 */
	private final void prcOnResumeDownload(BytesReader brd) throws ParseException {
		int mid = brd.readInt();
		String nick = brd.readShortString();
		String fuid = brd.readShortString();
		brd.readShortString();
		brd.readInt();
		TransferTask tk = TaskCenter.i().findTaskByUId(fuid);
		if(tk == null) {
			MonetPacket pkt = FileTransferPayload.genCancel(MessageId.getNextSId(), fuid);
			NetworkProxy.i().sendPacket(pkt);
		} else {
			// Adds the sender as an online contact when unknown, so a chat session can be opened
			// for it below.
			MonetPeer monPeer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
				if(monPeer == null){
					monPeer = new MonetPeer();
					monPeer.setNick(nick);
					monPeer.setAccId(mid);
					monPeer.setPresence((byte) 1);
					PrincipalGroupAdapter.I().AddOrUpdateContact(monPeer);
				}
			tk.setStatus(TransferTask.RESUME_DOWNLOAD);
			// Without an open chat, one is created and the transfer message added if it is absent;
			// the next chunk is requested only when the chat already exists.
			PrivateChat chat = PrincipalGroupAdapter.I().getPvtChatById(mid);
			if(chat == null){
				MonetPeer peer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
				if(peer != null){
					MonetPeer mine = PrincipalGroupAdapter.I().GetMine();
					chat = PrincipalGroupAdapter.I().newPrivateChatSession(peer,mine);
				}
				if(chat != null){
					MoChatTransferMessage msg = chat.FindTransferMsgByTaskID(tk.getTaskId());
					if(msg == null){
						msg = new MoChatTransferMessage(tk.getTaskId());;
						chat.addMsg(msg,
								1,
								msg.getTime());
					}
				}
			}else{
				tk.process();
			}
			// notify the mochat
			PrincipalGroupAdapter.I().PostDataChanged();
			CMDWrapper.updateChat(32);
		}
	}
	/**
	 * The ToMId string is skipped; the peer's offset replaces the task's own so the upload
	 * continues from the position the peer reports.
	 */
	private final void prcOnResumeUpload(BytesReader brd) throws ParseException {
		// FromMID, FromMName, ToMId, FileUId, Offset
		int mid = brd.readInt();
		String nick = brd.readShortString();
		brd.readShortString();
		String fuid = brd.readShortString();
		int offset = brd.readInt();
		TransferTask tk = TaskCenter.i().findTaskByUId(fuid);
		if(tk == null) {
			MonetPacket pkt = FileTransferPayload.genCancel(MessageId.getNextSId(), fuid);
			NetworkProxy.i().sendPacket(pkt);
		} else {
			MonetPeer monPeer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
			if(monPeer == null){
				monPeer = new MonetPeer();
				monPeer.setNick(nick);
				monPeer.setAccId(mid);
				monPeer.setPresence((byte) 1);
				PrincipalGroupAdapter.I().AddOrUpdateContact(monPeer);
			}
			tk.setStatus(TransferTask.RESUME_UPLOAD);
			tk.setOffset(offset);
			PrivateChat chat = PrincipalGroupAdapter.I().getPvtChatById(mid);
			if(chat == null){
				MonetPeer peer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
				if(peer != null){
					MonetPeer mine = PrincipalGroupAdapter.I().GetMine();
					chat = PrincipalGroupAdapter.I().newPrivateChatSession(peer,mine);
				}
				if(chat != null){
					MoChatTransferMessage msg = chat.FindTransferMsgByTaskID(tk.getTaskId());
					if(msg == null){
						msg = new MoChatTransferMessage(tk.getTaskId());;
						chat.addMsg(msg,
								1,
								msg.getTime());
					}
				}
			}
			// notify the mochat
			PrincipalGroupAdapter.I().PostDataChanged();
			CMDWrapper.updateChat(32);
		}
	}
	/**
	 * Same routing as prcUploadFile, reached through action code 4.
	 */
	private final void prcDownloadFile(long msgId, BytesReader brd) throws ParseException {
		TransferTask tk = this.findTaskById(msgId);
		if(tk != null) {
			tk.response(brd);
		}
	}

	/**
	 * A cancel for an unknown uid is ignored; otherwise the task's onCancel ends it.
	 */
	private final void prcOnCancel(BytesReader brd) throws ParseException {
		String fuid = brd.readShortString();
		TransferTask tk = this.findTaskByUId(fuid);
		if(tk != null) {
			tk.onCancel();
		}
	}
	/**
	 * Handles an incoming file offer: sender id, nick, file uid, name, size and a short preview
	 * become a DownloadTask shown in the sender's chat. No reply is sent here; the task's
	 * start(code) later sends acceptance or rejection.
	 */
	private final void prcOnRequest(BytesReader brd) throws ParseException {
		int mid = brd.readInt();
		String nick = brd.readShortString();
		String fuid = brd.readShortString();
		String fname = brd.readShortString();
		int size = brd.readInt();
		byte[] data = brd.readShortByte();
		MonetPeer monPeer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
		if(monPeer == null){
			monPeer = new MonetPeer();
			monPeer.setNick(nick);
			monPeer.setAccId(mid);
			monPeer.setPresence((byte) 1);
			PrincipalGroupAdapter.I().AddOrUpdateContact(monPeer);
		}

		// The constructor reduces fname to its last path component and picks a file name not yet
		// present in the output folder, prefixing (1), (2) and so on.
		final DownloadTask tk = new DownloadTask(mid, fuid, fname, size);
		tk.setPreview(data);
		this.addTask(tk);
		// now we check if there is any matched chat
		PrivateChat chat = PrincipalGroupAdapter.I().getPvtChatById(mid);
		MonetPeer peer = PrincipalGroupAdapter.I().GetMonetPeer(mid);
		if(peer != null){
			if(chat == null){
				MonetPeer mine = PrincipalGroupAdapter.I().GetMine();
				chat = PrincipalGroupAdapter.I().newPrivateChatSession(peer,mine);
			}
			if(chat != null) {
				MoChatTransferMessage msg = new MoChatTransferMessage(tk.getTaskId());
				chat.addMsg(msg, 4865, msg.getTime());
			}
		}
	}
	/**
	 * Answer to an upload request sent from here: flid is our fileLid, the decimal text of the
	 * task id, so it is parsed back to the numeric id. The server-assigned fuid is stored before
	 * setReply acts on the status byte.
	 */
	private final void prcOnReply(BytesReader brd) throws ParseException {
		brd.readInt();
		String flid = brd.readShortString();
		String fuid = brd.readShortString();
		int status = brd.readByte();
		String err = brd.readShortString();
		long tkId = Long.parseLong(flid);
		TransferTask tk = this.findTaskById(tkId);
		if(tk != null) {
			tk.setUId(fuid);
			tk.setReply(status, err);
			//notify the ui:upload.start
			CMDWrapper.updateChat(32);
		}
	}
	/**
	 * Serialises each task as one object of a JSON array via toObject; JSONStringer emits no line
	 * breaks, which lets loadTask read the whole array as a single line. On JSONException the
	 * trace is printed and the text built so far is returned.
	 */
	private final String toJSON() {
		JSONStringer root = new JSONStringer();
		try {
			JSONStringer digest = root.array();
			synchronized(tks) {
				for(TransferTask k : tks) {
					JSONStringer fw = digest.object();
					k.toObject(fw);
					fw.endObject();
				}
			}
			digest.endArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}
	/**
	 * A missing file means nothing was saved and is silent; other errors are printed, and tasks
	 * parsed before the failure stay in the list.
	 */
	public final void loadTask() {
		String fileName = ConfigProxy.getUser() + "_ft.json";
		InputStream is = null;
		try {
			is = StaticReg.appCtx.openFileInput(fileName);
			DataInputStream fis = new DataInputStream(is);
			String str = fis.readLine();
			fis.close();
			is.close();
			is = null;
			JSONArray global = new JSONArray(str);
			int cnt = global.length();
			for(int i = 0; i < cnt; i++) {
				// parseFrJson keeps the saved taskId, so addTask skips tasks already listed.
				TransferTask t = TransferTask.parseFrJson(global.getJSONObject(i));
				ins.addTask(t);
			}
		} catch (FileNotFoundException e) {
			// nothing to do
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore exception
				}
			}
		}
	}
	/**
	 * Writes the list under its lock and then clears it, so saving also resets the in-memory
	 * state; when writing throws, clear is not reached and the list stays as it was. Closing fos
	 * again in finally is harmless for an already closed stream.
	 */
	public final void saveTask() {
		String fileName = ConfigProxy.getUser() + "_ft.json";
		FileOutputStream fos = null;
		try {
			fos = StaticReg.appCtx.openFileOutput(fileName, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			synchronized(tks) {
				osw.write(ins.toJSON());
				osw.flush();
				osw.close();
				fos.flush();
				fos.close();
				tks.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore exception
				}
			}
		}
	}
}
