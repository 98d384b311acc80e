/*
 * Keeps one TCP connection to the configured server alive on a looper thread, driven by messages
 * that the public static helpers post to the singleton handler. createConnection opens a socket,
 * trying the main address first and then pooled "socket" endpoints, and starts a read thread and a
 * write thread that share a socket id; those threads report failures through encounterException.
 * Outgoing packets wait in the static queue, which is filled here and drained through getPacket.
 * The mode and workStatus fields decide whether a dropped link is rebuilt. Delayed
 * CHECK_CONN_LATER, CHECK_RESPONSE and CHECK_PP_RESPONSE messages retry connects and probe silent
 * links with a ping packet.
 */
package fentario.android.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;

import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.framework.MessageType;
import fentario.android.framework.UIHandler;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;
import fentario.android.payload.SystemPayload;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.TSLProxy;

public class TCPHandler extends Handler
{
	private static final String LOG_TAG = "[TCP Handler]";
	private static final boolean DEBUG = false;

	/**
	 * In MODE_REST a dropped link is left down; in MODE_WORKING, procException and
	 * detectConnection rebuild it.
	 */
	private static final byte MODE_REST = 0;// only offline pp
	private static final byte MODE_WORKING = 1;// dynamicly monitor connection

	/**
	 * CHECK_CONN_DELAY spaces the CHECK_CONN_LATER retries. CHECK_RESP_DELAY is how long an id
	 * registered by NeedResponse may wait before a ping probe is sent.
	 */
	private static final long CHECK_CONN_DELAY = 8000;
	private static final long CHECK_RESP_DELAY = 20000;

	// handle one message at a time
	// always try reconnect after disconnected, if not timeout since last
	// user request
	// close socket, clear packet and make it MODE_REST

	public static final int READ_TIMEOUT_MSECS = 6 * 60 * 1000; // throw
																// socket
																// timeout if
																// no data
																// come in 6
																// min
	public static final int SO_LINGER_SECS = 5;

	/**
	 * Bumped for every new socket and by every cleanConnection, so a failure reported by the
	 * threads of an older socket carries a stale id and procException ignores it.
	 */
	private static int curSocketId = 0;

	public static final int CREATE_NEW_CONNECTION = 0x0001; // arg1
	public static final int DISCONNECT_CONNECTION = 0x0002; // arg1
	public static final int CONNECTION_EXCEPTION = 0x0003;
	public static final int CONNECTION_CHANGE = 0x0004;
	public static final int LOGIN_RESULT = 0x0005; // arg1
	public static final int BEEN_KICKED_OUT = 0x0006;
	public static final int ENTER_REST_MODE = 0x0007;
	public static final int SEND_PACKET = 0x0008;
	private static final int CANCEL_PACKET = 0x0009;
	private static final int CHECK_CONN_LATER = 10;
	private static final int CHECK_RESPONSE = 11;
	private static final int CHECK_PP_RESPONSE = 12;

	/**
	 * Values of workStatus. isOnline counts only WORKING_ONLINE together with MODE_WORKING.
	 */
	public static final byte WORKING_UNSPECIFIED = 0;
	public static final byte WORKING_ONLINE = 1;
	public static final byte WORKING_OFFLINE_EXCEPTION = 2;
	public static final byte WORKING_OFFLINE_DISCONNECT_BY_SERVER = 3;
	public static final byte WORKING_OFFLINE_NETWORK_CHANGE = 4;
	public static final byte WORKING_FORCE_DROPLINE = 5;
	public static final byte WORKING_CONNECTING = 6;

	// ///_ARG3_FLAG ////
	public static final int EXCEPTION_TYPE_MASK = 0x00ff;
	/**
	 * The flag given to encounterException keeps the exception type in the low byte and the
	 * reporting thread in bits 8 to 11.
	 */
	public static final int THREAD_TYPE_MASK = 0x0f00;
	public static final int READ_THREAD = 0x0000;
	public static final int WRITE_THREAD = 0x0100;
	// ///_ARG_FLAG ////
	public static final int LOGIN_FAILED = 0x0000;
	public static final int LOGIN_SUCCEED = 0x0001;
	// ///_ARG3_FLAG ////
	public static final int CLEAR_MESSAGE_QUEUE = 0x0001;
	/**
	 * Bit flags for connect and disConnect, which may be combined. For example,
	 * ForceDropline(true) sends FORCE_DROPLINE | CLEAR_MESSAGE_QUEUE | KICK_OUT_IM_AT_ONCE =
	 * 0x0001 | 0x0002... no: 0x0004 | 0x0001 | 0x0008 = 0x000D.
	 */
	public static final int FORCE_CREATE_NEW = 0x0002;
	public static final int FORCE_DROPLINE = 0x0004;
	public static final int KICK_OUT_IM_AT_ONCE = 0x0008;

	public static final byte MOBILE_AVAILABLE = 0x0001;
	public static final byte WIFI_AVAILABLE = 0x0002;
	public static final byte WIMAX_AVAILABLE = 0x0004;

	private static TCPHandler ins = null;

	// Record message IDs waiting for response
	private static ArrayList<Long> fMsgIds = new ArrayList<Long>();

	private byte mode = MODE_REST;
	private boolean fClearPacketsAfterLogin = false;
	private byte workStatus = WORKING_UNSPECIFIED;

	private Socket socket = null;
	private SocketReadThread recv = null;
	private SocketWriteThread wrtr = null;

	/**
	 * Shared with other threads. Every access locks the list itself, and each add calls notify to
	 * wake one waiting thread.
	 */
	static LinkedList<MonetPacket> queue = new LinkedList<MonetPacket>();
	private byte netStatus = 0; // bit 1(mobile) 2(wifi) 3(wimax)
	/**
	 * Starts at 0, so no network counts as available until createConnection or procNetworkChange
	 * records one.
	 */
	private final boolean networkAvailable()
	{
		return (netStatus != 0);
	}
	/**
	 * Only TYPE_MOBILE and TYPE_WIFI change netStatus. Any other type leaves it as it is, so
	 * WIMAX_AVAILABLE is never set here.
	 */
	private final void setAvailableNetwork(int type, boolean ava)
	{
		switch (type)
		{
			case ConnectivityManager.TYPE_MOBILE:
				if (ava)
					netStatus |= MOBILE_AVAILABLE;
				else
					netStatus &= ~MOBILE_AVAILABLE;
				break;

			case ConnectivityManager.TYPE_WIFI:
				if (ava)
					netStatus |= WIFI_AVAILABLE;
				else
					netStatus &= ~WIFI_AVAILABLE;
				break;

			default:
				break;
		}
	}

	/**
	 * Posts to the handler instead of queueing directly, so that with chkConn the
	 * checkConnection(330000L, true) call runs on the looper thread before the packet is queued.
	 * i() creates the handler if it does not exist yet.
	 */
	public static final void SendPacket( boolean chkConn, final MonetPacket msg)
	{
		Message _msg = i().obtainMessage(TCPHandler.SEND_PACKET, msg);
		_msg.arg1 = chkConn ? 1 : 0;
		_msg.sendToTarget();
	}
	/**
	 * Queues on the caller's thread at once, ahead of any SEND_PACKET messages still waiting in
	 * the handler.
	 */
	private static void doSendPacket(final MonetPacket pkt)
	{
		synchronized (TCPHandler.queue)
		{
			TCPHandler.queue.add(pkt);
			TCPHandler.queue.notify();
		}
	}

	public static final boolean queueEmpty()
	{
		synchronized (queue)
		{
			return queue.isEmpty();
		}
	}

	private final boolean socketWorking()
	{
		return ((this.mode == MODE_WORKING) && (this.workStatus == WORKING_ONLINE));
	}

	public static final boolean isOnline()
	{
		return ((ins == null) ? false : ins.socketWorking());
	}

	/**
	 * True in working mode even while connecting or offline, unlike isOnline.
	 */
	public static boolean isWorking()
	{
		return (ins != null) && (ins.mode == MODE_WORKING);
	}

	public static final void clearPacket()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	/**
	 * An id of 0 means nothing to cancel. The removal is posted, so it runs after every
	 * SEND_PACKET posted earlier, and a packet sent just before is already queued when the search
	 * happens.
	 */
	public static final void CancelPacket(long sendMsgId)
	{
		if (sendMsgId == 0)
		{
			return;
		}
		Message msg = ins.obtainMessage(TCPHandler.CANCEL_PACKET, sendMsgId);
		msg.sendToTarget();
	}

	/**
	 * Puts the packet at the head of the queue, so a retried packet goes out before newer ones.
	 */
	public static final void resendPacket(final MonetPacket msg)
	{
		synchronized (queue)
		{
			queue.addFirst(msg);
			queue.notify();
		}
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public static final MonetPacket getPacket()
	{
		synchronized (queue)
		{
			return queue.poll();
		}
	}

	/**
	 * Synchronized on the class, so only one instance is made. A Handler binds to the current
	 * thread's Looper, which is why TCPThread calls this after Looper.prepare.
	 */
	static final synchronized TCPHandler i()
	{
		if (ins == null)
		{
			ins = new TCPHandler();
		}

		return ins;
	}

	// should only receive from TCPThread
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case TCPHandler.CREATE_NEW_CONNECTION:
				createConnection(msg.arg1);
				break;

			case TCPHandler.DISCONNECT_CONNECTION:
				closeConnection(msg.arg1);
				break;

			case TCPHandler.CONNECTION_EXCEPTION:
				procException(msg.arg1, msg.arg2);
				break;

			case TCPHandler.CONNECTION_CHANGE:
				procNetworkChange(msg.arg1, (NetworkInfo) msg.obj);
				break;

			case TCPHandler.LOGIN_RESULT:
				procLoginResult(msg.arg1);
				break;

			case TCPHandler.BEEN_KICKED_OUT:
				procBeenKicked(msg.arg1);
				break;

			case TCPHandler.ENTER_REST_MODE:
				this.mode = MODE_REST;
				this.fClearPacketsAfterLogin = false;
				break;

			case TCPHandler.SEND_PACKET:
				if (msg.arg1 > 0)
				{
					// 330000 ms (5.5 min) is the idle limit passed to recv.operTimeout when the
					// link is online. reCreate true also lets a link closed by the server be
					// rebuilt.
					checkConnection(330000L, true);
				}
				synchronized (TCPHandler.queue)
				{
					queue.add((MonetPacket) msg.obj);
					queue.notify();
				}
				break;

			case TCPHandler.CANCEL_PACKET:
				long sendMsgId = (Long) msg.obj;
				synchronized (TCPHandler.queue)
				{
					// Only the first packet with a matching id is removed. The loop stops right
					// after, so the index shift from remove cannot skip an entry.
					for (int i = 0; i < queue.size(); i++)
					{
						if (queue.get(i).SendMsgId == sendMsgId)
						{
							queue.remove(i);
							break;
						}
					}
				}
				break;

			case TCPHandler.CHECK_CONN_LATER:
				// Reschedules itself every CHECK_CONN_DELAY until detectConnection reports a link
				// that is online or being made. removeMessages keeps at most one retry pending.
				// With no network recorded it only waits.
				if (networkAvailable())
				{
					if (OptionFlag.IsDebugEnabled())
					{
						MoLog.i(LOG_TAG, "CHECK_CONN_LATER");
					}
					boolean detect = checkConnection(330000L, false);
					removeMessages(CHECK_CONN_LATER);
					if (detect == false)
					{
						checkConnLater(msg.arg1);
					}
				}
				else
				{
					ins.removeMessages(CHECK_CONN_LATER);
					checkConnLater(msg.arg1);
				}
				break;

			case TCPHandler.CHECK_RESPONSE:
			{
				boolean waitingResp;
				synchronized (fMsgIds)
				{
					// msg.obj is a Long, so this calls the remove(Object) overload and removes by
					// value. It returns true only if OnResponse has not already removed the id.
					waitingResp = fMsgIds.remove(msg.obj);
				}
				if (waitingResp)
				{
					if (OptionFlag.IsDebugEnabled())
					{
						MoLog.i(LOG_TAG, "resp timeout: " + msg.obj);
					}
					// No reply came within 20 s, so a ping is sent. About 8 s later
					// CHECK_PP_RESPONSE tests the link with a 28 s idle limit.
					MonetPacket pkt = SystemPayload.getPingpong();
					SendPacket(false, pkt);
					ins.sendEmptyMessageDelayed(CHECK_PP_RESPONSE, 8000);
				}
				break;
			}

			case TCPHandler.CHECK_PP_RESPONSE:
				// While the read thread reports busy, the probe is skipped and no reconnect is
				// forced.
				boolean busy = (recv != null && recv.IsBusy());
				if (busy)
				{
					if (OptionFlag.IsDebugEnabled())
					{
						MoLog.i(LOG_TAG, "CHECK_PP_RESPONSE: BUSY");
					}
				}
				else
				{
					boolean detect = checkConnection(28000L, false);
					if (OptionFlag.IsDebugEnabled())
					{
						MoLog.i(LOG_TAG, "CHECK_PP_RESPONSE: " + detect);
					}
				}
				break;

			default:
				break;
		}
	}

	private final void procNetworkChange(int flag, NetworkInfo info) {
		// Records whether this network type is usable. A reconnect is tried only in working mode,
		// and createConnection(0) returns early if a socket already exists.
		boolean ava = info.isConnected();
		setAvailableNetwork(info.getType(), ava);
		if (ava	&& (mode == MODE_WORKING)) {
			createConnection(0);
		}
	}

	private final void procLoginResult(int flag)
	{
		// Only bit 0 of the flag decides success. Any other flag value closes the link, clears the
		// queue and enters rest mode.
		if (1 == (flag & LOGIN_SUCCEED))
		{
			if (wrtr != null) wrtr.ackLogin();
		}
		else
		{
			closeConnection(CLEAR_MESSAGE_QUEUE);
			NoteProxy.updateNote(5, null, null);
		}
	}

	private final void procBeenKicked(int flag)
	{
		// closeConnection(0) switches to rest mode. The next two lines put back working mode with
		// a server-disconnect status, so detectConnection rebuilds the link only when reCreate is
		// true.
		closeConnection(0);

		this.mode = MODE_WORKING;
		this.workStatus = WORKING_OFFLINE_DISCONNECT_BY_SERVER;
		NoteProxy.updateNote(5, null, null);
	}

	private final void procException(int flag, int sId)
	{
		if (sId != curSocketId)
		{
			return;
		}

		// Stops the other thread of the pair: a write failure stops the reader, and any other
		// failure stops the writer.
		boolean isWrite = (WRITE_THREAD == (flag & WRITE_THREAD));

		if (isWrite)
		{
			recv.setStop();
		}
		else
		{
			wrtr.setStop();
		}

		cleanConnection();
		this.workStatus = WORKING_OFFLINE_EXCEPTION;

		if (mode == MODE_WORKING)
		{
			// If the user made a request within the last 300000 ms (5 min), the link is rebuilt at
			// once. Otherwise the IMs are marked as dropping and are kicked 3 minutes later if the
			// link is still down.
			boolean timeoutNoIO =
				(SystemClock.elapsedRealtime() - NetworkProxy.i().GetLastUserRequestTime()) < (5 * 60 * 1000);

			if (timeoutNoIO)
			{
				/* While have user interaction */
				createConnection(0);
			}
			else
			{
				onDroppedLine(false);
				NoteProxy.updateNote(5, null, null);
			}
		}
		else
		{
			/* the socket has been closed */
			onDroppedLine(true);
			NoteProxy.updateNote(5, null, null);
		}
	}

	private final void onConnectFailed()
	{
		MoProgress.stop();
		UIHandler.i().sendEmptyMessage(MessageType.NETWORK_ERR);
		NoteProxy.updateNote(5, null, null);
	}

	private final void onConnectSucceeded()
	{
		UIHandler.i().sendEmptyMessage(MessageType.NETWORK_ERR_RESUME);
	}

	/**
	 * Flag bits: FORCE_CREATE_NEW replaces an existing socket. The flag is also passed on to
	 * checkConnLater, so retries keep it.
	 */
	private final void createConnection(int flag)
	{
		NetworkInfo ni = ServiceProxy.getConnectManager().getActiveNetworkInfo();
		// With no active network reported, resolving the server name is used as the connectivity
		// test, and only an UnknownHostException counts as no network.
		if (null != ni)
		{
			if (!ni.isConnected())
			{
				if (OptionFlag.IsDebugEnabled())
				{
					MoLog.i(LOG_TAG, "network not connected: " + ni.getTypeName());
				}

				// Marks the type as unavailable, schedules a retry in 8 s, and kicks the IMs at
				// once rather than after the 3-minute grace.
				setAvailableNetwork(ni.getType(), false);
				if (this.workStatus == WORKING_CONNECTING) this.workStatus = WORKING_OFFLINE_EXCEPTION;
				checkConnLater(flag);

				onDroppedLine(true);

				if (OptionFlag.IsDebugEnabled())
				{
					CMDWrapper.showNote(TSLProxy.trans("Network not connected"));
				}

				return;
			}
			else
			{
				setAvailableNetwork(ni.getType(), true);
			}
		}
		else
		{
			try
			{
				InetAddress.getByName(ConfigProxy.monetAddr);
			}
			catch (UnknownHostException e)
			{
				if (OptionFlag.IsDebugEnabled())
				{
					MoLog.i(LOG_TAG, "no active network");
				}

				if (this.workStatus == WORKING_CONNECTING) this.workStatus = WORKING_OFFLINE_EXCEPTION;
				checkConnLater(flag);
				onDroppedLine(true);

				if (OptionFlag.IsDebugEnabled())
				{
					CMDWrapper.showNote(TSLProxy.trans("Network not available"));
				}

				return;
			}
		}

		ConfigProxy.sendUserAgent = true;

		// If a socket exists, the call returns unless FORCE_CREATE_NEW is set. closeConnection may
		// switch to rest mode, but working mode is restored right below.
		if (this.socket != null)
		{
			if (OptionFlag.IsDebugEnabled())
			{
				MoLog.i(LOG_TAG, "there is a socket reference");
			}

			if (FORCE_CREATE_NEW != (flag & FORCE_CREATE_NEW))
			{
				return;
			}

			if (OptionFlag.IsDebugEnabled())
			{
				MoLog.i(LOG_TAG, "with FORCE_CREATE_NEW, close the existing socket");
			}

			closeConnection(flag);
		}

		this.mode = MODE_WORKING;
		this.workStatus = WORKING_CONNECTING;

		// Blocks the looper thread for up to the connect timeout for each endpoint tried.
		this.socket = initSocket();

		if (this.socket == null)
		{
			onConnectFailed();
			this.workStatus = WORKING_OFFLINE_EXCEPTION;
			checkConnLater(flag);

			if (OptionFlag.IsDebugEnabled())
			{
				CMDWrapper.showNote(TSLProxy.trans("Connection failed"));
			}
		}
		else
		{
			// The pre-increment gives both threads the same new id, which they pass back through
			// encounterException.
			int idx = (++curSocketId);

			this.recv = new SocketReadThread(this.socket, idx);
			this.wrtr = new SocketWriteThread(this.socket, idx);

			// The status is set online before the threads start, so isOnline is already true when
			// they begin running.
			this.workStatus = WORKING_ONLINE;

			onConnectSucceeded();

			this.recv.start();
			this.wrtr.start();
		}
	}

	/**
	 * Incrementing the socket id first makes any failure already posted by the old threads stale.
	 * Close errors are ignored, and the socket is nulled in finally either way. Pending response
	 * checks are cleared so old timers cannot trigger a ping. Mode and workStatus are left
	 * unchanged.
	 */
	private final void cleanConnection()
	{
		TCPHandler.curSocketId++;

		try
		{
			if (this.socket != null)
			{
				this.socket.close();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			this.socket = null;
		}

		if (this.wrtr != null && this.wrtr.isRunning())
		{
			this.wrtr.interrupt();
		}
		if (this.recv != null && this.recv.isRunning())
		{
			this.recv.interrupt();
		}
		this.wrtr = null;
		this.recv = null;
		synchronized (fMsgIds) { fMsgIds.clear(); }
		ins.removeMessages(CHECK_RESPONSE);
		ins.removeMessages(CHECK_PP_RESPONSE);
	}

	private final void closeConnection(int flag)
	{
		MoLog.i(LOG_TAG, "Actively close current network connection.");

		// FORCE_DROPLINE keeps the current mode while closing, and the end of this method sets
		// working mode so detectConnection can reconnect later. Every other close enters rest
		// mode.
		if (FORCE_DROPLINE == (flag & FORCE_DROPLINE))
		{
			this.workStatus = WORKING_FORCE_DROPLINE;
		}
		else
		{
			this.mode = MODE_REST;
			this.workStatus = WORKING_UNSPECIFIED;
		}

		if (CLEAR_MESSAGE_QUEUE == (flag & CLEAR_MESSAGE_QUEUE))
		{
			clearPacket();
		}

		if (this.recv != null)
		{
			this.recv.setStop();
		}
		if (this.wrtr != null)
		{
			this.wrtr.setStop();
		}

		cleanConnection();
		NoteProxy.updateNote(5, null, null);

		// IMs are kicked at once only when KICK_OUT_IM_AT_ONCE is set. Otherwise they get the
		// 3-minute grace of onDroppedLine.
		onDroppedLine(KICK_OUT_IM_AT_ONCE == (flag & KICK_OUT_IM_AT_ONCE));

		if (FORCE_DROPLINE == (flag & FORCE_DROPLINE))
		{
			this.mode = MODE_WORKING;
		}
	}

	/**
	 * Runs 3 minutes after a soft drop and kicks the IMs only if the link is still not online, so
	 * a reconnect within that time spares them.
	 */
	private final Runnable fKickIMs = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isOnline())
			{
				MoLog.i(LOG_TAG, "clto: kick them all");
				IMAccountAdapter.i().kickOutAll(6);
			}
		}
	};

	private void onDroppedLine(boolean kickNow)
	{
		/* Update group */
		PrincipalGroupAdapter.I().OnDisconnected();

		/* Put all IMs into Dropping line state */
		if (kickNow)
		{
			IMAccountAdapter.i().kickOutAll(6);
		}
		else
		{
			IMAccountAdapter.i().setDroppingLine();
			postDelayed(fKickIMs, 3 * 60 * 1000);
		}
	}

	/**
	 * Tries the configured address first, then each pooled entry with a non-null address and
	 * protocol "socket", stopping at the first socket that connects. Returns null if all of them
	 * fail.
	 */
	private Socket initSocket()
	{
		Socket sock = createSocket(ConfigProxy.monetAddr, ConfigProxy.monetPort);
		if (sock == null)
		{
			LinkedList<ConnectionInfor> connections = NetworkProxy.pools;
			for (ConnectionInfor i : connections)
			{
				if (i.address != null
					&& Util.stringEqual(i.protocol, "socket"))
				{
					sock = createSocket(i.address, i.port);
				}
				if (sock != null)
				{
					break;
				}
			}
		}
		return sock;
	}

	/**
	 * times starts at 1, so after one failed attempt --times gives 0, the condition fails and the
	 * loop breaks. As written, the 500 ms pause and the continue are never reached.
	 */
	private Socket createSocket(String add, int port)
	{
		Socket s = null;

		int times = 1;
		do
		{
			try
			{
				if (times != 1)
				{
					Thread.sleep(500);
				}

				InetSocketAddress sockAddr = new InetSocketAddress(add, port);
				MoLog.i(LOG_TAG,
					String.format("Connect to %s(%s), port %d", add, sockAddr.getAddress().getHostAddress(), port));

				s = new Socket();

				s.connect(sockAddr, ConfigProxy.monetConnTimeout);

				if (s.isConnected())
				{
					// 10 KB buffers, a 6-minute read timeout, a 5 s linger on close, and TCP
					// keepalive.
					s.setSendBufferSize(10240);
					s.setReceiveBufferSize(10240);
					s.setSoTimeout(READ_TIMEOUT_MSECS);
					s.setSoLinger(true, SO_LINGER_SECS);
					s.setKeepAlive(true);
				}
				else
				{
					MoLog.i(LOG_TAG, "Connection timeout");

					try
					{
						s.close();
					}
					catch (Exception e)
					{

					}

					s = null;
				}
			}
			catch (Exception e)
			{
				// Any failure, whether in resolution, connect or the socket options, is logged,
				// and the half-made socket is closed so that null is returned.
				MoLog.e(LOG_TAG, "createSocket", e);

				if (s != null)
				{
					try
					{
						s.close();
					}
					catch (Exception e2)
					{

					}

					s = null;
				}
			}

			if ((s == null) && ((--times) > 0))
			{
				continue;
			}

			break;
		}
		while (true);

		return s;
	}

	/**
	 * Posting makes the state change run on the looper thread. Nothing happens before the handler
	 * exists.
	 */
	public static final void disConnect(int flag)
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.DISCONNECT_CONNECTION, flag, 0).sendToTarget();
		}
	}

	protected static final void EnterRESTMode()
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.ENTER_REST_MODE, 0, 0).sendToTarget();
		}
	}

	public static final void connect(int flag)
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.CREATE_NEW_CONNECTION, flag, 0).sendToTarget();
		}
	}

	public static final void encounterException(int flag, int sId)
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.CONNECTION_EXCEPTION, flag, sId).sendToTarget();
		}
	}

	public static final void networkChange(NetworkInfo info)
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.CONNECTION_CHANGE, info).sendToTarget();
		}
	}

	/**
	 * Runs on the caller's thread. After the first login result since ENTER_REST_MODE last reset
	 * the flag, each further result clears the packet queue. Response tracking is dropped before
	 * LOGIN_RESULT is handled.
	 */
	public static final void loginResult(int flag)
	{
		if (ins != null)
		{
			if (ins.fClearPacketsAfterLogin)
			{
				clearPacket();
			}
			synchronized (fMsgIds) { fMsgIds.clear(); }
			ins.removeMessages(CHECK_RESPONSE);
			ins.removeMessages(CHECK_PP_RESPONSE);
			ins.fClearPacketsAfterLogin = true;
			ins.obtainMessage(TCPHandler.LOGIN_RESULT, flag, 0).sendToTarget();
		}
	}

	public static final void beenKicked()
	{
		if (ins != null)
		{
			ins.obtainMessage(TCPHandler.BEEN_KICKED_OUT).sendToTarget();
		}
	}

	private static final void checkConnLater(int flag)
	{
		Message _msg = ins.obtainMessage(CHECK_CONN_LATER);
		_msg.arg1 = flag;
		ins.sendMessageDelayed(_msg, CHECK_CONN_DELAY);
	}

	/**
	 * Locks the class monitor, the same lock used by i(). Returns false before the handler exists.
	 */
	public static final synchronized boolean checkConnection(final long delay, final boolean reCreate)
	{
		if (ins == null)
		{
			MoLog.i(LOG_TAG, "not initialized");
			return false;
		}

		return ins.detectConnection(delay, reCreate);
	}

	/**
	 * Returns true when a link is online, already connecting, or has just been requested. Returns
	 * false in rest mode, after a server disconnect without reCreate, or when no network is
	 * recorded.
	 */
	private final boolean detectConnection(final long delay, final boolean reCreate)
	{
		boolean detect = false;

		if (MODE_WORKING == this.mode)
		{
			if (this.workStatus == WORKING_CONNECTING)
			{
				if (DEBUG || OptionFlag.IsDebugEnabled()) MoLog.i(LOG_TAG, "detection: connecting");
				detect = true;
			}
			else if (this.workStatus != WORKING_ONLINE)
			{
				if ((workStatus != WORKING_OFFLINE_DISCONNECT_BY_SERVER) || reCreate)
				{
					if (networkAvailable())
					{
						if (DEBUG || OptionFlag.IsDebugEnabled()) MoLog.i(LOG_TAG, "detection: start tcp connection");
						// The status is set to connecting before the posted connect runs, so
						// further checks in the meantime return true without posting again.
						this.workStatus = WORKING_CONNECTING;
						connect(0);
						detect = true;
					}
					else
					{
						MoLog.i(LOG_TAG, "no network available");
					}
				}
			}
			else// WORKING_ONLINE
			{
				// A link counted as online but missing a thread, or whose reader has been idle
				// beyond delay, is torn down and rebuilt.
				if (wrtr == null || recv == null || recv.operTimeout(delay))
				{
					if (OptionFlag.IsDebugEnabled()) MoLog.i(LOG_TAG, "detectConn timeout: " + delay);
					cleanConnection();
					this.workStatus = WORKING_CONNECTING;
					connect(0);
				}

				detect = true;
			}
		}

		return detect;
	}

	/**
	 * Order matters: rest mode is posted first and the close packet is queued directly. The posted
	 * disconnect then clears the queue and leaves working mode with WORKING_FORCE_DROPLINE.
	 */
	public static final void ForceDropline(boolean kickIMAtOnce)
	{
		if (ins != null)
		{
			if (isOnline())
			{
				ins.obtainMessage(ENTER_REST_MODE, 0, 0).sendToTarget();
				MonetPacket pkt = SystemPayload.genCloseConnection();
				doSendPacket(pkt);
			}
			else
			{
				ins.obtainMessage(ENTER_REST_MODE, 0, 0).sendToTarget();
			}
			ins.obtainMessage(DISCONNECT_CONNECTION, FORCE_DROPLINE | CLEAR_MESSAGE_QUEUE
				| (kickIMAtOnce ? KICK_OUT_IM_AT_ONCE : 0), 0)
				.sendToTarget();
		}
	}

	public static final boolean IsBusy()
	{
		return ins != null && ((ins.wrtr != null && ins.wrtr.IsBusy()) || (ins.recv != null && ins.recv.IsBusy()));
	}

	/**
	 * Registers the id and posts CHECK_RESPONSE with the same Long after 20 s. Duplicate ids are
	 * kept, and each check or response removes one entry.
	 */
	protected static void NeedResponse(long msgId)
	{
		synchronized (fMsgIds) { fMsgIds.add(msgId); }
		if (OptionFlag.IsDebugEnabled())
		{
			MoLog.i(LOG_TAG, "NeedResponse : " + msgId);
		}
		Message _msg = ins.obtainMessage(CHECK_RESPONSE, msgId);
		ins.sendMessageDelayed(_msg, CHECK_RESP_DELAY);
	}

	/**
	 * Removing the id makes the still-pending CHECK_RESPONSE do nothing.
	 */
	public static void OnResponse(long msgId)
	{
		boolean present;
		synchronized (fMsgIds) { present = fMsgIds.remove(Long.valueOf(msgId)); }
		if (present && OptionFlag.IsDebugEnabled())
		{
			MoLog.i(LOG_TAG, "OnResponse : " + msgId);
		}
	}

	/**
	 * Stops the handler's looper, after which posted messages are no longer handled.
	 */
	public static void Quit()
	{
		ins.getLooper().quit();
	}

}
