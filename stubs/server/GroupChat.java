/*
 * Part of the stand-in Monet server: group chat between its users. It keeps
 * the group sessions and their members while it runs, creates sessions with a new id, lists a
 * user's sessions with the server's quotas, adds invited users (48 to them, 45 to the members),
 * lists the members, takes leaves (45 to the members left), and relays each message to the other
 * members online, never back to its sender, who gets the ACK (47).
 * Client payloads: str8 id, u8 action, u8 0, the fields; answers: str8 id, u8 action, u8 0 (not
 * zipped), the fields. Every session has the service's own type, so its packets come as 124.
 */
package server;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

final class GroupChat {
	static final int SVC = 124;
	/** Actions (agent/GroupChatAgent, payload/GroupChatPayload). */
	private static final int CREATE = 0x28, ALL = 0x29, INVITE = 0x2A, USERS = 0x2B, LEAVE = 0x2C, MESSAGE = 0x2E;
	private static final int CREATED = 40, SESSIONS = 41, MEMBERS = 43, UPDATED = 45, RELAYED = 46, ACK = 47, INVITED = 48;
	/** The quotas: sessions a user may be in, members a session may have (the three users of the table reach it). */
	static final int MAX_SESSIONS = 5, MAX_MEMBERS = 3;

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final MoChat fChat;
	/* Guarded by this. */
	/** session id -> the names of its members, in the order they came */
	private final LinkedHashMap<Long, LinkedHashSet<String>> fSessions = new LinkedHashMap<Long, LinkedHashSet<String>>();
	private long fNextId = 7001;
	private int fSid = 0;

	GroupChat(final MonetServer server, final UserTable users, final MoChat chat) {
		fServer = server;
		fUsers = users;
		fChat = chat;
	}

	/** The members of a session as the server keeps them: the names, none for a session it does not know. */
	synchronized ArrayList<String> MembersOf(final long session) {
		final LinkedHashSet<String> m = fSessions.get(session);
		return m == null ? new ArrayList<String>() : new ArrayList<String>(m);
	}

	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int act = r.U8();
		r.U8();
		final UserTable.User u = c.user;
		switch (act) {
		case CREATE:
			Create(c, sid);
			break;
		case ALL: {
			final ArrayList<Long> mine = SessionsOf(u.name);
			final ByteWriter w = Head(sid, SESSIONS).U16(MAX_SESSIONS).U16(MAX_MEMBERS).U16(mine.size());
			for (final long s : mine) {
				w.U32((int) (s >> 32)).U32((int) s).U32(SVC);
			}
			c.Send(SVC, 0, w.toByteArray());
			break;
		}
		case INVITE: {
			final long session = U64(r);
			final ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int n = r.U16(); n > 0; n--) {
				ids.add(r.U32());
			}
			Invite(u, session, ids);
			break;
		}
		case USERS: {
			final long session = U64(r);
			final ArrayList<String> ms = MembersOf(session);
			// none for one who is not a member: the client drops the session
			c.Send(SVC, 0, Members(Head(sid, MEMBERS).U32(0), u, session, ms.contains(u.name) ? ms : new ArrayList<String>()).toByteArray());
			break;
		}
		case LEAVE:
			Leave(u, U64(r));
			break;
		case MESSAGE:
			Message(c, r);
			break;
		default:
			fServer.Log(u.name + ": group chat action " + act + " not served");
			break;
		}
	}

	private void Create(final Connection c, final String sid) {
		final UserTable.User u = c.user;
		long id = 0;
		synchronized (this) {
			if (SessionsOf(u.name).size() < MAX_SESSIONS) {
				id = fNextId++;
				final LinkedHashSet<String> m = new LinkedHashSet<String>();
				m.add(u.name);
				fSessions.put(id, m);
			}
		}
		fServer.Log(u.name + (id == 0 ? " may not start another group chat" : " started group chat " + id));
		// 0 is success (PrincipalGroupAdapter.OnCreateGroupSession); the answer keeps the caller's wait id
		c.Send(SVC, 0, Head(sid, CREATED).U8(id == 0 ? 1 : 0).Str8(id == 0 ? "You are in too many group chats." : "").U32(0)
				.U32((int) (id >> 32)).U32((int) id).U32(SVC).toByteArray());
	}

	/** Adds the invited users a member names, up to the quota; tells them (48) and the members before (45). */
	private void Invite(final UserTable.User u, final long session, final ArrayList<Integer> ids) {
		final ArrayList<String> before, added = new ArrayList<String>();
		synchronized (this) {
			final LinkedHashSet<String> m = fSessions.get(session);
			if (m == null || !m.contains(u.name)) {
				fServer.Log(u.name + " invites to group chat " + session + ", not a member");
				return;
			}
			before = new ArrayList<String>(m);
			for (final int id : ids) {
				final UserTable.User o = fUsers.ById(id);
				if (o != null && !m.contains(o.name) && m.size() < MAX_MEMBERS) {
					m.add(o.name);
					added.add(o.name);
				}
			}
		}
		fServer.Log(u.name + " invites " + added + " to group chat " + session);
		final ArrayList<String> all = MembersOf(session);
		for (final String name : added) {
			final Connection o = fServer.Conn(name);
			if (o != null) {
				o.Send(SVC, 0, Members(Head(NextSid(), INVITED).U32(u.id), o.user, session, all).toByteArray());
			}
		}
		Tell(before, u, session, all);
	}

	private void Leave(final UserTable.User u, final long session) {
		synchronized (this) {
			final LinkedHashSet<String> m = fSessions.get(session);
			if (m == null || !m.remove(u.name)) {
				return;
			}
			if (m.isEmpty()) {
				fSessions.remove(session);
			}
		}
		fServer.Log(u.name + " left group chat " + session);
		final ArrayList<String> all = MembersOf(session);
		Tell(all, u, session, all);
	}

	/** 45 to those online of names: the members of the session now. */
	private void Tell(final ArrayList<String> names, final UserTable.User sender, final long session, final ArrayList<String> all) {
		for (final String name : names) {
			final Connection o = fServer.Conn(name);
			if (o != null) {
				o.Send(SVC, 0, Members(Head(NextSid(), UPDATED).U32(sender.id), o.user, session, all).toByteArray());
			}
		}
	}

	/**
	 * u32 0, u64 session, str8 msgId, u8 kind, then the fields of a message; an ACK of one ends
	 * after the kind. A message goes to the other members online as 46 and its sender gets 47.
	 */
	private void Message(final Connection c, final ByteReader r) throws EOFException {
		final UserTable.User u = c.user;
		r.U32();
		final long session = U64(r);
		final String msgId = r.Str8();
		final int kind = r.U8();
		if (r.Available() == 0) {
			return;
		}
		final byte[] fields = r.Bytes(r.Available());
		final ArrayList<String> ms = MembersOf(session);
		if (!ms.contains(u.name)) {
			fServer.Log(u.name + " writes to group chat " + session + ", not a member");
			return;
		}
		for (final String name : ms) {
			final Connection o = fServer.Conn(name);
			if (o != null && !name.equals(u.name)) {
				o.Send(SVC, 0, Head(NextSid(), RELAYED).U32(u.id).U32((int) (session >> 32)).U32((int) session).Str8(msgId).U8(kind).Raw(fields)
						.toByteArray());
			}
		}
		// typing (4) waits for no ACK
		if (kind != 4) {
			c.Send(SVC, 0, Head(NextSid(), ACK).U32(0).U32((int) (session >> 32)).U32((int) session).Str8(msgId).U8(0).toByteArray());
		}
	}

	/** u64 session, u16 n, n peer records as viewer sees them. */
	private ByteWriter Members(final ByteWriter w, final UserTable.User viewer, final long session, final ArrayList<String> names) {
		w.U32((int) (session >> 32)).U32((int) session).U16(names.size());
		for (final String name : names) {
			w.Raw(fChat.Record(viewer, fUsers.Get(name)));
		}
		return w;
	}

	private synchronized ArrayList<Long> SessionsOf(final String name) {
		final ArrayList<Long> rs = new ArrayList<Long>();
		for (final long s : fSessions.keySet()) {
			if (fSessions.get(s).contains(name)) {
				rs.add(s);
			}
		}
		return rs;
	}

	private static long U64(final ByteReader r) throws EOFException {
		return ((long) r.U32() << 32) | (r.U32() & 0xFFFFFFFFL);
	}

	private static ByteWriter Head(final String sid, final int act) {
		return new ByteWriter().Str8(sid).U8(act).U8(0);
	}

	private synchronized String NextSid() {
		return Integer.toString(++fSid);
	}
}
