/*
 * Part of the stand-in Monet server: file transfer between two users.
 * The sender offers a file; the server names the transfer (its fuid) and offers it to the
 * receiver; the answer goes back to the sender, who then uploads the file chunk by chunk. The
 * server keeps the chunks in memory and hands the receiver the ranges it asks for, as far as they
 * have arrived. Either side may cancel; the other is told.
 * Payloads: str8 seq, u8 action, the fields (no zero byte). Answers to an upload or a download
 * carry the asker's seq.
 */
package server;

import java.io.EOFException;
import java.util.HashMap;

final class FileTransfer {
	static final int SVC = 89;
	private static final int REQUEST = 1, REPLY = 2, UPLOAD = 3, DOWNLOAD = 4, CANCEL = 5;
	private static final int ON_REQUEST = 51, ON_REPLY = 52, ON_CANCEL = 55;
	/** Reply codes to the sender: accepted, declined, the receiver is offline. */
	private static final int ACCEPT = 1, REJECT = 2, OFFLINE = 4;
	/** Answers to a download: data, cancelled, not uploaded yet. */
	private static final int DATA = 1, CANCELLED = 2, NOT_YET = 3;

	private static final class Transfer {
		final String fuid;
		final UserTable.User from, to;
		final String lid;
		final String name;
		final byte[] data;
		int uploaded = 0;
		boolean accepted = false;
		boolean cancelled = false;

		Transfer(final String fuid, final UserTable.User from, final UserTable.User to, final String lid, final String name, final int size) {
			this.fuid = fuid;
			this.from = from;
			this.to = to;
			this.lid = lid;
			this.name = name;
			this.data = new byte[size];
		}
	}

	private final MonetServer fServer;
	private final UserTable fUsers;
	/* Guarded by this. */
	private final HashMap<String, Transfer> fTransfers = new HashMap<String, Transfer>();
	private int fNext = 0;

	FileTransfer(final MonetServer server, final UserTable users) {
		fServer = server;
		fUsers = users;
	}

	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String seq = r.Str8();
		final int act = r.U8();
		final UserTable.User u = c.user;
		switch (act) {
		case REQUEST: {
			final UserTable.User to = fUsers.ById(r.U32());
			final String lid = r.Str16();
			final String name = r.Str16();
			final int size = r.U32();
			final byte[] preview = r.Bytes(r.U16());
			final Connection o = to == null ? null : fServer.Conn(to.name);
			if (o == null) {
				fServer.Log(u.name + " offers " + name + " to " + (to == null ? "nobody" : to.name + ", who is offline"));
				c.Send(SVC, 0, new ByteWriter().Str8(seq).U8(ON_REPLY).U32(to == null ? 0 : to.id).Str16(lid).Str16("").U8(OFFLINE)
						.Str16("The receiver is offline").toByteArray());
				break;
			}
			final Transfer t;
			synchronized (this) {
				t = new Transfer(u.id + "-" + (++fNext), u, to, lid, name, size);
				fTransfers.put(t.fuid, t);
			}
			fServer.Log(u.name + " offers " + name + " (" + size + " bytes) to " + to.name + ": transfer " + t.fuid);
			o.Send(SVC, 0, new ByteWriter().Str8(seq).U8(ON_REQUEST).U32(u.id).Str16(u.nick).Str16(t.fuid).Str16(name).U32(size)
					.Bytes16(preview).toByteArray());
			break;
		}
		case REPLY: {
			final Transfer t = Get(r.Str16());
			final int code = r.U8();
			if (t == null || t.to != u) {
				break;
			}
			synchronized (this) {
				t.accepted = code == ACCEPT;
				if (!t.accepted) {
					fTransfers.remove(t.fuid);
				}
			}
			fServer.Log(u.name + (code == ACCEPT ? " accepts " : " declines ") + t.name + " from " + t.from.name);
			Send(t.from, new ByteWriter().Str8(seq).U8(ON_REPLY).U32(u.id).Str16(t.lid).Str16(t.fuid).U8(code == ACCEPT ? ACCEPT : REJECT)
					.Str16("").toByteArray());
			break;
		}
		case UPLOAD: {
			r.U32();
			final Transfer t = Get(r.Str16());
			r.U32();
			final int offset = r.U32();
			final byte[] chunk = r.Bytes(r.U32());
			if (t == null || t.from != u || t.cancelled) {
				break;
			}
			final boolean whole;
			synchronized (this) {
				if (!t.accepted || offset != t.uploaded || offset + chunk.length > t.data.length) {
					fServer.Log(u.name + " uploads a chunk of " + t.name + " out of turn: " + offset + "+" + chunk.length);
					break;
				}
				System.arraycopy(chunk, 0, t.data, offset, chunk.length);
				t.uploaded += chunk.length;
				whole = t.uploaded == t.data.length;
			}
			if (whole) {
				fServer.Log(u.name + " has uploaded all " + t.data.length + " bytes of " + t.name);
			}
			c.Send(SVC, 0, new ByteWriter().Str8(seq).U8(UPLOAD).U8(ACCEPT).toByteArray());
			break;
		}
		case DOWNLOAD: {
			r.U32();
			final Transfer t = Get(r.Str16());
			final int offset = r.U32();
			final int len = r.U32();
			final ByteWriter w = new ByteWriter().Str8(seq).U8(DOWNLOAD);
			boolean done = false;
			synchronized (this) {
				if (t == null || t.to != u || t.cancelled) {
					w.U8(CANCELLED);
				} else if (offset >= t.uploaded) {
					w.U8(NOT_YET);
				} else {
					final int n = Math.min(len, t.uploaded - offset);
					final byte[] part = new byte[n];
					System.arraycopy(t.data, offset, part, 0, n);
					w.U8(DATA).U32(t.data.length).U32(offset).Bytes32(part);
					if (offset + n == t.data.length) {
						done = true;
						fTransfers.remove(t.fuid);
					}
				}
			}
			if (done) {
				fServer.Log(u.name + " has received all " + t.data.length + " bytes of " + t.name + " from " + t.from.name);
			}
			c.Send(SVC, 0, w.toByteArray());
			break;
		}
		case CANCEL: {
			final Transfer t = Get(r.Str16());
			if (t == null || (t.from != u && t.to != u)) {
				break;
			}
			final int had;
			synchronized (this) {
				t.cancelled = true;
				had = t.uploaded;
				fTransfers.remove(t.fuid);
			}
			fServer.Log(u.name + " cancels " + t.name + " after " + had + " of " + t.data.length + " bytes");
			Send(t.from == u ? t.to : t.from, new ByteWriter().Str8(seq).U8(ON_CANCEL).Str16(t.fuid).toByteArray());
			break;
		}
		default:
			fServer.Log(u.name + ": file transfer action " + act + " not served");
			break;
		}
	}

	private synchronized Transfer Get(final String fuid) {
		return fTransfers.get(fuid);
	}

	private void Send(final UserTable.User to, final byte[] payload) {
		final Connection o = fServer.Conn(to.name);
		if (o != null) {
			o.Send(SVC, 0, payload);
		}
	}
}
