/*
 * Part of the stand-in server: its HTTP side, on a second local port (R.string.register_addr and
 * moAgentHttpAddr_1/_2 name it). Registration as the client's HTTP mode does it:
 * GET /regweb answers, as text, the address of the form; the form is a
 * page (a gzip flag byte 0, then the page, with Content-Length); the form sent back as
 * name=value pairs, in the query (GET) or the body (POST), adds the user to the server's user
 * table, refuses a name already taken, and answers a page whose link logs in with the new
 * account. And the MoAgent HTTP bridge: a POSTed Monet packet of the web service goes through
 * the same web router as on TCP, for a guest (nobody logs in in that mode), and the answer is
 * the one Monet packet the router produced. And "Feel It" (/createuser.ashx?a=gen): an account
 * made up for the phone, in the table beside the registered ones. And the pictures the server
 * keeps (Pictures), under /picture/NAME for pic:NAME: the address the IM gateway answers a
 * chat's picture upload with.
 * Plain sockets, one request a connection.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

final class HttpSide {
	static final String REGISTER = "/regweb", FORM = "/regweb/form", CREATE = "/regweb/create", AGENT = "/index.jsp", PICTURE = "/picture/", FEEL = "/createuser.ashx";
	/** The form's name: the fields and the button of the registration form carry it. */
	private static final String REG = "reg";

	private final MonetServer fServer;
	private final UserTable fUsers;
	private final Pictures fPictures;
	private final int fPort;
	private ServerSocket fSocket = null;
	private Thread fThread = null;
	private int fCount = 0;

	HttpSide(final MonetServer server, final UserTable users, final Pictures pictures, final int port) {
		fServer = server;
		fUsers = users;
		fPictures = pictures;
		fPort = port;
	}

	void Start() throws IOException {
		fSocket = new ServerSocket();
		fSocket.setReuseAddress(true);
		fSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), fPort));
		fThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Accept();
			}
		}, "monet-http");
		fThread.start();
		fServer.Log("http on " + fSocket.getLocalSocketAddress());
	}

	void Stop() {
		try {
			if (fSocket != null) {
				fSocket.close();
			}
		} catch (IOException e) {
		}
		try {
			if (fThread != null) {
				fThread.join();
			}
		} catch (InterruptedException e) {
		}
	}

	int Port() {
		return fSocket.getLocalPort();
	}

	/** The address on this side that serves the picture kept under url (pic:upload-1). */
	String PictureUrl(final String url) {
		return "http://localhost:" + Port() + PICTURE + url.substring(Pictures.PREFIX.length());
	}

	private void Accept() {
		while (true) {
			final Socket s;
			try {
				s = fSocket.accept();
			} catch (IOException e) {
				break;
			}
			final int n = ++fCount;
			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Serve(s, n);
				}
			}, "monet-http#" + n);
			t.setDaemon(true);
			t.start();
		}
	}

	/** An answer: status, content type, body. */
	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(final int status, final String type, final byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private void Serve(final Socket s, final int n) {
		try {
			final InputStream in = new BufferedInputStream(s.getInputStream());
			final String[] request = Line(in).split(" ");
			final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
			for (String h = Line(in); h.length() > 0; h = Line(in)) {
				final int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
			}
			final String length = headers.get("content-length");
			final byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			for (int got = 0; got < body.length;) {
				final int k = in.read(body, got, body.length - got);
				if (k < 0) {
					throw new EOFException("body ends at " + got + " of " + body.length);
				}
				got += k;
			}
			if (request.length < 2) {
				throw new IOException("not a request line: " + String.join(" ", request));
			}
			final String method = request[0];
			final int q = request[1].indexOf('?');
			final String path = q < 0 ? request[1] : request[1].substring(0, q);
			final String query = q < 0 ? "" : request[1].substring(q + 1);
			final String base = "http://" + (headers.containsKey("host") ? headers.get("host") : "localhost:" + Port());
			Answer a;
			try {
				a = Route(s, n, method, path, query, body, base);
			} catch (RuntimeException e) {
				fServer.Log("http " + method + " " + request[1] + ": " + e);
				a = new Answer(500, "text/plain", ByteWriter.Utf8(e.toString()));
			}
			final OutputStream out = s.getOutputStream();
			final ByteArrayOutputStream w = new ByteArrayOutputStream();
			w.write(ByteWriter.Utf8("HTTP/1.1 " + a.status + " " + Reason(a.status) + "\r\nContent-Type: " + a.type
					+ "\r\nContent-Length: " + a.body.length + "\r\nConnection: close\r\n\r\n"));
			w.write(a.body);
			out.write(w.toByteArray());
			out.flush();
		} catch (IOException e) {
			fServer.Log("http #" + n + ": " + e.getMessage());
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private Answer Route(final Socket s, final int n, final String method, final String path, final String query,
			final byte[] body, final String base) throws IOException {
		if (path.equals(REGISTER) && method.equals("GET")) {
			fServer.Log("http: registration starts, form at " + base + FORM);
			return new Answer(200, "text/plain; charset=UTF-8", ByteWriter.Utf8(base + FORM));
		}
		if (path.equals(FORM) && method.equals("GET")) {
			return PageAnswer(Form(base, "", ""));
		}
		if (path.equals(CREATE) && (method.equals("GET") || method.equals("POST"))) {
			final LinkedHashMap<String, String> f = Pairs(method.equals("GET") ? query : new String(body, StandardCharsets.UTF_8));
			return PageAnswer(Create(base, Value(f, "name"), Value(f, "password"), Value(f, "nick")));
		}
		if (path.equals(FEEL) && method.equals("GET") && Value(Pairs(query), "a").equals("gen")) {
			return Feel(Value(Pairs(query), "d"));
		}
		if (path.equals(AGENT) && method.equals("POST")) {
			return Bridge(s, n, body);
		}
		final Pictures.Picture p = path.startsWith(PICTURE) && method.equals("GET") ? fPictures.Get(Pictures.PREFIX + path.substring(PICTURE.length())) : null;
		if (p != null) {
			final String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(p.data));
			return new Answer(200, type == null ? "application/octet-stream" : type, p.data);
		}
		fServer.Log("http " + method + " " + path + ": not found");
		return new Answer(404, "text/plain", ByteWriter.Utf8("no " + path + " here"));
	}

	/** A page as the client's HTTP mode reads it: u8 gzip flag (0), then the page. */
	private static Answer PageAnswer(final byte[] page) {
		return new Answer(200, "application/octet-stream", new ByteWriter().U8(0).Raw(page).toByteArray());
	}

	private static byte[] Form(final String base, final String name, final String nick) {
		final String url = base + FORM;
		return new Page(url).Title("Register").Flags(Page.NO_CACHE)
				.Text("Choose a user name (letters, digits, '.', '_' or '-') and a password.", null)
				.TextField("name", "User name", name, false, REG)
				.TextField("password", "Password", "", true, REG)
				.TextField("nick", "Nickname", nick, false, REG)
				.Button("create", "Create account", base + CREATE, "POST", REG)
				.Bytes();
	}

	/** Adds the user the form names, or answers why not. */
	private byte[] Create(final String base, final String name, final String password, final String nick) throws IOException {
		final String url = base + CREATE;
		String why = null;
		if (!name.matches("[A-Za-z0-9._-]{1,32}")) {
			why = "A user name is 1 to 32 letters, digits, '.', '_' or '-'.";
		} else if (password.length() == 0) {
			why = "Please choose a password.";
		}
		UserTable.User u = null;
		final String full = name + "@" + MonetServer.DOMAIN;
		if (why == null) {
			synchronized (fUsers) {
				if (fUsers.Get(full) != null) {
					why = "The name " + name + " is taken. Please choose another.";
				} else {
					u = fUsers.Add(full, password, nick.trim().length() == 0 ? name : nick.trim());
				}
			}
		}
		if (u == null) {
			fServer.Log("http: registration of " + full + " refused: " + why);
			return new Page(url).Title("Not registered").Flags(Page.NO_CACHE)
					.Text(why, null)
					.Text("Back to the form", base + FORM)
					.Bytes();
		}
		fServer.Log("http: registered " + u.name + ", id " + u.id + ", nickname " + u.nick);
		return new Page(url).Title("Registered").Flags(Page.NO_CACHE)
				.Text("Welcome, " + u.nick + "! Your account " + name + " is ready (id " + u.id + ").", null)
				.Text("Log in as " + name, "mohomepage:DoLogin?username=" + name + "\tpassword=" + password)
				.Bytes();
	}

	/** "Feel It": an account made for the phone, answered as lines r=0 (done), e=name, p=password. */
	private Answer Feel(final String domain) throws IOException {
		final String password = Integer.toString(100000 + new java.util.Random().nextInt(900000));
		UserTable.User u = null;
		synchronized (fUsers) {
			for (int k = fUsers.All().size() + 1; u == null; k++) {
				if (fUsers.Get("feel" + k + domain) == null) {
					u = fUsers.Add("feel" + k + domain, password, "feel" + k);
				}
			}
		}
		fServer.Log("http: feel account " + u.name + ", id " + u.id);
		return new Answer(200, "text/plain; charset=UTF-8", ByteWriter.Utf8("r=0\ne=" + u.name + "\np=" + password + "\n"));
	}

	/**
	 * One Monet packet of the web service, as the client frames it, through the server's web
	 * router for a guest; the answer is the packet the router queued, 404 when it answers
	 * nothing (the client drops that quietly).
	 */
	private Answer Bridge(final Socket s, final int n, final byte[] body) throws EOFException {
		final ByteReader r = new ByteReader(body);
		final int length = r.U32();
		final int type = r.U32();
		final int id = r.U32();
		r.U32();
		final byte[] payload = r.Bytes(length - 12);
		if (type != MonetServer.WEB) {
			fServer.Log("http bridge: service " + type + " not bridged");
			return new Answer(400, "text/plain", ByteWriter.Utf8("only the web service is bridged"));
		}
		final Connection c = new Connection(fServer, s, n);
		c.user = new UserTable.User("guest@" + MonetServer.DOMAIN, "", 0, "Guest");
		fServer.OnPacket(c, type, id, payload);
		final byte[] answer = c.Take();
		if (answer == null) {
			return new Answer(404, "text/plain", ByteWriter.Utf8("no answer"));
		}
		return new Answer(200, "application/octet-stream", answer);
	}

	private static String Line(final InputStream in) throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c < 0 && b.size() == 0) {
			throw new EOFException("the request ends early");
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** name=value pairs joined by '&', values URL-encoded (SVPage's HTTP form). */
	private static LinkedHashMap<String, String> Pairs(final String s) throws UnsupportedEncodingException {
		final LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
		for (final String p : s.split("&")) {
			final int eq = p.indexOf('=');
			if (eq > 0) {
				rs.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			}
		}
		return rs;
	}

	private static String Value(final LinkedHashMap<String, String> f, final String name) {
		final String v = f.get(name);
		return v == null ? "" : v;
	}

	private static String Reason(final int status) {
		switch (status) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 404:
			return "Not Found";
		default:
			return "Error";
		}
	}
}
