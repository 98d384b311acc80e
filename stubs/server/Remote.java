/*
 * Stand-in server part: the server operator's remote controls of a client, which the real server
 * has and which can't be had. It is not part of the app. Lines typed on the server's standard
 * input name a user and an order, e.g. "alice KILL"; the user's client, if online, is sent the
 * sysinfo packet for it:
 *   REFRESH_REQUEST, REFRESH_CONTACT, REFRESH_ADDRESS_MAPPING, DISABLE_ALWAYS_ON, KILL
 *                      action flags (cmd 18, u32 bits; several joined by '+')
 *   RELOGIN [clear]    log in again (cmd 14, u8: 1 also drops the cached home tabs)
 *   FOREGROUND n       report whether in the foreground every n seconds (cmd 13, u8 flags, u32 n)
 *   LOG_OK             the uploaded log was received (cmd 19, u8 0)
 *   IM_DROP account    the IM network drops the user's account, signed in there (ImGateway.Drop)
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class Remote {
	/** The action flags of cmd 18, bit i for name i. */
	static final List<String> FLAGS = Arrays.asList("REFRESH_REQUEST", "REFRESH_CONTACT", "REFRESH_ADDRESS_MAPPING", "DISABLE_ALWAYS_ON", "KILL");

	private final MonetServer fServer;

	public Remote(final MonetServer server) {
		fServer = server;
	}

	/** Reads orders from in, one a line, on a thread of its own until in ends. */
	void Read(final InputStream in) {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = r.readLine()) != null) {
						if (line.trim().length() > 0) {
							fServer.Log(Order(line));
						}
					}
				} catch (IOException e) {
				}
			}
		}, "monet-remote");
		t.setDaemon(true);
		t.start();
	}

	/** Carries out one order, "user ORDER [arg]"; returns what was done. */
	public String Order(final String line) {
		final String[] w = line.trim().split("\\s+");
		if (w.length < 2) {
			return "order: user ORDER [arg]";
		}
		final String name = w[0].indexOf('@') < 0 ? w[0] + "@" + MonetServer.DOMAIN : w[0];
		final String order = w[1].toUpperCase();
		final Connection c = fServer.Conn(name);
		if (c == null) {
			return name + " is not online";
		}
		if (order.equals("IM_DROP") && w.length > 2) {
			fServer.im().Drop(name, w[2]);
			return "told " + name + "'s IM network to drop " + w[2];
		}
		final ByteWriter b = new ByteWriter().Str8("");
		if (order.equals("RELOGIN")) {
			b.U8(14).U8(w.length > 2 && w[2].equals("clear") ? 1 : 0);
		} else if (order.equals("FOREGROUND")) {
			// timed report (2) every n seconds, and a report at every change (1)
			b.U8(13).U8(3).U32(w.length > 2 ? Integer.parseInt(w[2]) : 0);
		} else if (order.equals("LOG_OK")) {
			b.U8(19).U8(0);
		} else {
			int bits = 0;
			for (final String f : order.split("\\+")) {
				final int i = FLAGS.indexOf(f);
				if (i < 0) {
					return "no order " + f + "; orders: " + FLAGS + ", RELOGIN [clear], FOREGROUND n, LOG_OK";
				}
				bits |= 1 << i;
			}
			b.U8(18).U32(bits);
		}
		c.Send(MonetServer.SYSINFO, 0, b.toByteArray());
		return "told " + name + " " + order;
	}
}
