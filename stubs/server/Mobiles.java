/*
 * Part of the stand-in Monet server: the users' mobile numbers, kept in a text file beside the user
 * table (users.txt -> users-mobiles.txt, "name number" a line, '#' starts a comment), and the raw
 * requests about them: add a friend by mobile number (matrix:addfriendby, answered
 * {"ret":0,"added":N}: 0 no user has the number, 1 request sent, 2 already a friend, 3 the
 * asker's own number), the report of an SMS invitation sent to a number (mark_invited), kept while
 * it runs, and which of the user's uploaded contacts (Contacts) have a mobile number
 * (momatrix:JASONAPI/GetFriends, answered {"ret":0,"hash":H,"friends":[{name, mobile, flags}],
 * "template":T,"no_name_template":T}; flags 4: another user, not a friend, has the number, 2: an
 * invitation to it was reported; the friends are left out when the client's hash is H).
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

final class Mobiles {
	private static final int RAW_REQUEST = 11;
	private static final String ADD = "matrix:addfriendby?", INVITED = "/mark_invited.ashx?", FRIENDS = "momatrix:JASONAPI/GetFriends?";

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final MoChat fChat;
	private final Contacts fContacts;
	/** user name -> the number's digits */
	private final LinkedHashMap<String, String> fNumbers = new LinkedHashMap<String, String>();
	/** user name -> the digits of the numbers the user's SMS invitations went to. Guarded by this. */
	private final HashMap<String, HashSet<String>> fInvited = new HashMap<String, HashSet<String>>();

	static File Of(final File users) {
		return new File(users.getAbsoluteFile().getParentFile(), users.getName().replace(".txt", "-mobiles.txt"));
	}

	Mobiles(final MonetServer server, final UserTable users, final MoChat chat, final Contacts contacts, final File file) throws IOException {
		fServer = server;
		fUsers = users;
		fChat = chat;
		fContacts = contacts;
		if (!file.exists()) {
			return;
		}
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !f[0].startsWith("#")) {
				fNumbers.put(f[0], Digits(f[1]));
			}
		}
	}

	/** Serves the raw requests about numbers; false for any other web request. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		if (r.U8() != RAW_REQUEST) {
			return false;
		}
		final String refer = r.Str16();
		final UserTable.User u = c.user;
		final String json;
		if (refer.startsWith(ADD)) {
			final String number = Digits(MoChat.Param(refer, "username"));
			UserTable.User f = null;
			for (final String name : fNumbers.keySet()) {
				if (fNumbers.get(name).equals(number)) {
					f = fUsers.Get(name);
				}
			}
			final int added = f == null ? 0 : f == u ? 3 : fChat.FriendsOf(u.name).contains(f.name) ? 2 : 1;
			if (added == 1) {
				fChat.Ask(u, f);
			}
			fServer.Log(u.name + " adds number " + number + ": " + new String[] { "no user has it", "request sent to " + (f == null ? "" : f.name),
					"already a friend", "own number" }[added]);
			json = "{\"ret\":0,\"added\":" + added + "}";
		} else if (refer.indexOf(INVITED) > 0) {
			final String number = Digits(MoChat.Param(refer, "invitee"));
			synchronized (this) {
				fInvited.computeIfAbsent(u.name, k -> new HashSet<String>()).add(number);
			}
			fServer.Log(u.name + " invited " + number + " by SMS");
			json = "{\"ret\":0}";
		} else if (refer.startsWith(FRIENDS)) {
			json = Friends(u, MoChat.Param(refer, "hash"));
		} else {
			return false;
		}
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(RAW_REQUEST).Str16(refer).Bytes32(ByteWriter.Utf8(json)).toByteArray());
		return true;
	}

	/** The answer to GetFriends: the user's contacts with a mobile number, their flags and the list's hash. */
	private String Friends(final UserTable.User u, final String hash) {
		final StringBuilder list = new StringBuilder("[");
		final List<String> friends = fChat.FriendsOf(u.name);
		for (final String[] ct : fContacts.Of(u.name)) {
			if (ct[1] == null) {
				continue;
			}
			final String digits = Digits(ct[1]);
			int flags = 0;
			for (final String name : fNumbers.keySet()) {
				if (fNumbers.get(name).equals(digits) && !name.equals(u.name) && !friends.contains(name)) {
					flags |= 4;
				}
			}
			synchronized (this) {
				if (fInvited.getOrDefault(u.name, new HashSet<String>()).contains(digits)) {
					flags |= 2;
				}
			}
			list.append(list.length() > 1 ? "," : "").append("{\"name\":\"").append(Push.Json(ct[0] == null ? "" : ct[0]))
					.append("\",\"mobile\":\"").append(Push.Json(ct[1])).append("\",\"flags\":").append(flags).append("}");
		}
		list.append("]");
		final String h = Md5(list.toString());
		fServer.Log(u.name + " asks which contacts joined: " + (h.equals(hash) ? "unchanged" : list));
		return "{\"ret\":0,\"hash\":\"" + h + "\"" + (h.equals(hash) ? "" : ",\"friends\":" + list) + ",\"template\":\"Join me on "
				+ MonetServer.DOMAIN + ", %s\",\"no_name_template\":\"Join me on " + MonetServer.DOMAIN + "\"}";
	}

	private static String Md5(final String s) {
		try {
			return UserTable.Hex(MessageDigest.getInstance("MD5").digest(ByteWriter.Utf8(s)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String Digits(final String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}
}
