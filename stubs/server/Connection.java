package server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client's socket: a reader thread that hands every packet to the server, and a write queue
 * drained by a writer thread. A packet on the wire is u32 L (12 + payload length), u32 msgType,
 * u32 msgID, u32 reserved, then the payload.
 */
final class Connection {
	/** The client drops packets longer than this (common/StreamReader); the server takes the same. */
	private static final int MAX_LENGTH = 5242880;
	/** Queued after the last packet to end the output side once everything before it is written. */
	private static final byte[] END = new byte[0];

	private final MonetServer fServer;
	private final Socket fSocket;
	private final LinkedBlockingQueue<byte[]> fQueue = new LinkedBlockingQueue<byte[]>();
	private final String fName;

	/** The logged-in user, null before login; set and read under the server's lock. */
	UserTable.User user = null;
	String userAgent = null;
	int foreground = -1;

	Connection(final MonetServer server, final Socket socket, final int n) {
		fServer = server;
		fSocket = socket;
		fName = "#" + n;
	}

	void Start() {
		final Thread r = new Thread(new Runnable() {
			@Override
			public void run() {
				Read();
			}
		}, "monet-read" + fName);
		final Thread w = new Thread(new Runnable() {
			@Override
			public void run() {
				Write();
			}
		}, "monet-write" + fName);
		r.setDaemon(true);
		w.setDaemon(true);
		r.start();
		w.start();
	}

	/** Queues one packet; the client rejects packets without payload, so every one has a byte at least. */
	void Send(final int type, final int id, final byte[] payload) {
		if (payload.length == 0) {
			throw new IllegalArgumentException("a packet to the client needs a payload");
		}
		final ByteWriter w = new ByteWriter();
		w.U32(12 + payload.length).U32(type).U32(id).U32(0).Raw(payload);
		fQueue.add(w.toByteArray());
	}

	/** The next packet queued, or null: for a connection never started (HttpSide's bridge), whose caller sends it. */
	byte[] Take() {
		final byte[] b = fQueue.poll();
		return b == END ? null : b;
	}

	/** Ends the output side (the client reads its end) after the packets already queued. */
	void EndOutput() {
		fQueue.add(END);
	}

	void Close() {
		try {
			fSocket.close();
		} catch (IOException e) {
		}
		fQueue.add(END);
	}

	String Peer() {
		return fName + " " + fSocket.getRemoteSocketAddress();
	}

	String LocalHost() {
		return fSocket.getLocalAddress().getHostAddress();
	}

	private void Read() {
		try {
			final DataInputStream in = new DataInputStream(fSocket.getInputStream());
			while (true) {
				final int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (length == 0) {
					// what the client writes when it could not build its login packet
					fServer.OnPacket(this, -1, 0, new byte[0]);
					continue;
				}
				if (length < 12 || length > MAX_LENGTH + 12) {
					throw new IOException("bad packet length " + length);
				}
				final int type = in.readInt();
				final int id = in.readInt();
				in.readInt();
				final byte[] payload = new byte[length - 12];
				in.readFully(payload);
				fServer.OnPacket(this, type, id, payload);
			}
		} catch (IOException e) {
			if (!fSocket.isClosed()) {
				fServer.Log(Peer() + " read: " + e.getMessage());
			}
		} finally {
			fServer.OnClosed(this);
			Close();
		}
	}

	private void Write() {
		try {
			final OutputStream out = new BufferedOutputStream(fSocket.getOutputStream());
			while (true) {
				final byte[] b = fQueue.take();
				if (b == END) {
					out.flush();
					if (!fSocket.isClosed()) {
						fSocket.shutdownOutput();
					}
					break;
				}
				out.write(b);
				if (fQueue.isEmpty()) {
					out.flush();
				}
			}
		} catch (IOException e) {
			if (!fSocket.isClosed()) {
				fServer.Log(Peer() + " write: " + e.getMessage());
			}
		} catch (InterruptedException e) {
		}
	}
}
