/*
 * Writes to one socket. It sends a login packet first, then idles until ackLogin is called, and
 * after that drains TCPHandler's queue, sending a ping whenever the queue stays empty.
 * lastWriteTime is set to Long.MAX_VALUE around every write, so IsBusy reports true and
 * operTimeout reports false while a write is in progress. Any failure stops the loop and passes
 * this socket's id to TCPHandler.encounterException; failures other than interruption also hand
 * msg to TCPHandler.resendPacket.
 */
package fentario.android.net;

import android.os.SystemClock;

import java.net.Socket;
import java.net.SocketTimeoutException;

import fentario.android.common.StreamWriter;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.payload.LoginPayload;
import fentario.android.payload.SystemPayload;

public class SocketWriteThread extends Thread {

    public static final int PINGPONG_INTERVAL = 300000;
    private static final int LOGIN_WAIT_INTERVAL = 20000;
    private Socket socket = null;
    private int sId = 0;
    private long lastWriteTime = SystemClock.elapsedRealtime();
    /**
     * Volatile so the run loop sees changes made by ackLogin or setStop from other threads.
     */
    private volatile boolean waitForLogin = true;
    private volatile boolean runFlag = true;
    private boolean running = false;
    private String LOG_TAG;

    public SocketWriteThread() {
    }

    public SocketWriteThread(Socket socket, int sID) {
        this.socket = socket;
        this.sId = sID;
        LOG_TAG = "[Send Thread " + sID + "]";
    }

    public final boolean operTimeout(long timeout) {
        long now = SystemClock.elapsedRealtime();
        return now - lastWriteTime > timeout;
    }

    public final boolean IsBusy() {
        return this.lastWriteTime == Long.MAX_VALUE;
    }

    public final void ackLogin() {
        waitForLogin = false;
    }

    public synchronized void setStop() {
        runFlag = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    private void refill(MonetPacket packet) {
        TCPHandler.resendPacket(packet);
    }

    @Override
    public void run() {
        // Holds the packet in flight and is nulled after each send step, so the Throwable handler
        // gives refill that packet, or null when the failure happens outside a send.
        MonetPacket msg = null;
        running = true;
        runFlag = true;

        MoLog.i(LOG_TAG, "write thread start");
        try {
            StreamWriter writer = new StreamWriter(socket.getOutputStream());
            MonetPacket pkt = LoginPayload.genLoginPacket(ConfigProxy.getUser(), ConfigProxy.getMD5Pwd());
            lastWriteTime = Long.MAX_VALUE;
            writer.writePacket(pkt);
            // Restarting the clock after the login write starts the LOGIN_WAIT_INTERVAL countdown.
            // For example, if login is sent at 1000 ms with no ack, then at 21001 ms the check
            // 20000 < 20001 throws.
            lastWriteTime = SystemClock.elapsedRealtime();
            MoLog.i(LOG_TAG, "Send login packet");

            while (runFlag) {

                if (!waitForLogin) {
                    synchronized (TCPHandler.queue) {
                        // The thread waits only when the queue is empty, so queued work is not
                        // delayed. wait gives up the queue lock and returns on notification or
                        // after PINGPONG_INTERVAL (300000 ms).
                        if (TCPHandler.queue.isEmpty())
                            TCPHandler.queue.wait(PINGPONG_INTERVAL);
                    }

                    if ((msg = TCPHandler.getPacket()) != null) {
                        lastWriteTime = Long.MAX_VALUE;
                        writer.writePacket(msg);
                        // Only packets with a nonzero SendMsgId are registered with
                        // TCPHandler.NeedResponse; the ping below registers 1.
                        if (msg.SendMsgId != 0)
                            TCPHandler.NeedResponse(msg.SendMsgId);
                        // The payload is released after sending unless the packet's KeepData flag
                        // asks to keep it.
                        if (!msg.KeepData)
                            msg.payload = null;
                    } else {
                        // Nothing queued: keep the connection alive
                        msg = SystemPayload.getPingpong();
                        lastWriteTime = Long.MAX_VALUE;
                        writer.writePacket(msg);
                        TCPHandler.NeedResponse(1L);
                        if (OptionFlag.IsDebugEnabled())
                            MoLog.i(LOG_TAG, "PINGPONG");
                    }

                    lastWriteTime = SystemClock.elapsedRealtime();
                    msg = null;
                } else {
                    // Until login is acknowledged, the loop polls every 100 ms. This timeout
                    // exception is caught by the Throwable handler, which stops the thread and
                    // reports the socket.
                    if (LOGIN_WAIT_INTERVAL < SystemClock.elapsedRealtime() - lastWriteTime)
                        throw new SocketTimeoutException("Wait for login result timeout");
                    Thread.sleep(100);
                }
            }

        } catch (InterruptedException e) {
            lastWriteTime = SystemClock.elapsedRealtime();
            setStop();
            MoLog.e(LOG_TAG, "Interrupted, stop write thread", e);
            TCPHandler.encounterException(0, sId);
        } catch (Throwable e) {
            lastWriteTime = SystemClock.elapsedRealtime();
            setStop();
            refill(msg);
            MoLog.e(LOG_TAG, "Exception, stop write thread", e);
            TCPHandler.encounterException(0, sId);
        } finally {
            running = false;
            MoLog.i(LOG_TAG, "quit write thread");

        }
    }
}
