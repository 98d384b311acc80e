/*
 * Part of the stand-in Monet server: the users' mobile numbers, kept in a text file beside the user
 * table (users.txt -> users-mobiles.txt, "name number" a line, '#' starts a comment), and the raw
 * requests about them: add a friend by mobile number (matrix:addfriendby, answered
 * {"ret":0,"added":N}: 0 no user has the number, 1 request sent, 2 already a friend, 3 the
 * asker's own number) and the report of an SMS invitation sent to a number (mark_invited).
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

final class Mobiles {
	private static final int RAW_REQUEST = 11;
	private static final String ADD = "matrix:addfriendby?", INVITED = "/mark_invited.ashx?";

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final MoChat fChat;
	/** user name -> the number's digits */
	private final LinkedHashMap<String, String> fNumbers = new LinkedHashMap<String, String>();

	static File Of(final File users) {
		return new File(users.getAbsoluteFile().getParentFile(), users.getName().replace(".txt", "-mobiles.txt"));
	}

	Mobiles(final MonetServer server, final UserTable users, final MoChat chat, final File file) throws IOException {
		fServer = server;
		fUsers = users;
		fChat = chat;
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
			fServer.Log(u.name + " invited " + number + " by SMS");
			json = "{\"ret\":0}";
		} else {
			return false;
		}
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(RAW_REQUEST).Str16(refer).Bytes32(ByteWriter.Utf8(json)).toByteArray());
		return true;
	}

	private static String Digits(final String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}
}
