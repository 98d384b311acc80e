/*
 * Stand-in for the Monet backend server, which can't be had: a small working replacement the app
 * talks to over its binary TCP protocol. It is not part of the app and uses none of its classes.
 * It keeps a user table in a text file and the set of users online, and answers the system
 * service (login, ping, close, get-servers, kicking a user's older session), the web service
 * (pages in the client's page format: the home tabs and the server pages they open) and the
 * sysinfo service (user agent, foreground, token (Push), update check). Every answer is computed
 * from what clients send and what it stores. Orders typed on its standard input go to a user's
 * client (Remote).
 *
 * Start: MonetServer [-port 4018] [-users stubs/server/users.txt] [-newest VERSION] [-update-url URL]
 * With -newest, clients older than VERSION that ask for updates are told that VERSION is out.
 * Its HTTP side (HttpSide: registration, the MoAgent bridge, the pictures) listens on the next port.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public class MonetServer {
	/** Service ids: the msgType of every packet (R.string.*_svc_id). */
	static final int SYSTEM = 0, WEB = 29, SYSINFO = 18;
	/** The domain of user names (R.string.usr_suffix); names that come without one get it. */
	static final String DOMAIN = "chat.example";

	static final String HOME_TABS = "mohomepage:ShowHomeTabs";
	static final String HOME = "mohomepage:Home";
	static final String ONLINE = "mohomepage:Online";
	static final String CHATS = "moim:ShowAllContacts";
	static final String NEWS = "moeventfeed:ShowMain";

	private final int fPort;
	private final UserTable fUsers;
	private final String fNewest;
	private final String fUpdateUrl;
	private final SecureRandom fRandom = new SecureRandom();
	private final MoChat fChat;
	/** Always On: the clients' push tokens, and pushes to users offline. */
	final Push fPush = new Push(this);
	private final Feeds fFeeds;
	private final FileTransfer fFiles;
	private final GroupChat fGroups;
	private final ChatRooms fRooms;
	private final Mobiles fMobiles;
	private final ImGateway fIm;
	private final WebService fWeb = new WebService(this, new File("stubs/server/site"), new File("stubs/server/stickers.txt"));
	private final Contacts fContacts = new Contacts(this);
	private final WebFiles fWebFiles = new WebFiles(this, fWeb.fPictures);

	/** Who is online: user name -> the connection they logged in on. Guarded by this. */
	private final LinkedHashMap<String, Connection> fOnline = new LinkedHashMap<String, Connection>();
	private final ArrayList<String> fLog = new ArrayList<String>();
	private final ArrayList<Connection> fConnections = new ArrayList<Connection>();
	private ServerSocket fServerSocket = null;
	private Thread fAcceptThread = null;
	/** The HTTP side (registration, MoAgent bridge) on the next port, as R.string.register_addr has it. */
	private HttpSide fHttp = null;
	private int fConnCount = 0;

	/**
	 * @param port       TCP port on localhost (0 picks a free one, see port())
	 * @param usersFile  the user table
	 * @param newest     the newest client version, or null for no update notices
	 * @param updateUrl  where the update notice points to, or null
	 */
	public MonetServer(final int port, final File usersFile, final String newest, final String updateUrl) throws IOException {
		fPort = port;
		fUsers = new UserTable(usersFile);
		final Friends friends = new Friends(Friends.Of(usersFile));
		fChat = new MoChat(this, fUsers, friends, new File(usersFile.getAbsoluteFile().getParentFile(), "pictures"));
		fFeeds = new Feeds(this, fUsers, friends, fWeb.fPictures, new File("stubs/server/feeds.txt"));
		fFiles = new FileTransfer(this, fUsers);
		fGroups = new GroupChat(this, fUsers, fChat);
		fRooms = new ChatRooms(this, fUsers, new File("stubs/server/chatrooms.txt"));
		fMobiles = new Mobiles(this, fUsers, fChat, fContacts, Mobiles.Of(usersFile));
		fIm = new ImGateway(this, fWeb.fPictures, new File("stubs/server/im-accounts.txt"));
		fNewest = newest;
		fUpdateUrl = updateUrl == null ? "" : updateUrl;
	}

	public static void main(final String[] args) throws Exception {
		int port = 4018;
		String users = "stubs/server/users.txt";
		String newest = null;
		String url = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-users")) {
				users = args[i + 1];
			} else if (args[i].equals("-newest")) {
				newest = args[i + 1];
			} else if (args[i].equals("-update-url")) {
				url = args[i + 1];
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("usage: MonetServer [-port N] [-users FILE] [-newest VERSION] [-update-url URL]");
		}
		final MonetServer server = new MonetServer(port, new File(users), newest, url);
		server.start();
		// the operator's remote controls, typed on standard input (Remote)
		new Remote(server).Read(System.in);
	}

	public synchronized void start() throws IOException {
		fServerSocket = new ServerSocket();
		fServerSocket.setReuseAddress(true);
		fServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), fPort));
		fAcceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Accept();
			}
		}, "monet-accept");
		fAcceptThread.start();
		fHttp = new HttpSide(this, fUsers, fWeb.fPictures, fPort == 0 ? 0 : fPort + 1);
		fHttp.Start();
		Log("listening on " + fServerSocket.getLocalSocketAddress() + ", " + fUsers.Count() + " users"
				+ (fNewest == null ? "" : ", newest client " + fNewest));
	}

	public void stop() {
		final ArrayList<Connection> cs;
		synchronized (this) {
			try {
				if (fServerSocket != null) {
					fServerSocket.close();
				}
			} catch (IOException e) {
			}
			cs = new ArrayList<Connection>(fConnections);
		}
		fChat.Stop();
		if (fHttp != null) {
			fHttp.Stop();
		}
		for (final Connection c : cs) {
			c.Close();
		}
		try {
			if (fAcceptThread != null) {
				fAcceptThread.join();
			}
		} catch (InterruptedException e) {
		}
		Log("stopped");
	}

	/** The port it listens on. */
	public synchronized int port() {
		return fServerSocket.getLocalPort();
	}

	/** The names of the users online now. */
	public synchronized List<String> online() {
		return new ArrayList<String>(fOnline.keySet());
	}

	/** The connection a user is online on, or null. */
	synchronized Connection Conn(final String name) {
		return fOnline.get(name);
	}

	/** The private chat service: friendships and histories. */
	public MoChat chat() {
		return fChat;
	}

	/** The IM gateway. */
	public ImGateway im() {
		return fIm;
	}

	/** The HTTP side. */
	synchronized HttpSide Http() {
		return fHttp;
	}

	/** The news feed service. */
	public Feeds feeds() {
		return fFeeds;
	}

	/** The files and albums of the users' page scripts. */
	public WebFiles files() {
		return fWebFiles;
	}

	/** Everything it logged so far, one line an event. */
	public synchronized List<String> log() {
		return new ArrayList<String>(fLog);
	}

	synchronized void Log(final String s) {
		fLog.add(s);
		System.out.println("[monet] " + s);
	}

	private void Accept() {
		while (true) {
			final Socket s;
			try {
				s = fServerSocket.accept();
			} catch (IOException e) {
				break;
			}
			final Connection c;
			synchronized (this) {
				c = new Connection(this, s, ++fConnCount);
				fConnections.add(c);
			}
			Log(c.Peer() + " connected");
			c.Start();
		}
	}

	/** Called by the connection's reader for every packet, in order. type -1 is a login packet the client could not build. */
	void OnPacket(final Connection c, final int type, final int id, final byte[] payload) {
		try {
			if (type == -1) {
				Log(c.Peer() + " sent an empty login");
				c.Send(SYSTEM, 4, LoginResult(1));
			} else if (type == SYSTEM) {
				OnSystem(c, id, payload);
			} else if (c.user == null) {
				Log(c.Peer() + " not logged in, dropped a packet of service " + type);
			} else if (type == WEB && fFeeds.OnWeb(c, payload)) {
				// a feed item's action
			} else if (type == WEB && fContacts.OnWeb(c, payload)) {
				// the address book's upload and download
			} else if (type == WEB && fWebFiles.OnWeb(c, payload)) {
				// a script's file up or down, a photo into an album
			} else if (type == WEB && fIm.OnWeb(c, payload)) {
				// an IM account form
			} else if (type == WEB && fMobiles.OnWeb(c, payload)) {
				// adding a friend by number, an SMS invitation, the address-book friends
			} else if (type == WEB && fChat.OnWeb(c, payload)) {
				// a chat page or the requests count
			} else if (type == WEB) {
				OnWeb(c, new ByteReader(payload));
			} else if (type == MoChat.SVC) {
				fChat.OnPacket(c, payload);
			} else if (type == Feeds.SVC) {
				fFeeds.OnPacket(c, payload);
			} else if (type == ChatRooms.SVC) {
				fRooms.OnPacket(c, payload);
			} else if (type == GroupChat.SVC) {
				fGroups.OnPacket(c, payload);
			} else if (type == ImGateway.SVC) {
				fIm.OnPacket(c, payload);
			} else if (type == FileTransfer.SVC) {
				fFiles.OnPacket(c, payload);
			} else if (type == SYSINFO) {
				OnSysInfo(c, new ByteReader(payload));
			} else {
				Log(c.Peer() + " " + c.user.name + ": service " + type + " not served");
			}
		} catch (EOFException e) {
			Log(c.Peer() + " short packet of service " + type + "/" + id + ": " + e.getMessage());
		}
	}

	/** The reader ended: the client closed the socket or the link broke. */
	void OnClosed(final Connection c) {
		final boolean was;
		synchronized (this) {
			fConnections.remove(c);
			was = c.user != null && fOnline.get(c.user.name) == c;
			if (was) {
				fOnline.remove(c.user.name);
			}
		}
		fWeb.OnClosed(c);
		fFeeds.OnClosed(c);
		Log(c.Peer() + " closed" + (was ? ": " + c.user.name + " offline" : ""));
		if (was) {
			fChat.OnLogout(c.user);
			fIm.OnLogout(c.user);
			fRooms.OnLogout(c.user);
		}
	}

	/* ---- system service: told apart by msgID ---- */

	private void OnSystem(final Connection c, final int id, final byte[] payload) throws EOFException {
		switch (id) {
		case 1:
			Log(c.Peer() + " ping");
			// the pong carries the ping's byte back
			c.Send(SYSTEM, 1, payload.length > 0 ? payload : new byte[] { 0 });
			break;
		case 3:
			Login(c, new ByteReader(payload));
			break;
		case 5:
			Close(c);
			break;
		case 29: {
			final String ua = new ByteReader(payload).Str16();
			if (c.userAgent == null) {
				c.userAgent = ua;
			}
			// this server itself, as the client reached it
			c.Send(SYSTEM, 29, new ByteWriter().Str16("socket://" + c.LocalHost() + ":" + port()).toByteArray());
			break;
		}
		default:
			Log(c.Peer() + " system msgID " + id + " not served");
			break;
		}
	}

	/**
	 * Login: MD5(password)[16], u32 protocol, 3 reserved bytes, u8 device, user name zero-padded to
	 * 104 bytes. A second login of a user online elsewhere kicks the older session (msgID 5).
	 */
	private void Login(final Connection c, final ByteReader r) throws EOFException {
		final byte[] md5 = r.Bytes(16);
		r.U32();
		r.Bytes(3);
		r.U8();
		final byte[] raw = r.Bytes(Math.min(104, r.Available()));
		int n = 0;
		while (n < raw.length && raw[n] != 0) {
			n++;
		}
		String name = new String(Arrays.copyOf(raw, n), StandardCharsets.UTF_8);
		if (name.indexOf('@') < 0) {
			name = name + "@" + DOMAIN;
		}
		final UserTable.User u = fUsers.Get(name);
		if (u == null || !u.md5.equals(UserTable.Hex(md5))) {
			Log(c.Peer() + " login " + name + ": " + (u == null ? "no such user" : "wrong password"));
			c.Send(SYSTEM, 4, LoginResult(1));
			return;
		}
		final Connection old;
		synchronized (this) {
			old = fOnline.get(name);
			c.user = u;
			fOnline.put(name, c);
		}
		if (old != null && old != c) {
			Log(name + " logged in again from " + c.Peer() + ", kicking " + old.Peer());
			old.Send(SYSTEM, 5, new ByteWriter().U32(1).toByteArray());
			old.EndOutput();
		}
		Log(c.Peer() + " login " + name + ": ok, id " + u.id);
		c.Send(SYSTEM, 4, LoginResult(0));
		fChat.OnLogin(c);
		fWebFiles.OnLogin(c);
	}

	/** u32 status (0 ok, 1 wrong user or password), u32 level, flag, money, expiry, pay time, 32 bytes cookie. */
	private byte[] LoginResult(final int status) {
		final ByteWriter w = new ByteWriter().U32(status).U32(0).U32(0).U32(0).U32(0).U32(0);
		final byte[] cookie = new byte[16];
		if (status == 0) {
			fRandom.nextBytes(cookie);
		}
		return w.Raw(ByteWriter.Utf8(UserTable.Hex(cookie))).toByteArray();
	}

	private void Close(final Connection c) {
		final boolean was;
		synchronized (this) {
			was = c.user != null && fOnline.get(c.user.name) == c;
			if (was) {
				fOnline.remove(c.user.name);
			}
		}
		Log(c.Peer() + " close" + (was ? ": " + c.user.name + " logged out" : ""));
		if (was) {
			fChat.OnLogout(c.user);
			fIm.OnLogout(c.user);
			fRooms.OnLogout(c.user);
		}
	}

	/* ---- web service: str8 sid, u8 cmd; the reply echoes both ---- */

	private void OnWeb(final Connection c, final ByteReader r) throws EOFException {
		final String sid = r.Str8();
		final int cmd = r.U8();
		switch (cmd) {
		case 1: {
			final String url = r.Str16();
			Log(c.user.name + " opens " + url);
			c.Send(WEB, 0, new ByteWriter().Str8(sid).U8(1).U8(0).Raw(OpenUrl(c, url)).toByteArray());
			break;
		}
		default:
			if (!fWeb.OnWeb(c, sid, cmd, r)) {
				Log(c.user.name + ": web command " + cmd + " not served");
			}
			break;
		}
	}

	private byte[] OpenUrl(final Connection c, final String url) {
		final UserTable.User u = c.user;
		if (url.equals(HOME_TABS)) {
			// each tab with its icons (unfocused, focused, alert), which the client's tab set needs
			final String[] icons = { "pic:grey-24x24", "pic:blue-24x24", "pic:orange-24x24" };
			return new Page(url).Title("Home").TabSet(new String[][] { { "Home", HOME, icons[0], icons[1], icons[2] },
					{ "Chats", CHATS, icons[0], icons[1], icons[2] }, { "News", NEWS, icons[0], icons[1], icons[2] } }).Bytes();
		}
		if (url.equals(HOME)) {
			final int n = online().size();
			return fWeb.HomeLinks(new Page(url).Title("Home").Flags(Page.NO_CACHE)
					.Menu(new String[][] { { "Refresh", ".reload()" }, { "Logout", "local:Logout" } })
					.Text("Welcome, " + u.nick + "!", null)
					.Text("You are signed in as " + u.name + " (id " + u.id + ").", null)
					.Text(n == 1 ? "You are the only user online." : n + " users are online.", null)
					.Text("Who is online", ONLINE)
					.Text("Your chats", CHATS)
					.Text("Chat rooms", ChatRooms.URL)
					.Text("Your settings", Settings.URL))
					.Bytes();
		}
		if (url.equals(ONLINE)) {
			final Page p = new Page(url).Title("Who is online").Flags(Page.NO_CACHE);
			for (final String name : new TreeSet<String>(online())) {
				final UserTable.User o = fUsers.Get(name);
				p.ListItem(o.nick, o.name + (o == u ? " (you)" : ""), null);
			}
			return p.Bytes();
		}
		if (url.equals(ChatRooms.URL)) {
			return fRooms.Page();
		}
		if (url.equals(Settings.URL)) {
			return Settings.Page(u);
		}
		final byte[] site = fWeb.Open(c, url);
		if (site != null) {
			return site;
		}
		return new Page(url).Title("Not found").Flags(Page.NO_CACHE).Text("There is no page " + url + " on this server.", null).Bytes();
	}

	/* ---- sysinfo service: str8 sid, u8 cmd ---- */

	private void OnSysInfo(final Connection c, final ByteReader r) throws EOFException {
		final String sid = r.Str8();
		final int cmd = r.U8();
		switch (cmd) {
		case 11:
			c.userAgent = r.Str16();
			Log(c.user.name + " user agent " + c.userAgent);
			break;
		case 13:
			r.U8();
			c.foreground = r.U8();
			Log(c.user.name + " foreground state " + c.foreground);
			break;
		case 7:
			fIm.OnUpload(c, sid, r);
			break;
		case 17:
			fPush.OnToken(c, sid, r);
			break;
		case 20: {
			r.U8();
			final String domain = r.Str8();
			final String version = r.Str8();
			final boolean old = fNewest != null && Compare(version, fNewest) < 0;
			Log(c.user.name + " (" + domain + ") runs " + version + (old ? ", told " + fNewest + " is out" : ", up to date"));
			if (old) {
				c.Send(SYSINFO, 0, new ByteWriter().Str8(sid).U8(20).U8(1).Str8(fNewest).Str16(fUpdateUrl).toByteArray());
			}
			break;
		}
		default:
			Log(c.user.name + ": sysinfo command " + cmd + " not served");
			break;
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	static int Compare(final String a, final String b) {
		final String[] x = a.split("\\.");
		final String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			final String p = i < x.length ? x[i] : "0";
			final String q = i < y.length ? y[i] : "0";
			int d;
			try {
				d = Integer.compare(Integer.parseInt(p), Integer.parseInt(q));
			} catch (NumberFormatException e) {
				d = p.compareTo(q);
			}
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
