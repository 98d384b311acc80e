/*
 * Part of the stand-in Monet server: the private chat service between its users ("MoChat").
 * Friendships come from Friends (the file beside the user table); presence
 * from who is online. It answers the friend list, pushes presence changes to online friends,
 * relays messages, typing, nudges, pictures and stickers with their ACK and the delivery and read
 * reports, keeps what a user can't take yet until the user logs in and takes it, keeps each user's
 * history with each friend, adds friends by PIN, and serves the chat pages (history, profile,
 * friend requests, find people) and the friend-request count the client polls.
 * Client payloads: str8 sid, u8 command, u8 0, the fields; answers: str8 sid, u8 command, u8 0
 * (not zipped), the fields.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class MoChat {
	static final int SVC = 14;
	/** Commands (payload/PrivateChatPayload, agent/MoChatAgent). */
	private static final int SEND_MESSAGE = 1, PICTURE = 28, PRESENCE = 35, SEND_MESSAGE_EX = 64, MESSAGE_STATUS = 65, ACK = 66,
			DELETE_FRIEND = 8, GET_FRIENDS = 101, FRIENDS = 102, REMOVED = 103, CAPABILITY = 104, ADD_BY_PIN = 105, MYSELF = 106,
			BLOCK = 107, UNBLOCK = 108, UPDATE_MYSELF = 110, TAB_MENU = 111, LOGOUT = 112, LINK_ITEMS = 114, SESSIONS = 115,
			HISTORY = 116, CLEAR_HISTORY = 117;
	/** Message modes. */
	private static final int TEXT = 0, IMAGE = 2, TYPING = 4, NUDGE = 5, STATUS_REPORT = 6, STICKER = 7;
	/** Peer record fields (IM/data/MonetPeer.parse). */
	private static final int F_PRESENCE = 3, F_NICK = 4, F_CAPS = 0x1A, F_PIN = 0x1B, F_BLOCKED = 28, F_LAST_LOGIN = 31;
	/** Picture, file transfer, nudge, delivery report, group chat. */
	private static final int CAPS = 0x2F;
	private static final int OFFLINE = 0, AVAILABLE = 1, INVISIBLE = 4;
	/** PIN results. */
	private static final int PIN_SENT = 1, PIN_NOT_FOUND = 2, PIN_ALREADY = 3, PIN_SELF = 4;
	/** A message not acknowledged goes again after this long, at most so often a login. */
	private static final long RESEND_MS = 4000;
	private static final int TRIES = 5;
	private static final int HISTORY_KEPT = 200;

	static final String HISTORY_PAGE = "mochat:ShowHistory", PROFILE = "mochat:ViewFriendHomepage", FIND = "mochat:SearchForFriends",
			REQUESTS = "req:viewRequests", ASK = "req:Ask", ACCEPT = "req:Accept", DECLINE = "req:Decline";

	/** A message waiting for its receiver's ACK: the packet, who sent it and its id. */
	private static final class Pending {
		final byte[] packet;
		final int from;
		final String msgId;
		long sent = 0;
		int tries = 0;

		Pending(final byte[] packet, final int from, final String msgId) {
			this.packet = packet;
			this.from = from;
			this.msgId = msgId;
		}
	}

	/** One message of a user's history with a friend. */
	private static final class Said {
		final boolean mine;
		final String msgId;
		final int mode;
		final byte[] fields;
		final long time;

		Said(final boolean mine, final String msgId, final int mode, final byte[] fields, final long time) {
			this.mine = mine;
			this.msgId = msgId;
			this.mode = mode;
			this.fields = fields;
			this.time = time;
		}
	}

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final Friends fFriends;
	private final File fPictures;
	private final Thread fResender;
	private volatile boolean fStopped = false;

	/* Guarded by this. */
	/** user name -> messages waiting for the user's ACK */
	private final HashMap<String, ArrayList<Pending>> fPending = new HashMap<String, ArrayList<Pending>>();
	/** user name -> reports kept until the user logs in */
	private final HashMap<String, ArrayList<byte[]>> fQueued = new HashMap<String, ArrayList<byte[]>>();
	/** user name -> friend id -> history, oldest first */
	private final HashMap<String, LinkedHashMap<Integer, ArrayList<Said>>> fHistory = new HashMap<String, LinkedHashMap<Integer, ArrayList<Said>>>();
	/** user name -> the presence the user set (110), while online */
	private final HashMap<String, Integer> fPresence = new HashMap<String, Integer>();
	/** user name -> last login, seconds */
	private final HashMap<String, Integer> fLastLogin = new HashMap<String, Integer>();
	private int fSid = 0;
	/** users whose next message the network loses (LoseNext) */
	private final java.util.HashSet<String> fLose = new java.util.HashSet<String>();

	/**
	 * @param users    the user table
	 * @param friends  the friendships of its users
	 * @param pictures the users' pictures, NAME.jpg or NAME.png (the folder may be missing)
	 */
	MoChat(final MonetServer server, final UserTable users, final Friends friends, final File pictures) {
		fServer = server;
		fUsers = users;
		fFriends = friends;
		fPictures = pictures;
		fResender = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!fStopped) {
					Resend();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}, "monet-mochat-resend");
		fResender.setDaemon(true);
		fResender.start();
	}

	void Stop() {
		fStopped = true;
		fResender.interrupt();
	}

	/** The PIN a user is added by: the id as eight hex digits. */
	static String Pin(final UserTable.User u) {
		return String.format("%08X", u.id);
	}

	/**
	 * For tests of the client's retry: the network loses the next message (not a typing state)
	 * the user sends, so the server neither has it nor acknowledges it.
	 */
	public synchronized void LoseNext(final String name) {
		fLose.add(name);
	}

	/** The friends of a user as the server keeps them: the names. */
	public List<String> FriendsOf(final String name) {
		return fFriends.Of(name);
	}

	/** The history a user keeps with a friend, a line a message: "Nick: text". */
	public synchronized List<String> HistoryOf(final String name, final String friend) {
		final ArrayList<String> rs = new ArrayList<String>();
		final UserTable.User u = fUsers.Get(name);
		final UserTable.User f = fUsers.Get(friend);
		for (final Said s : HistoryWith(name, f.id)) {
			rs.add((s.mine ? u.nick : f.nick) + ": " + Summary(s.mode, s.fields));
		}
		return rs;
	}

	/* ---- login and logout ---- */

	/** A user logged in: the user's own record, the user online to the friends, what waits for the user. */
	void OnLogin(final Connection c) {
		final UserTable.User u = c.user;
		synchronized (this) {
			fLastLogin.put(u.name, (int) (System.currentTimeMillis() / 1000));
			fPresence.put(u.name, AVAILABLE);
		}
		c.Send(SVC, 0, Head(NextSid(), MYSELF).Raw(Record(u, u)).toByteArray());
		PushPresence(u);
		Deliver(c);
	}

	void OnLogout(final UserTable.User u) {
		synchronized (this) {
			fPresence.remove(u.name);
		}
		PushPresence(u);
	}

	/** Tells the online friends of u how they see u now. */
	private void PushPresence(final UserTable.User u) {
		for (final String f : fFriends.Of(u.name)) {
			final Connection o = fServer.Conn(f);
			if (o != null) {
				o.Send(SVC, 0, Head(NextSid(), PRESENCE).Raw(Record(o.user, u)).toByteArray());
			}
		}
	}

	/** Sends the reports kept for the user and makes the waiting messages due. */
	private void Deliver(final Connection c) {
		final ArrayList<byte[]> queued;
		synchronized (this) {
			queued = fQueued.remove(c.user.name);
			final ArrayList<Pending> ps = fPending.get(c.user.name);
			if (ps != null) {
				for (final Pending p : ps) {
					p.sent = 0;
					p.tries = 0;
				}
			}
		}
		if (queued != null) {
			for (final byte[] b : queued) {
				c.Send(SVC, 0, b);
			}
		}
		Resend();
	}

	/** Sends every waiting message that is due to its receiver, if online. */
	private void Resend() {
		final long now = System.currentTimeMillis();
		final ArrayList<Object[]> out = new ArrayList<Object[]>();
		synchronized (this) {
			for (final String to : fPending.keySet()) {
				final Connection c = fServer.Conn(to);
				if (c == null) {
					continue;
				}
				for (final Pending p : fPending.get(to)) {
					if (p.tries < TRIES && now - p.sent >= RESEND_MS) {
						p.sent = now;
						p.tries++;
						out.add(new Object[] { c, p });
					}
				}
			}
		}
		for (final Object[] o : out) {
			final Pending p = (Pending) o[1];
			if (p.tries > 1) {
				fServer.Log(((Connection) o[0]).user.name + ": message " + p.msgId + " again, try " + p.tries);
			}
			((Connection) o[0]).Send(SVC, 0, p.packet);
		}
	}

	/** Sends a report to the user, or keeps it until the user logs in. */
	private void SendOrKeep(final UserTable.User to, final byte[] packet) {
		final Connection c = fServer.Conn(to.name);
		if (c != null) {
			c.Send(SVC, 0, packet);
			return;
		}
		synchronized (this) {
			fQueued.computeIfAbsent(to.name, k -> new ArrayList<byte[]>()).add(packet);
		}
	}

	/* ---- the service's packets ---- */

	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int cmd = r.U8();
		final UserTable.User u = c.user;
		if (cmd == LOGOUT) {
			fServer.Log(u.name + " leaves the chat service");
			return;
		}
		r.U8();
		switch (cmd) {
		case GET_FRIENDS: {
			r.U8();
			final List<String> fs = fFriends.Of(u.name);
			final ByteWriter w = Head(sid, FRIENDS).U32(fs.size());
			for (final String f : fs) {
				w.Raw(Record(u, fUsers.Get(f)));
			}
			c.Send(SVC, 0, w.toByteArray());
			fServer.Log(u.name + " gets the friend list: " + fs.size() + (fs.size() == 1 ? " friend" : " friends"));
			Deliver(c);
			break;
		}
		case SEND_MESSAGE_EX:
			SendEx(c, sid, r);
			break;
		case ACK: {
			r.U32();
			final int peer = r.U32();
			final String msgId = r.Str8();
			final int status = r.U8();
			if (status == 0) {
				Acked(u, peer, msgId);
			}
			break;
		}
		case MESSAGE_STATUS: {
			r.U32();
			final UserTable.User to = fUsers.ById(r.U32());
			final String msgId = r.Str8();
			final int status = r.U8();
			if (to != null) {
				fServer.Log(u.name + " reports message " + msgId + " of " + to.name + (status == 2 ? " read" : " status " + status));
				SendOrKeep(to, Head(NextSid(), MESSAGE_STATUS).U32(u.id).U32(0).Str8(msgId).U8(status).toByteArray());
			}
			// stops the reporter's retry, which is keyed by the header sid
			c.Send(SVC, 0, Head(sid, ACK).U32(0).U32(to == null ? 0 : to.id).Str8(msgId).U8(2).toByteArray());
			break;
		}
		case SEND_MESSAGE: {
			r.U32();
			final UserTable.User to = fUsers.ById(r.U32());
			final int mode = r.U8();
			final byte[] rest = r.Bytes(r.Available());
			if (to == null) {
				break;
			}
			if (mode == STATUS_REPORT && rest.length >= 3) {
				fServer.Log(u.name + " reports message " + sid + " of " + to.name + " status " + (rest[2] & 0xFF));
			} else {
				fServer.Log(u.name + " sends " + to.name + " a message of mode " + mode);
			}
			// the header sid is the message's id
			SendOrKeep(to, Head(sid, SEND_MESSAGE).U32(u.id).U32(0).U8(mode).Raw(rest).toByteArray());
			break;
		}
		case DELETE_FRIEND:
			Delete(u, r.U32());
			break;
		case BLOCK:
		case UNBLOCK:
			Block(c, r.U32(), cmd == BLOCK);
			break;
		case ADD_BY_PIN:
			AddByPin(c, sid, r.Str8());
			break;
		case UPDATE_MYSELF: {
			r.U8();
			r.U32();
			r.Str8();
			final int n = r.U8();
			for (int i = 0; i < n; i++) {
				final int tag = r.U8();
				final String v = r.Str16();
				if (tag == F_PRESENCE) {
					synchronized (this) {
						fPresence.put(u.name, Integer.parseInt(v));
					}
					fServer.Log(u.name + " sets presence " + v);
				}
			}
			c.Send(SVC, 0, Head(sid, MYSELF).Raw(Record(u, u)).toByteArray());
			PushPresence(u);
			break;
		}
		case CAPABILITY:
			fServer.Log(u.name + " reports capabilities " + Integer.toHexString(r.U32()));
			break;
		case TAB_MENU:
			r.Str8();
			c.Send(SVC, 0, TabMenu(Head(sid, TAB_MENU)).toByteArray());
			break;
		case LINK_ITEMS:
			r.Str8();
			c.Send(SVC, 0, LinkItems(Head(sid, LINK_ITEMS), u).toByteArray());
			break;
		case SESSIONS:
			c.Send(SVC, 0, Sessions(Head(sid, SESSIONS), u, r.U16(), r.U16()).toByteArray());
			break;
		case HISTORY: {
			final int peer = r.U32();
			final ByteWriter w = Head(sid, HISTORY).U32(peer);
			Messages(w, HistoryWith(u.name, peer), r.U16());
			c.Send(SVC, 0, w.toByteArray());
			break;
		}
		case CLEAR_HISTORY: {
			final int peer = r.U32();
			synchronized (this) {
				fHistory.computeIfAbsent(u.name, k -> new LinkedHashMap<Integer, ArrayList<Said>>()).remove(peer);
			}
			fServer.Log(u.name + " clears the history with " + Name(peer));
			break;
		}
		case PICTURE: {
			final int id = r.U32();
			final UserTable.User p = id == 0 ? u : fUsers.ById(id);
			final byte[] pic = p == null ? null : Picture(p);
			if (pic == null) {
				fServer.Log(u.name + " asks for the picture of " + (p == null ? id : p.name) + ": there is none");
			} else {
				c.Send(SVC, 0, Head(sid, PICTURE).U32(id).U32(pic.length).Raw(pic).toByteArray());
			}
			break;
		}
		default:
			fServer.Log(u.name + ": chat command " + cmd + " not served");
			break;
		}
	}

	/**
	 * SEND_MESSAGE_EX: u32 0, u32 receiver, str8 message id, u8 mode, then u8 n and n tagged
	 * fields, which go on unchanged with the first ints made sender, receiver.
	 */
	private void SendEx(final Connection c, final String sid, final ByteReader r) throws EOFException {
		final UserTable.User u = c.user;
		r.U32();
		final int peer = r.U32();
		final String msgId = r.Str8();
		final int mode = r.U8();
		final byte[] fields = r.Bytes(r.Available());
		final UserTable.User to = fUsers.ById(peer);
		final byte[] packet = Head(sid, SEND_MESSAGE_EX).U32(u.id).U32(peer).Str8(msgId).U8(mode).Raw(fields).toByteArray();
		if (mode == TYPING) {
			final Connection o = to == null ? null : fServer.Conn(to.name);
			if (o != null && fFriends.AreFriends(u.name, to.name) && !fFriends.Blocks(to.name, u.name)) {
				final byte[] state = Field(fields, 0);
				fServer.Log(u.name + (state != null && state.length == 1 && state[0] == 1 ? " is typing to " : " stops typing to ") + to.name);
				o.Send(SVC, 0, packet);
			}
			return;
		}
		synchronized (this) {
			if (fLose.remove(u.name)) {
				fServer.Log(u.name + ": message " + msgId + " lost on the way");
				return;
			}
		}
		// sent: the sender's retry stops
		c.Send(SVC, 0, Head(NextSid(), ACK).U32(0).U32(peer).Str8(msgId).U8(0).toByteArray());
		if (to == null || !fFriends.AreFriends(u.name, to.name)) {
			fServer.Log(u.name + " sends " + (to == null ? "user " + peer : to.name) + ", not a friend: message " + msgId + " dropped");
			return;
		}
		if (fFriends.Blocks(to.name, u.name)) {
			fServer.Log(u.name + " sends " + to.name + ", who blocks " + u.nick + ": message " + msgId + " dropped");
			return;
		}
		final String what = Summary(mode, fields);
		fServer.Log(u.name + " -> " + to.name + " " + msgId + ": " + what + (fServer.Conn(to.name) == null ? " (kept until " + to.name + " logs in)" : ""));
		if (fServer.Conn(to.name) == null && mode != NUDGE) {
			fServer.fPush.Offline(to, u, packet, what);
		}
		synchronized (this) {
			fPending.computeIfAbsent(to.name, k -> new ArrayList<Pending>()).add(new Pending(packet, u.id, msgId));
			if (mode != NUDGE) {
				final long now = System.currentTimeMillis();
				Keep(u.name, to.id, new Said(true, msgId, mode, fields, now));
				Keep(to.name, u.id, new Said(false, msgId, mode, fields, now));
			}
		}
		Resend();
	}

	/** The receiver has the message: it waits no more, and its sender learns it was delivered. */
	private void Acked(final UserTable.User u, final int from, final String msgId) {
		boolean was = false;
		synchronized (this) {
			final ArrayList<Pending> ps = fPending.get(u.name);
			if (ps != null) {
				for (final Iterator<Pending> it = ps.iterator(); it.hasNext();) {
					final Pending p = it.next();
					if (p.from == from && p.msgId.equals(msgId)) {
						it.remove();
						was = true;
					}
				}
			}
		}
		final UserTable.User sender = fUsers.ById(from);
		if (!was || sender == null) {
			return;
		}
		fServer.Log(u.name + " has message " + msgId + " of " + sender.name);
		SendOrKeep(sender, Head(NextSid(), MESSAGE_STATUS).U32(u.id).U32(0).Str8(msgId).U8(1).toByteArray());
	}

	private void Delete(final UserTable.User u, final int id) {
		final UserTable.User f = fUsers.ById(id);
		if (f == null) {
			return;
		}
		try {
			fFriends.Unfriend(u.name, f.name);
		} catch (IOException e) {
			fServer.Log("friends: " + e.getMessage());
		}
		fServer.Log(u.name + " deletes " + f.name + " from the friends");
		final Connection o = fServer.Conn(f.name);
		if (o != null) {
			o.Send(SVC, 0, Head(NextSid(), REMOVED).U8(1).U32(u.id).toByteArray());
		}
	}

	private void Block(final Connection c, final int id, final boolean block) {
		final UserTable.User u = c.user;
		final UserTable.User f = fUsers.ById(id);
		if (f == null) {
			return;
		}
		try {
			fFriends.Block(u.name, f.name, block);
		} catch (IOException e) {
			fServer.Log("friends: " + e.getMessage());
		}
		fServer.Log(u.name + (block ? " blocks " : " unblocks ") + f.name);
		c.Send(SVC, 0, Head(NextSid(), PRESENCE).Raw(Record(u, f)).toByteArray());
		final Connection o = fServer.Conn(f.name);
		if (o != null && fFriends.AreFriends(u.name, f.name)) {
			// the blocked one sees u offline
			o.Send(SVC, 0, Head(NextSid(), PRESENCE).Raw(Record(f, u)).toByteArray());
		}
	}

	/** ADD_BY_PIN: the answer is u8 result, the peer found (or one carrying the PIN asked for), str16 message. */
	private void AddByPin(final Connection c, final String sid, final String pin) {
		final UserTable.User u = c.user;
		UserTable.User f = null;
		for (final UserTable.User o : fUsers.All()) {
			if (Pin(o).equalsIgnoreCase(pin.trim())) {
				f = o;
			}
		}
		final int result;
		String msg = "";
		if (f == null) {
			result = PIN_NOT_FOUND;
		} else if (f == u) {
			result = PIN_SELF;
		} else if (fFriends.AreFriends(u.name, f.name)) {
			result = PIN_ALREADY;
		} else {
			result = PIN_SENT;
			msg = Ask(u, f);
		}
		fServer.Log(u.name + " adds PIN " + pin + ": " + new String[] { "", "request sent", "not found", "already a friend", "yourself" }[result]);
		final byte[] peer;
		if (f == null) {
			peer = new ByteWriter().U8(8).U32(0).Str8("").U8(1).U8(F_PIN).Str16(pin).toByteArray();
		} else {
			peer = Record(u, f);
		}
		c.Send(SVC, 0, Head(sid, ADD_BY_PIN).U8(result).Raw(peer).Str16(msg).toByteArray());
	}

	/** u asks f to be friends (by PIN or number); if f asked first, the two are friends now. The note for u. */
	String Ask(final UserTable.User u, final UserTable.User f) {
		try {
			if (fFriends.Asks(f.name, u.name)) {
				Befriend(f, u);
				return "You and " + f.nick + " are friends now.";
			}
			fFriends.Ask(u.name, f.name);
			return "Your request has been sent to " + f.nick + ".";
		} catch (IOException e) {
			fServer.Log("friends: " + e.getMessage());
			return "";
		}
	}

	/** Makes two users friends and tells each online one of the other. */
	private void Befriend(final UserTable.User a, final UserTable.User b) throws IOException {
		fFriends.Befriend(a.name, b.name);
		fServer.Log(a.name + " and " + b.name + " are friends");
		for (final UserTable.User[] p : new UserTable.User[][] { { a, b }, { b, a } }) {
			final Connection o = fServer.Conn(p[0].name);
			if (o != null) {
				o.Send(SVC, 0, Head(NextSid(), PRESENCE).Raw(Record(p[0], p[1])).toByteArray());
			}
		}
	}

	/* ---- records, menus, history ---- */

	/** How viewer sees u: type 8, u32 id, str8 name, u8 n, n fields. */
	byte[] Record(final UserTable.User viewer, final UserTable.User u) {
		final Integer last;
		synchronized (this) {
			last = fLastLogin.get(u.name);
		}
		final ByteWriter w = new ByteWriter().U8(8).U32(u.id).Str8(u.name).U8(last == null ? 5 : 6);
		w.U8(F_PRESENCE).Str16(Integer.toString(PresenceOf(viewer, u)));
		w.U8(F_NICK).Str16(u.nick);
		w.U8(F_CAPS).U16(4).U32(CAPS);
		w.U8(F_PIN).Str16(Pin(u));
		w.U8(F_BLOCKED).Bytes16(new byte[] { (byte) (fFriends.Blocks(viewer.name, u.name) ? 1 : 0) });
		if (last != null) {
			w.U8(F_LAST_LOGIN).U16(4).U32(last);
		}
		return w.toByteArray();
	}

	/** u's presence as viewer sees it: offline while u is away or blocks viewer. */
	private int PresenceOf(final UserTable.User viewer, final UserTable.User u) {
		if (viewer != u && (fServer.Conn(u.name) == null || fFriends.Blocks(u.name, viewer.name))) {
			return OFFLINE;
		}
		final Integer p;
		synchronized (this) {
			p = fPresence.get(u.name);
		}
		if (p == null || (p == INVISIBLE && viewer != u)) {
			return OFFLINE;
		}
		return p;
	}

	/** The Chats tab's menu: u8 n, n times (str8 label, str16 url, u8 0 sub-items). */
	private static ByteWriter TabMenu(final ByteWriter w) {
		final String[][] items = { { "Find People", FIND }, { "Friend Requests", "moapp:" + REQUESTS } };
		w.U8(items.length);
		for (final String[] i : items) {
			w.Str8(i[0]).Str16(i[1]).U8(0);
		}
		return w;
	}

	/** The link rows under the contacts: u8 n, n TLV blocks (1 first line, 2 second line, 8 link, 9 flags: 1 at the bottom). */
	private ByteWriter LinkItems(final ByteWriter w, final UserTable.User u) {
		int others = 0;
		for (final UserTable.User o : fUsers.All()) {
			if (o != u && !fFriends.AreFriends(u.name, o.name)) {
				others++;
			}
		}
		w.U8(1).U8(4);
		w.U8(1).Str16("Find People");
		w.U8(2).Str16(others == 1 ? "1 user here is not your friend yet" : others + " users here are not your friends yet");
		w.U8(8).Str16("moapp:" + FIND);
		w.U8(9).Bytes16(new byte[] { 1 });
		return w;
	}

	/** GET_ALL_CHAT_SESSIONS: u16 n, n times (u32 friend id, u16 m, m messages), the newest chats first. */
	private synchronized ByteWriter Sessions(final ByteWriter w, final UserTable.User u, final int maxSessions, final int maxMessages) {
		final LinkedHashMap<Integer, ArrayList<Said>> m = fHistory.computeIfAbsent(u.name, k -> new LinkedHashMap<Integer, ArrayList<Said>>());
		final ArrayList<Integer> peers = new ArrayList<Integer>(m.keySet());
		final ArrayList<Integer> chosen = new ArrayList<Integer>();
		for (int i = peers.size() - 1; i >= 0 && chosen.size() < maxSessions; i--) {
			if (!m.get(peers.get(i)).isEmpty()) {
				chosen.add(peers.get(i));
			}
		}
		w.U16(chosen.size());
		for (final Integer p : chosen) {
			w.U32(p);
			Messages(w, m.get(p), maxMessages);
		}
		return w;
	}

	/** u16 m, then the last m messages: u8 direction (0 sent by the user), str8 id, u8 mode, the fields. */
	private static void Messages(final ByteWriter w, final List<Said> all, final int max) {
		final List<Said> ms = all.subList(Math.max(0, all.size() - max), all.size());
		w.U16(ms.size());
		for (final Said s : ms) {
			w.U8(s.mine ? 0 : 1).Str8(s.msgId).U8(s.mode).Raw(s.fields);
		}
	}

	private void Keep(final String user, final int peer, final Said s) {
		final LinkedHashMap<Integer, ArrayList<Said>> m = fHistory.computeIfAbsent(user, k -> new LinkedHashMap<Integer, ArrayList<Said>>());
		ArrayList<Said> l = m.remove(peer);
		if (l == null) {
			l = new ArrayList<Said>();
		}
		// the chat spoken in last goes last
		m.put(peer, l);
		l.add(s);
		if (l.size() > HISTORY_KEPT) {
			l.remove(0);
		}
	}

	private synchronized List<Said> HistoryWith(final String user, final int peer) {
		final ArrayList<Said> l = fHistory.computeIfAbsent(user, k -> new LinkedHashMap<Integer, ArrayList<Said>>()).get(peer);
		return l == null ? new ArrayList<Said>() : new ArrayList<Said>(l);
	}

	/** What a message says, for the log and the history page. */
	private static String Summary(final int mode, final byte[] fields) {
		switch (mode) {
		case TEXT:
			final byte[] t = Field(fields, 0);
			return t == null ? "" : new String(t, StandardCharsets.UTF_8);
		case IMAGE:
			final byte[] p = Field(fields, 0);
			return "[picture, " + (p == null ? 0 : p.length) + " bytes]";
		case NUDGE:
			return "[ping]";
		case STICKER:
			return "[sticker]";
		default:
			return "[mode " + mode + "]";
		}
	}

	/** The value of a tagged field: u8 n, n times (u8 tag, u16 length, value). */
	private static byte[] Field(final byte[] fields, final int tag) {
		try {
			final ByteReader r = new ByteReader(fields);
			final int n = r.U8();
			for (int i = 0; i < n; i++) {
				final int t = r.U8();
				final byte[] v = r.Bytes(r.U16());
				if (t == tag) {
					return v;
				}
			}
		} catch (EOFException e) {
		}
		return null;
	}

	private byte[] Picture(final UserTable.User u) {
		for (final String ext : new String[] { ".jpg", ".png" }) {
			final File f = new File(fPictures, u.name + ext);
			if (f.isFile()) {
				try {
					return Files.readAllBytes(f.toPath());
				} catch (IOException e) {
					fServer.Log("picture " + f + ": " + e.getMessage());
				}
			}
		}
		return null;
	}

	/* ---- the chat pages and the requests count (web service) ---- */

	/** Serves the web requests that are about friends and chats; false for any other. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int cmd = r.U8();
		if (cmd == 1) {
			final String url = r.Str16();
			final byte[] page = Page(c.user, url);
			if (page == null) {
				return false;
			}
			fServer.Log(c.user.name + " opens " + url);
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(1).U8(0).Raw(page).toByteArray());
			return true;
		}
		if (cmd == 11) {
			final String refer = r.Str16();
			if (!refer.startsWith("req:getReqs")) {
				return false;
			}
			final List<String> askers = fFriends.AskersOf(c.user.name);
			final String hash = Integer.toHexString(askers.toString().hashCode());
			final boolean same = hash.equals(Param(refer, "hash"));
			final String json = "{\"ret\":0,\"interval\":60,\"omitted\":" + (same ? 1 : 0) + ",\"count\":" + askers.size()
					+ ",\"display\":\"Requests\",\"monetid\":" + c.user.id + ",\"hash\":\"" + hash + "\",\"key\":\"reqs\"}";
			fServer.Log(c.user.name + " raw request " + refer + ": " + askers.size() + " waiting");
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(11).Str16(refer).Bytes32(ByteWriter.Utf8(json)).toByteArray());
			return true;
		}
		return false;
	}

	private byte[] Page(final UserTable.User u, final String url) {
		final String page = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
		final UserTable.User f = fUsers.ById(Int(Param(url, page.equals(PROFILE) ? "userId" : page.equals(HISTORY_PAGE) ? "friendId" : "id")));
		try {
			if (page.equals(HISTORY_PAGE)) {
				return f == null ? null : HistoryPage(u, f, url);
			}
			if (page.equals(PROFILE)) {
				return f == null ? null : Profile(u, f, url);
			}
			if (page.equals(FIND)) {
				return Find(u, url, null);
			}
			if (page.equals(ASK) && f != null) {
				String done;
				if (f == u) {
					done = "You can't ask yourself.";
				} else if (fFriends.AreFriends(u.name, f.name)) {
					done = f.nick + " is your friend already.";
				} else if (fFriends.Asks(f.name, u.name)) {
					Befriend(f, u);
					done = "You and " + f.nick + " are friends now.";
				} else {
					fFriends.Ask(u.name, f.name);
					fServer.Log(u.name + " asks " + f.name + " to be friends");
					done = "Your request has been sent to " + f.nick + ".";
				}
				return Find(u, url, done);
			}
			if (page.equals(REQUESTS)) {
				return Requests(u, url, null);
			}
			if ((page.equals(ACCEPT) || page.equals(DECLINE)) && f != null) {
				if (!fFriends.Asks(f.name, u.name)) {
					return Requests(u, url, f.nick + " is not waiting for your answer.");
				}
				if (page.equals(ACCEPT)) {
					Befriend(f, u);
					return Requests(u, url, "You and " + f.nick + " are friends now.");
				}
				fFriends.Decline(f.name, u.name);
				fServer.Log(u.name + " declines " + f.name);
				return Requests(u, url, "You declined " + f.nick + ".");
			}
		} catch (IOException e) {
			fServer.Log("friends: " + e.getMessage());
			return new Page(url).Title("Error").Flags(Page.NO_CACHE).Text("The friends could not be saved: " + e.getMessage(), null).Bytes();
		}
		return null;
	}

	private byte[] HistoryPage(final UserTable.User u, final UserTable.User f, final String url) {
		final List<Said> all = HistoryWith(u.name, f.id);
		final Page p = new Page(url).Title("History with " + f.nick).Flags(Page.NO_CACHE);
		p.Text(all.isEmpty() ? "You have no history with " + f.nick + "." : all.size() + (all.size() == 1 ? " message" : " messages") + " with " + f.nick + ":", null);
		final SimpleDateFormat time = new SimpleDateFormat("d MMM HH:mm");
		for (final Said s : all) {
			p.Text(time.format(new Date(s.time)) + " " + (s.mine ? u.nick : f.nick) + ": " + Summary(s.mode, s.fields), null);
		}
		return p.Bytes();
	}

	private byte[] Profile(final UserTable.User u, final UserTable.User f, final String url) {
		final Page p = new Page(url).Title(f.nick).Flags(Page.NO_CACHE);
		p.Text(f.nick, null).Text("User name: " + f.name, null).Text("PIN: " + Pin(f), null);
		if (f == u) {
			return p.Text("This is you.", null).Bytes();
		}
		final boolean friends = fFriends.AreFriends(u.name, f.name);
		p.Text(PresenceOf(u, f) == OFFLINE ? "Offline" : "Online", null);
		if (friends) {
			p.Text("Your friend" + (fFriends.Blocks(u.name, f.name) ? ", blocked by you" : ""), null);
			p.Text("Chat", "mochat:EnterSession?friendId=" + f.id);
			p.Text("History", HISTORY_PAGE + "?friendId=" + f.id);
		} else {
			p.Text(fFriends.Asks(u.name, f.name) ? "You asked " + f.nick + " to be friends." : "Ask to be friends", fFriends.Asks(u.name, f.name) ? null : ASK + "?id=" + f.id);
		}
		return p.Bytes();
	}

	private byte[] Find(final UserTable.User u, final String url, final String done) {
		final Page p = new Page(url).Title("Find People").Flags(Page.NO_CACHE);
		if (done != null) {
			p.Text(done, null);
		}
		for (final UserTable.User o : fUsers.All()) {
			if (o == u) {
				continue;
			}
			final String state = fFriends.AreFriends(u.name, o.name) ? "your friend" : fFriends.Asks(u.name, o.name) ? "asked" : fFriends.Asks(o.name, u.name) ? "asks you" : null;
			p.ListItem(o.nick, "PIN " + Pin(o) + (state == null ? "" : ", " + state), state == null ? ASK + "?id=" + o.id : PROFILE + "?userId=" + o.id);
		}
		return p.Bytes();
	}

	private byte[] Requests(final UserTable.User u, final String url, final String done) {
		final Page p = new Page(url).Title("Requests").Flags(Page.NO_CACHE);
		if (done != null) {
			p.Text(done, null);
		}
		final List<String> askers = fFriends.AskersOf(u.name);
		if (askers.isEmpty()) {
			p.Text("No one is waiting for your answer.", null);
		}
		for (final String a : askers) {
			final UserTable.User o = fUsers.Get(a);
			p.Text(o.nick + " (PIN " + Pin(o) + ") wants to be your friend.", null);
			p.Text("Accept " + o.nick, ACCEPT + "?id=" + o.id);
			p.Text("Decline " + o.nick, DECLINE + "?id=" + o.id);
		}
		return p.Bytes();
	}

	/* ---- helpers ---- */

	private ByteWriter Head(final String sid, final int cmd) {
		return new ByteWriter().Str8(sid).U8(cmd).U8(0);
	}

	private synchronized String NextSid() {
		return Integer.toString(++fSid);
	}

	private String Name(final int id) {
		final UserTable.User u = fUsers.ById(id);
		return u == null ? "user " + id : u.name;
	}

	/** A parameter of a client URL: after '?', separated by '&', TAB or new line. */
	static String Param(final String url, final String name) {
		final int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		for (final String p : url.substring(q + 1).split("[&\t\n]")) {
			if (p.startsWith(name + "=")) {
				try {
					return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
				} catch (Exception e) {
					return p.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static int Int(final String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
