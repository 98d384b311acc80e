/*
 * Process-wide registry of running TransferTasks. The static upload and download helpers build a
 * task, add it to the list and post it to IMHandler as message 24. Network replies arrive through
 * processPacket, which finds the task by id and passes the reply on. Tasks leave the list through
 * rmTask when they finish or are canceled, so later replies for them are dropped.
 */
package fentario.android.transfer;

import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.common.BytesReader;
import fentario.android.framework.IMHandler;

public class TransferProxy {
	private static TransferProxy ins = null;
	private ArrayList<TransferTask> tasks = new ArrayList<TransferTask>();

	public static final synchronized TransferProxy i() {
		if (ins == null) {
			ins = new TransferProxy();
		}
		return ins;
	}

	private final synchronized void addTask(TransferTask tk) {
		tasks.add(tk);
	}

	/**
	 * Linear search that returns null when no task has the id, for example after the task
	 * finished.
	 */
	private TransferTask getTaskById(int id) {
		TransferTask task = null;
		for (Iterator<TransferTask> iterator = tasks.iterator(); iterator.hasNext();) {
			task = iterator.next();
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

	void rmTask(TransferTask tk) {
		tasks.remove(tk);
	}

	public void cancelTask(int tid) {
		TransferTask tk = getTaskById(tid);
		if (tk != null) {
			tk.cancel();
		}
	}

	public static final void uploadFile(String fileName, String servPath, boolean q, boolean asyn,
			VMCallbackTask call) {
		TransferTask tk = new TransferTask(fileName, servPath, TransferTask.UPLOAD, asyn, q, call);
		TransferProxy.i().addTask(tk);
		// 24: run transfer task
		Message msg = IMHandler.i().obtainMessage(24);
		msg.obj = tk;
		msg.sendToTarget();
	}

	public static final void downloadFile(String fileName, String servPath, boolean q, boolean asyn,
			VMCallbackTask call) {
		TransferTask tk = new TransferTask(fileName, servPath, TransferTask.DOWNLOAD, asyn, q, call);
		TransferProxy.i().addTask(tk);
		Message msg = IMHandler.i().obtainMessage(24);
		msg.obj = tk;
		msg.sendToTarget();
	}

	/**
	 * DOWNLOADEX differs only in what the task reports on finish: a serialized array with url,
	 * path, name and status.
	 */
	public static final void downloadFileEx(String fileName, String servPath, boolean q, boolean asyn,
			VMCallbackTask call) {
		TransferTask tk = new TransferTask(fileName, servPath, TransferTask.DOWNLOADEX, asyn, q, call);
		TransferProxy.i().addTask(tk);
		Message msg = IMHandler.i().obtainMessage(24);
		msg.obj = tk;
		msg.sendToTarget();
	}

	public void processPacket(int act, int msgId, BytesReader brd) {
		TransferTask tk = getTaskById(msgId);
		if (tk != null) {
			tk.response(act, msgId, brd);
		}
		// The reader is finished even when no task matched.
		brd.finish();
	}
}
