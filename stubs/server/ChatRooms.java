/*
 * Part of the stand-in Monet server: the chat rooms, named in a data file
 * (stubs/server/chatrooms.txt: id, the most members a room takes, name). It serves the page of
 * rooms (mohomepage:ChatRooms, each a mochatroom:EnterRoom link with how many are inside), lets
 * users enter a room unless it is full, lists its members with the actions on each, gives the
 * room's menu, passes each message to the other members and tells them who joins and who leaves
 * (a user who leaves the room, logs out or loses the link).
 * Client payloads: str8 seq, u8 command, u8 0, the fields; answers: str8 seq (the request's, or
 * empty when pushed), u8 command, u8 0 (not zipped), the fields.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

final class ChatRooms {
	static final int SVC = 31;
	static final String URL = "mohomepage:ChatRooms";
	/** Commands (payload/ChatRoomPayload, agent/ChatRmAgent). */
	private static final int ENTER = 9, LEAVE = 10, PEERS = 11, SEND = 12, MESSAGE = 17, JOINS = 18, LEAVES = 19, MENU = 47;
	/** Enter results the client tells apart. */
	private static final int OK = 0, FULL = 1, NO_ROOM = 4;

	private static final class Room {
		final int id;
		final int max;
		final String name;
		/** the names of those inside, in the order they came; guarded by ChatRooms.this */
		final LinkedHashSet<String> members = new LinkedHashSet<String>();

		Room(final int id, final int max, final String name) {
			this.id = id;
			this.max = max;
			this.name = name;
		}
	}

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final LinkedHashMap<Integer, Room> fRooms = new LinkedHashMap<Integer, Room>();

	ChatRooms(final MonetServer server, final UserTable users, final File file) throws IOException {
		fServer = server;
		fUsers = users;
		if (!file.exists()) {
			return;
		}
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String t = line.trim();
			if (t.length() == 0 || t.startsWith("#")) {
				continue;
			}
			final String[] f = t.split("\\s+", 3);
			if (f.length != 3) {
				throw new IOException(file + ": not \"id max name\": " + line);
			}
			fRooms.put(Integer.parseInt(f[0]), new Room(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2]));
		}
	}

	/** The names of those inside a room. */
	synchronized ArrayList<String> MembersOf(final int room) {
		final Room r = fRooms.get(room);
		return r == null ? new ArrayList<String>() : new ArrayList<String>(r.members);
	}

	/** The page of rooms: a link to enter each, with how many are inside. */
	synchronized byte[] Page() {
		final Page p = new Page(URL).Title("Chat rooms").Flags(Page.NO_CACHE);
		for (final Room r : fRooms.values()) {
			p.Text(r.name + " (" + r.members.size() + " inside, " + r.max + " at most)", "mochatroom:EnterRoom?roomId=" + r.id + "\troomName=" + r.name);
		}
		return p.Bytes();
	}

	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String seq = r.Str8();
		final int cmd = r.U8();
		r.U8();
		final UserTable.User u = c.user;
		final int id = r.U32();
		final Room room;
		synchronized (this) {
			room = fRooms.get(id);
		}
		switch (cmd) {
		case ENTER:
			Enter(c, seq, id, room);
			break;
		case LEAVE:
			Leave(u, room);
			c.Send(SVC, 0, Head(seq, LEAVE).U8(0).U32(id).toByteArray());
			break;
		case PEERS:
			c.Send(SVC, 0, Peers(Head(seq, PEERS).U8(0), MembersOf(id)).toByteArray());
			break;
		case MENU:
			c.Send(SVC, 0, Head(seq, MENU).U32(id).U8(2).Str8("Members").Str16("mochatroom:ShowPeerList?roomId=" + id)
					.Str8("Send Picture").Str16("mochatroom:SendPicture").toByteArray());
			break;
		case SEND: {
			r.Str8();
			r.U8();
			final int type = r.U8();
			final byte[] content = r.Bytes(r.U16());
			if (!MembersOf(id).contains(u.name)) {
				fServer.Log(u.name + " writes to room " + id + ", not inside");
				break;
			}
			// text (0) as str16, a picture (2) as bytes16: the same on the wire
			Tell(id, u.name, Head("", MESSAGE).U32(id).Str8(u.name).Str8("").U8(0).U8(type).Bytes16(content).toByteArray());
			break;
		}
		default:
			fServer.Log(u.name + ": chat room command " + cmd + " not served");
			break;
		}
	}

	private void Enter(final Connection c, final String seq, final int id, final Room room) {
		final UserTable.User u = c.user;
		int status = OK;
		synchronized (this) {
			if (room == null) {
				status = NO_ROOM;
			} else if (!room.members.contains(u.name) && room.members.size() >= room.max) {
				status = FULL;
			} else {
				room.members.add(u.name);
			}
		}
		fServer.Log(u.name + (status == OK ? " enters room " + id : status == FULL ? " may not enter room " + id + ": full" : " asks for room " + id + ": none"));
		c.Send(SVC, 0, Head(seq, ENTER).U8(status).U32(id).toByteArray());
		if (status == OK) {
			Tell(id, u.name, Actions(Head("", JOINS).U32(id).Str8(u.name).Str8(u.nick), u).toByteArray());
		}
	}

	private void Leave(final UserTable.User u, final Room room) {
		synchronized (this) {
			if (room == null || !room.members.remove(u.name)) {
				return;
			}
		}
		fServer.Log(u.name + " leaves room " + room.id);
		Tell(room.id, u.name, Head("", LEAVES).U32(room.id).Str8(u.name).toByteArray());
	}

	/** The user logged out or the link broke: out of every room. */
	void OnLogout(final UserTable.User u) {
		final ArrayList<Room> in = new ArrayList<Room>();
		synchronized (this) {
			for (final Room r : fRooms.values()) {
				if (r.members.contains(u.name)) {
					in.add(r);
				}
			}
		}
		for (final Room r : in) {
			Leave(u, r);
		}
	}

	/** Sends a packet to those inside the room but one. */
	private void Tell(final int room, final String but, final byte[] packet) {
		for (final String name : MembersOf(room)) {
			final Connection o = fServer.Conn(name);
			if (o != null && !name.equals(but)) {
				o.Send(SVC, 0, packet);
			}
		}
	}

	/** u16 n, n (str8 name, str8 nick, u8 status), u16 n, n actions (u8 k, k (str8 label, str16 command)). */
	private ByteWriter Peers(final ByteWriter w, final ArrayList<String> names) {
		w.U16(names.size());
		for (final String name : names) {
			w.Str8(name).Str8(fUsers.Get(name).nick).U8(0);
		}
		w.U16(names.size());
		for (final String name : names) {
			Actions(w, fUsers.Get(name));
		}
		return w;
	}

	/** What one can do with a member: u8 k, k (str8 label, str16 command). */
	private static ByteWriter Actions(final ByteWriter w, final UserTable.User u) {
		return w.U8(1).Str8("View Profile").Str16(MoChat.PROFILE + "?userId=" + u.id);
	}

	private static ByteWriter Head(final String seq, final int cmd) {
		return new ByteWriter().Str8(seq).U8(cmd).U8(0);
	}
}
