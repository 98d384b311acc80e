/*
 * Stand-in server part: the server's side of "Always On" push, which can't be had. It is not part
 * of the app. Clients report the token the phone's push service (C2DM) gave them (sysinfo 17); the
 * server answers with the sender id it pushes as, so a client registered for another sender
 * registers again. A private chat message for a user who is offline but has a token of this
 * sender is handed to the push service as the JSON the client reads (command
 * SendPushNotification, from mochat, sender, alert, and the chat packet in hex); the log shows it
 * as "push to USER via TOKEN: JSON", and the phone delivers it with its push command.
 */
package server;

import java.io.EOFException;
import java.security.MessageDigest;
import java.util.HashMap;

class Push {
	/** The sender id this server pushes as. */
	static final String SENDER = "monet@push.example";

	private final MonetServer fServer;
	/** user name -> the token last reported. Guarded by this. */
	private final HashMap<String, String> fTokens = new HashMap<String, String>();

	Push(final MonetServer server) {
		fServer = server;
	}

	/** sysinfo 17: the client's token (empty when it has none); the reply names this server's sender. */
	void OnToken(final Connection c, final String sid, final ByteReader r) throws EOFException {
		final String token = r.Str16();
		synchronized (this) {
			fTokens.put(c.user.name, token);
		}
		fServer.Log(c.user.name + " token " + (token.length() == 0 ? "(none)" : token));
		c.Send(MonetServer.SYSINFO, 0, new ByteWriter().Str8(sid).U8(17).Str16(SENDER).toByteArray());
	}

	/** A chat message from from for to, who is offline: pushed if to's token is of this sender. */
	void Offline(final UserTable.User to, final UserTable.User from, final byte[] packet, final String text) {
		final String token;
		synchronized (this) {
			token = fTokens.get(to.name);
		}
		// the phone's push service names the sender in the token it gives (device.PhonePush)
		if (token == null || !token.endsWith(":" + SENDER)) {
			return;
		}
		// the client skips the first 16 bytes (32 hex digits): here the packet's digest
		final String json = "{\"command\":\"SendPushNotification\",\"from\":\"mochat\",\"sender\":" + from.id
				+ ",\"alert\":\"" + Json(from.nick + ": " + text) + "\",\"packet\":\"" + Hex(Digest(packet)) + Hex(packet) + "\"}";
		fServer.Log("push to " + to.name + " via " + token + ": " + json);
	}

	private static byte[] Digest(final byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (final Exception e) {
			return new byte[16];
		}
	}

	private static String Hex(final byte[] b) {
		final StringBuilder sb = new StringBuilder();
		for (final byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String Json(final String s) {
		final StringBuilder sb = new StringBuilder();
		for (final char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
