package fentario.android.contact;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import fentario.android.StaticReg;
import fentario.android.asyntask.BaseTask;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.IMHandler;
import fentario.android.framework.MessageType;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.BrowserPacket;

/**
 * Uploads the address book to a page URL in pages of num contacts, one page per IM-thread beat
 * (IMHandler message 50). Every page of one upload is sent with the upload's GUID as its sid, so
 * the pages can be joined on the other side. At most one upload is pending. Its state is written
 * to a private file after each page, so it survives a restart. It only sends while online and
 * goes on after each login through reportGUID.
 */
public class BatchUploadTask {
	private static final String LOG_TAG = "[Batch Upload]";
	private static final String FILE_NAME = "contact_batch.upl";

	/**
	 * flags bit: send the pages as a submit (genUploadContactPacket) instead of post data
	 * (genPostContactPacket).
	 */
	private static final int FLAG_SUBMIT = 0x1;
	/**
	 * flags bit: read the SIM entries instead of the phone contacts.
	 */
	private static final int FLAG_SIM = 0x2;

	private static final int BEAT_INTERVAL = 3000; // 3s

	private static BatchUploadTask gTask = null;

	private final String guid;
	private final String dest;
	/**
	 * Rows per page; -1 sends the whole address book as one page.
	 */
	private final int num;
	private final int flags;
	/**
	 * The user logged in when the upload started. The upload is dropped if another user logs in.
	 */
	private final String user;
	/**
	 * next row to read
	 */
	private int offset = 0;
	/**
	 * first row of the last page sent; reportGUID goes back to it
	 */
	private int last = 0;
	/**
	 * Not kept across a restart.
	 */
	private BaseTask call = null;

	private BatchUploadTask(String guid, String dest, int num, int flags, String user) {
		this.guid = guid;
		this.dest = dest;
		this.num = num;
		this.flags = flags;
		this.user = user;
	}

	/**
	 * Replaces any pending upload. A null guid gets a new random one. A num of 0 or less sends
	 * everything in one page. call may be null; cancelling it stops the upload, and it is
	 * performed once the last page has been sent.
	 */
	public static final void startTask(String guid, String dest, int num, int flags, BaseTask call) {
		if (guid == null)
			guid = UUID.randomUUID().toString();
		BatchUploadTask tk = new BatchUploadTask(guid, dest, num > 0 ? num : -1, flags,
				ConfigProxy.getUser());
		tk.call = call;

		BatchUploadTask old;
		synchronized (BatchUploadTask.class) {
			old = gTask;
			gTask = tk;
			save(tk);
		}
		if (old != null && old.call != null)
			old.call.clear();

		MoLog.i(LOG_TAG, "Start " + guid + ", " + num + " per page");
		IMHandler.i().removeMessages(MessageType.UPLOAD_CONTACT_BEAT);
		IMHandler.i().sendEmptyMessage(MessageType.UPLOAD_CONTACT_BEAT);
	}

	/**
	 * The beat: sends the next page and re-arms itself until a short or empty page ends the
	 * upload. Offline it stops beating; reportGUID starts it again after the next login.
	 */
	public static final void check() {
		BatchUploadTask tk;
		final int start;
		synchronized (BatchUploadTask.class) {
			tk = gTask;
			if (tk == null)
				return;
			start = tk.offset;
		}

		if ((tk.call != null && tk.call.isCanceled())
				|| !Util.stringEqual(tk.user, ConfigProxy.getUser())) {
			MoLog.i(LOG_TAG, "Drop " + tk.guid);
			finish(tk, false);
			return;
		}

		if (!TCPHandler.isOnline())
			return;

		LinkedList<MoContact> page = (FLAG_SIM == (tk.flags & FLAG_SIM))
				? ContactProxy.getSimContactsByList(start, tk.num)
				: ContactProxy.getContactsByList(start, tk.num);
		final int read = page.size();

		// Entries without any number or email are not sent, but they still count as read rows.
		Iterator<MoContact> it = page.iterator();
		while (it.hasNext()) {
			if (!it.next().isUseful())
				it.remove();
		}

		if (page.size() > 0) {
			MonetPacket pkt = (FLAG_SUBMIT == (tk.flags & FLAG_SUBMIT))
					? BrowserPacket.genUploadContactPacket(tk.guid, tk.dest, page)
					: BrowserPacket.genPostContactPacket(tk.guid, tk.dest, page);
			NetworkProxy.i().sendPacket(pkt);
			MoLog.i(LOG_TAG, "Sent " + page.size() + " contacts from row " + start);
		}
		page.clear();

		synchronized (BatchUploadTask.class) {
			// A changed offset means reportGUID moved it back meanwhile; its beat goes on from there.
			if (gTask != tk || tk.offset != start)
				return;
			tk.last = start;
			tk.offset = start + read;
		}

		if (tk.num < 0 || read < tk.num) {
			finish(tk, true);
		} else {
			synchronized (BatchUploadTask.class) {
				if (gTask == tk)
					save(tk);
			}
			IMHandler.i().removeMessages(MessageType.UPLOAD_CONTACT_BEAT);
			IMHandler.i().sendEmptyMessageDelayed(MessageType.UPLOAD_CONTACT_BEAT, BEAT_INTERVAL);
		}
	}

	/**
	 * Called after each successful login. A pending upload, restored by load() or stopped while
	 * offline, goes on under the same GUID. The login clears the packets queued before it, so
	 * the last page sent may never have left; the upload resumes from that page.
	 */
	public static final void reportGUID() {
		synchronized (BatchUploadTask.class) {
			if (gTask == null)
				return;
			gTask.offset = gTask.last;
			MoLog.i(LOG_TAG, "Resume " + gTask.guid + " from row " + gTask.offset);
		}
		IMHandler.i().removeMessages(MessageType.UPLOAD_CONTACT_BEAT);
		IMHandler.i().sendEmptyMessage(MessageType.UPLOAD_CONTACT_BEAT);
	}

	/**
	 * Restores the upload pending when the app stopped. It waits for the login, which calls
	 * reportGUID. A missing file means nothing is pending; a broken one is deleted.
	 */
	public static final void load() {
		InputStream is = null;
		BytesReader brd = null;
		try {
			is = StaticReg.appCtx.openFileInput(FILE_NAME);
			int byteLen = is.available();
			byte[] data = new byte[byteLen];
			is.read(data, 0, byteLen);
			is.close();
			is = null;

			brd = new BytesReader(data);
			String guid = brd.readVarchar();
			String dest = brd.readString();
			int num = brd.readInt();
			int flags = brd.readInt();
			String user = brd.readString();
			BatchUploadTask tk = new BatchUploadTask(guid, dest, num, flags, user);
			tk.offset = brd.readInt();
			tk.last = brd.readInt();

			synchronized (BatchUploadTask.class) {
				if (gTask == null)
					gTask = tk;
			}
			MoLog.i(LOG_TAG, "Pending " + guid + " at row " + tk.offset);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Error in loading the pending upload", e);
			StaticReg.appCtx.deleteFile(FILE_NAME);
		} finally {
			if (brd != null)
				brd.finish();
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * The caller holds the class lock.
	 */
	private static final void save(BatchUploadTask tk) {
		BytesWriter bwr = new BytesWriter();
		FileOutputStream fos = null;
		try {
			bwr.writeVarChar(tk.guid);
			bwr.writeIntString(tk.dest);
			bwr.writeInt(tk.num);
			bwr.writeInt(tk.flags);
			bwr.writeIntString(tk.user);
			bwr.writeInt(tk.offset);
			bwr.writeInt(tk.last);

			fos = StaticReg.appCtx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fos.write(bwr.toByteArray());
			fos.flush();
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Error in saving the pending upload", e);
		} finally {
			try {
				bwr.close();
			} catch (Throwable t) {
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Forgets the upload and its file. The callback runs only when the upload was completed.
	 */
	private static final void finish(BatchUploadTask tk, boolean done) {
		synchronized (BatchUploadTask.class) {
			if (gTask != tk)
				return;
			gTask = null;
			StaticReg.appCtx.deleteFile(FILE_NAME);
		}
		if (done)
			MoLog.i(LOG_TAG, "Done " + tk.guid + ", " + tk.offset + " rows");
		if (tk.call != null) {
			if (done && !tk.call.isCanceled())
				tk.call.perform();
			tk.call.clear();
		}
	}
}
