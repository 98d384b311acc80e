/*
 * Reads packets from one socket in a loop and hands each one to PacketAgent.procPacket until it is
 * stopped or a read fails. lastReadTime also serves as a busy marker: the read callback sets it to
 * Long.MAX_VALUE, and it is reset to the current clock after each packet or failure. On any
 * exception the loop stops and TCPHandler.encounterException is given this socket's id.
 */
package fentario.android.net;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.Socket;

import fentario.android.agent.PacketAgent;
import fentario.android.common.StreamReader;
import fentario.android.log.MoLog;

public class SocketReadThread extends Thread {
	private Socket socket = null;
	private long lastReadTime = SystemClock.elapsedRealtime();
	private boolean running = false;
	private boolean runFlag = true;
	private String LOG_TAG;
	private int sId = 0;
	// Marks the thread as busy once a packet starts arriving
	private Runnable fStartReadCallback = new Runnable() {
		@Override
		public void run() {
			lastReadTime = Long.MAX_VALUE;
		}
	};


	public SocketReadThread() {
	}

	public SocketReadThread(Socket socket, int SocketId) {
		this.socket = socket;
		sId = SocketId;
		LOG_TAG = "[Receive Thread " + SocketId + "]";
	}

	/**
	 * While the thread is busy, lastReadTime is Long.MAX_VALUE, so now minus it is negative and
	 * this returns false. For example, now=5000, lastReadTime=1000 and timeout=3000 give 4000 >
	 * 3000, which is true.
	 */
	public final boolean operTimeout(long timeout) {
		long now = SystemClock.elapsedRealtime();
		return now - lastReadTime > timeout;
	}

	public final void setStop() {
		runFlag = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void setSocket(Socket s) {
		socket = s;
	}

	public final boolean IsBusy() {
		return this.lastReadTime == Long.MAX_VALUE;
	}

	@Override
	public void run() {
		Looper.prepare();

		running = true;
		runFlag = true;
		try {
			StreamReader reader = new StreamReader(socket.getInputStream());
			while (runFlag) {

				MonetPacket packet = reader.readPacket(0, fStartReadCallback);
				// Resetting here clears the busy marker set by the callback and restarts the
				// timeout measure from the moment this packet finished arriving.
				lastReadTime = SystemClock.elapsedRealtime();
				PacketAgent.procPacket(packet);
			}
		} catch (IOException e) {
			lastReadTime = SystemClock.elapsedRealtime();
			MoLog.e(LOG_TAG, "IOException", e);
			setStop();
			TCPHandler.encounterException(0, sId);
		} catch (InterruptedException e2) {
			lastReadTime = SystemClock.elapsedRealtime();
			MoLog.e(LOG_TAG, "Current thread is interrupted", e2);
			setStop();
			TCPHandler.encounterException(0, sId);
		} catch (Throwable e3) {
			lastReadTime = SystemClock.elapsedRealtime();
			MoLog.e(LOG_TAG, "Current thread encountered exception", e3);
			setStop();
			TCPHandler.encounterException(0, sId);
		} finally {
			running = false;
			MoLog.i(LOG_TAG, "quit recv thread");
		}
	}

}
