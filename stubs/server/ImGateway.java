/*
 * Part of the stand-in server: the IM gateway (im_svc_id 5), the client's way to other IM networks.
 * Those networks can't be had, so the gateway keeps them itself: each network type holds the
 * accounts its users added (seeded from stubs/server/im-accounts.txt: user, type, account name,
 * password, "auto" for accounts that sign in by themselves), and two accounts of the same type are
 * each other's contacts there from the start. It answers the protocol types (34) and their logos
 * (18, a placeholder it draws), the user's accounts (6), added and edited through its form pages
 * (moim:AddAccount<type>, moim:EditAccount), account sign-in (4, the password checked against
 * the one the network knows the account by) and sign-out (5), the contacts online and offline
 * (2/3, from who is signed in), status (23) pushed to the contacts (7), messages (1), typing (21)
 * and nudges (28) relayed, contacts added (12: a friend request, 35, to the other side, which
 * accepts, 29, or rejects, 30) and deleted (13), blocks (33), and the pictures the chats send
 * through the sysinfo upload (7), answered with the address on the HTTP side that serves the
 * stored picture. Drop(user, account) makes the network drop a signed-in account (10). Everything
 * else is kept while the server runs.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class ImGateway {
	static final int SVC = 5;
	/** The network types it offers: Google Talk and Jabber (the app has no logo of Jabber's, so it asks for one). */
	private static final int[] TYPES = { 2, 7 };
	private static final String[] NAMES = { "", "Windows Live Messenger", "Google Talk", "Yahoo!", "ICQ", "AOL", "iChat", "Jabber" };
	/** What the accounts may do (IMPrincipal.ALLOW_*): status, pictures, nudges, edit, add, delete and block contacts. */
	private static final int ATTRS = 0x02 | 0x04 | 0x100 | 0x20 | 0x800 | 0x400 | 0x200;
	private static final int AUTO_LOGIN = 0x40;
	/** Principal fields: private message, presence, nick, block. */
	private static final int PRESENCE = 3, ATTR = 28, BLOCK = 29;
	private static final String ADD = "moim:AddAccount", EDIT = "moim:EditAccount", SAVE = "moim:SaveAccount";

	private static final class Account {
		final String user;
		final int type;
		final String name;
		String password;
		boolean auto;
		boolean signedIn = false;
		int presence = 0;

		Account(final String user, final int type, final String name, final String password, final boolean auto) {
			this.user = user;
			this.type = type;
			this.name = name;
			this.password = password;
			this.auto = auto;
		}

		String Key() {
			return type + ":" + name;
		}
	}

	private final MonetServer fServer;
	private final Pictures fPictures;
	/** Guarded by this: the accounts, the passwords the networks know them by, who lists whom ("a>b"), requests, blocks. */
	private final ArrayList<Account> fAccounts = new ArrayList<Account>();
	private final HashMap<String, String> fNetwork = new HashMap<String, String>();
	private final HashSet<String> fLists = new HashSet<String>();
	private final HashSet<String> fAsks = new HashSet<String>();
	private final HashSet<String> fBlocks = new HashSet<String>();
	private int fSid = 0;

	ImGateway(final MonetServer server, final Pictures pictures, final File seed) {
		fServer = server;
		fPictures = pictures;
		try {
			for (final String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
				final String[] a = line.trim().split("\t");
				if (line.startsWith("#") || a.length < 4) {
					continue;
				}
				Add(new Account(a[0], Integer.parseInt(a[1]), a[2], a[3], a.length > 4 && a[4].equals("auto")));
			}
		} catch (IOException e) {
			server.Log("im accounts: " + e.getMessage());
		}
	}

	/** The network drops a signed-in account (tag 10), as when its link to the network breaks. */
	public void Drop(final String user, final String account) {
		final Account a;
		synchronized (this) {
			a = Find(user, account);
			if (a == null || !a.signedIn) {
				return;
			}
			a.signedIn = false;
		}
		fServer.Log("im: " + account + " of " + user + " dropped by the network");
		Send(user, Head(10).Raw(Me(a)).U8(0));
		PushPresence(a);
	}

	/** The user's client is gone: its accounts sign out of their networks. */
	void OnLogout(final UserTable.User u) {
		final ArrayList<Account> out = new ArrayList<Account>();
		synchronized (this) {
			for (final Account a : fAccounts) {
				if (a.user.equals(u.name) && a.signedIn) {
					a.signedIn = false;
					out.add(a);
				}
			}
		}
		for (final Account a : out) {
			PushPresence(a);
		}
	}

	/* ---- the IM service: str8 sid, u8 tag ---- */

	void OnPacket(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int tag = r.U8();
		final String user = c.user.name;
		switch (tag) {
		case 34: {
			final ByteWriter w = new ByteWriter().Str8(sid).U8(34).U8(TYPES.length);
			for (final int t : TYPES) {
				w.U8(t);
			}
			c.Send(SVC, 0, w.toByteArray());
			break;
		}
		case 18: {
			final int type = r.U8();
			final int w = Math.max(8, Math.min(r.U16(), 96));
			final Pictures.Picture logo = fPictures.Get("pic:grey-" + w + "x" + w);
			c.Send(SVC, 0, new ByteWriter().Str8(sid).U8(18).U8(type).Str16(Name(type)).Bytes32(logo.data).toByteArray());
			break;
		}
		case 6:
			SendAccounts(user);
			break;
		case 4: {
			final String[] p = Principal(r);
			final Account a;
			final int rc;
			synchronized (this) {
				a = Find(user, p[1]);
				rc = a == null ? 3 : a.password.equals(fNetwork.get(a.Key())) ? 0 : 2;
				if (rc == 0) {
					a.signedIn = true;
					a.presence = "0".equals(p[2]) ? 0 : 1;
				}
			}
			fServer.Log("im: " + user + " signs in " + p[1] + (rc == 0 ? ": ok" : rc == 2 ? ": wrong password" : ": no such account"));
			c.Send(SVC, 0, Head(4).Raw(Principal(Integer.parseInt(p[0]), p[1])).U8(rc).toByteArray());
			if (rc == 0) {
				PushPresence(a);
			}
			break;
		}
		case 5:
		case 11: {
			final String[] p = Principal(r);
			final Account a;
			synchronized (this) {
				a = Find(user, p[1]);
				if (a == null) {
					break;
				}
				a.signedIn = false;
				if (tag == 11) {
					fAccounts.remove(a);
					Forget(a.Key());
				}
			}
			fServer.Log("im: " + user + (tag == 5 ? " signs out " : " removes ") + a.name);
			PushPresence(a);
			break;
		}
		case 2:
		case 3: {
			final String[] p = Principal(r);
			final ByteWriter w = Head(tag);
			synchronized (this) {
				final Account a = Find(user, p[1]);
				if (a == null) {
					break;
				}
				w.Raw(Me(a));
				for (final Account o : ContactsOf(a)) {
					if ((Seen(a, o) != 0) == (tag == 2)) {
						w.Raw(Contact(a, o));
					}
				}
			}
			c.Send(SVC, 0, w.toByteArray());
			break;
		}
		case 23: {
			final String[] p = Principal(r);
			final int status = r.U8();
			final Account a;
			synchronized (this) {
				a = Find(user, p[1]);
				if (a == null || !a.signedIn) {
					break;
				}
				a.presence = status;
			}
			fServer.Log("im: " + a.name + " status " + status);
			PushPresence(a);
			break;
		}
		case 1: {
			final String[] from = Principal(r);
			final String[] to = Principal(r);
			final byte[] text = r.Bytes(r.U32());
			final Account b = Deliverable(user, from, to);
			if (b != null) {
				fServer.Log("im: " + from[1] + " to " + to[1] + ": " + new String(text, StandardCharsets.UTF_8));
				Send(b.user, Head(1).Raw(Principal(Integer.parseInt(from[0]), from[1])).Raw(Principal(b.type, b.name)).U32(text.length).Raw(text));
			}
			break;
		}
		case 21: {
			final String[] from = Principal(r);
			final int status = r.U8();
			for (int i = r.U16(); i > 0; i--) {
				final Account b = Deliverable(user, from, Principal(r));
				if (b != null) {
					Send(b.user, Head(21).Raw(Principal(b.type, b.name)).U8(status).U16(1).Raw(Principal(b.type, from[1])));
				}
			}
			break;
		}
		case 28: {
			final String[] from = Principal(r);
			for (int i = r.U16(); i > 0; i--) {
				final Account b = Deliverable(user, from, Principal(r));
				if (b != null) {
					fServer.Log("im: " + from[1] + " nudges " + b.name);
					Send(b.user, Head(28).Raw(Principal(b.type, b.name)).U16(1).Raw(Principal(b.type, from[1])));
				}
			}
			break;
		}
		case 12:
		case 13:
		case 29:
		case 30:
		case 33:
			OnContact(user, tag, Principal(r), r.Str8(), tag == 33 ? r.U8() : 0);
			break;
		default:
			fServer.Log("im: " + user + ": tag " + tag + " not served");
			break;
		}
	}

	/** Add (12), delete (13), accept (29), reject (30) or block (33: 1 block, 2 permit) the contact id of an account. */
	private void OnContact(final String user, final int tag, final String[] p, final String id, final int block) {
		final Account a, o;
		synchronized (this) {
			a = Find(user, p[1]);
			o = a == null ? null : Network(a.type, id);
			if (o == null || o == a) {
				fServer.Log("im: " + user + ": no contact " + id + " on network " + p[0]);
				return;
			}
			final String ao = a.Key() + ">" + o.Key(), oa = o.Key() + ">" + a.Key();
			if (tag == 12) {
				if (fLists.contains(ao)) {
					return;
				}
				fAsks.add(ao);
			} else if (tag == 13) {
				fLists.remove(ao);
			} else if (tag == 29 || tag == 30) {
				if (!fAsks.remove(oa)) {
					return;
				}
				if (tag == 29) {
					fLists.add(ao);
					fLists.add(oa);
				}
			} else if (block == 1) {
				fBlocks.add(ao);
			} else {
				fBlocks.remove(ao);
			}
		}
		fServer.Log("im: " + a.name + (tag == 12 ? " asks " : tag == 13 ? " deletes " : tag == 29 ? " accepts " : tag == 30 ? " rejects "
				: block == 1 ? " blocks " : " unblocks ") + o.name);
		if (tag == 12 && o.signedIn) {
			Send(o.user, Head(35).Raw(Principal(o.type, o.name)).Raw(Principal(a.type, a.name)));
		} else if (tag == 29) {
			Update(a, o);
			Update(o, a);
		} else if (tag == 33) {
			Update(a, o);
			Update(o, a);
		}
	}

	/* ---- the account forms: web OPEN_URL (1) and SUBMIT (2) ---- */

	/** A page of the gateway's, or false when the web packet is not one. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int cmd = r.U8();
		if (cmd != 1 && cmd != 2) {
			return false;
		}
		String url = r.Str16();
		if (url.startsWith("moapp:")) {
			url = url.substring("moapp:".length());
		}
		if (!url.startsWith(ADD) && !url.startsWith(EDIT) && !url.startsWith(SAVE)) {
			return false;
		}
		final String user = c.user.name;
		final byte[] page;
		if (cmd == 1) {
			fServer.Log(user + " opens " + url);
			page = url.startsWith(ADD) ? Form(url, Int(url.substring(ADD.length()).replaceAll("\\D.*", "")), null)
					: Form(url, Int(Param(url, "accountType")), Param(url, "accountId"));
		} else {
			r.Str8();
			for (int n = r.U8(); n > 0; n--) {
				r.U8();
				r.U8();
				r.Bytes(r.U16());
			}
			final LinkedHashMap<String, String> f = WebService.Pairs(r.Str16());
			fServer.Log(user + " submits to " + url + ": account " + f.get("account"));
			page = Save(user, url, f);
		}
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(cmd).U8(0).Raw(page).toByteArray());
		return true;
	}

	/** The add form of a network type, or the edit form of the account named. */
	private byte[] Form(final String url, final int type, final String name) {
		final Page p = new Page(url).Title((name == null ? "Add " : "Edit ") + Name(type) + " Account").Flags(Page.NO_CACHE);
		p.Text(name == null ? "Your " + Name(type) + " account and its password:" : "A new password for " + name + ":", null);
		if (name == null) {
			p.TextField("account", "Account", "", false, "f");
		} else {
			p.Hidden("account", name, "f");
		}
		p.TextField("password", "Password", "", true, "f");
		p.Hidden("type", Integer.toString(type), "f");
		return p.Button("save", "Save", SAVE, "post", "f").Bytes();
	}

	/** Adds the account of the form, or takes its new password; the user's client gets its accounts again. */
	private byte[] Save(final String user, final String url, final LinkedHashMap<String, String> f) {
		final String name = f.containsKey("account") ? f.get("account").trim() : "";
		final String password = f.containsKey("password") ? f.get("password") : "";
		final int type = Int(f.get("type"));
		final String said;
		synchronized (this) {
			final Account a = Find(user, name);
			if (name.isEmpty() || password.isEmpty() || Name(type).isEmpty()) {
				said = "Please give the account and its password.";
			} else if (a != null) {
				a.password = password;
				said = "The password of " + name + " is changed.";
			} else if (Network(type, name) != null) {
				said = name + " is already added.";
			} else {
				Add(new Account(user, type, name, password, false));
				said = "Your " + Name(type) + " account " + name + " is added.";
			}
		}
		SendAccounts(user);
		return new Page(url).Title("Account saved").Flags(Page.NO_CACHE).Text(said, null).Text("Back to IM Accounts", "moim:ShowAccountList").Bytes();
	}

	/* ---- sysinfo upload (7): str8 suffix, u32 n, the bytes; answered with the picture's http address ---- */

	void OnUpload(final Connection c, final String sid, final ByteReader r) throws EOFException {
		final String suffix = r.Str8();
		final byte[] data = r.Bytes(r.U32());
		final String url = fServer.Http().PictureUrl(fPictures.Store(data, c.user.name));
		fServer.Log(c.user.name + " uploads a ." + suffix + " file: " + url + ", " + data.length + " bytes");
		c.Send(MonetServer.SYSINFO, 0, new ByteWriter().Str8(sid).U8(7).Str16(url).toByteArray());
	}

	/* ---- helpers ---- */

	/** The accounts of the user's (6), each with what it may do. */
	private void SendAccounts(final String user) {
		final ByteWriter w = Head(6);
		synchronized (this) {
			for (final Account a : fAccounts) {
				if (a.user.equals(user)) {
					w.U8(a.type).Str8(a.name).U8(1).U8(ATTR).U8(4).U32(ATTRS | (a.auto ? AUTO_LOGIN : 0));
				}
			}
		}
		Send(user, w);
	}

	/** Tells the signed-in accounts that list a how they see it now (7). */
	private void PushPresence(final Account a) {
		final ArrayList<Account> to = new ArrayList<Account>();
		synchronized (this) {
			for (final Account o : fAccounts) {
				if (o.signedIn && o != a && fLists.contains(o.Key() + ">" + a.Key())) {
					to.add(o);
				}
			}
		}
		for (final Account o : to) {
			Update(o, a);
		}
	}

	/** Tells the owner of a, if signed in and listing c, how a sees c now (7). */
	private void Update(final Account a, final Account c) {
		final byte[] b;
		synchronized (this) {
			if (!a.signedIn || !fLists.contains(a.Key() + ">" + c.Key())) {
				return;
			}
			b = Head(7).Raw(Me(a)).Raw(Contact(a, c)).toByteArray();
		}
		final Connection o = fServer.Conn(a.user);
		if (o != null) {
			o.Send(SVC, 0, b);
		}
	}

	/** The receiving account of a message, typing or nudge: signed in, listing the sender and not blocking it; or null. */
	private synchronized Account Deliverable(final String user, final String[] from, final String[] to) {
		final Account a = Find(user, from[1]);
		final Account b = Network(Int(to[0]), to[1]);
		if (a == null || b == null || !b.signedIn || !fLists.contains(b.Key() + ">" + a.Key()) || fBlocks.contains(b.Key() + ">" + a.Key())) {
			fServer.Log("im: " + from[1] + " to " + to[1] + " not delivered");
			return null;
		}
		return b;
	}

	/** Adds an account to its network: joined with every other account of that type. Holds this. */
	private void Add(final Account a) {
		for (final Account o : fAccounts) {
			if (o.type == a.type) {
				fLists.add(a.Key() + ">" + o.Key());
				fLists.add(o.Key() + ">" + a.Key());
			}
		}
		fAccounts.add(a);
		if (!fNetwork.containsKey(a.Key())) {
			fNetwork.put(a.Key(), a.password);
		}
	}

	/** Drops what the network keeps of a removed account. Holds this. */
	private void Forget(final String key) {
		for (final HashSet<String> s : List.of(fLists, fAsks, fBlocks)) {
			s.removeIf(x -> x.startsWith(key + ">") || x.endsWith(">" + key));
		}
		fNetwork.remove(key);
	}

	private List<Account> ContactsOf(final Account a) {
		final ArrayList<Account> rs = new ArrayList<Account>();
		for (final Account o : fAccounts) {
			if (fLists.contains(a.Key() + ">" + o.Key())) {
				rs.add(o);
			}
		}
		return rs;
	}

	/** How a sees c: c's status while signed in, offline when c blocks a. */
	private int Seen(final Account a, final Account c) {
		return c.signedIn && !fBlocks.contains(c.Key() + ">" + a.Key()) ? c.presence : 0;
	}

	private byte[] Contact(final Account a, final Account c) {
		final boolean blocked = fBlocks.contains(a.Key() + ">" + c.Key());
		final ByteWriter w = new ByteWriter().U8(c.type).Str8(c.name).U8(2).U8(PRESENCE).U8(1).U8(Seen(a, c)).U8(BLOCK).U8(1).U8(blocked ? 1 : 0);
		return w.toByteArray();
	}

	private static byte[] Me(final Account a) {
		return Principal(a.type, a.name);
	}

	private static byte[] Principal(final int type, final String name) {
		return new ByteWriter().U8(type).Str8(name).U8(0).toByteArray();
	}

	/** A principal as the client sends it: {type, name, presence or null}; other fields skipped. */
	private static String[] Principal(final ByteReader r) throws EOFException {
		final String type = Integer.toString(r.U8());
		final String name = r.Str8();
		String presence = null;
		for (int n = r.U8(); n > 0; n--) {
			final int tag = r.U8();
			if (tag == 4 || tag == 2) {
				r.Str8();
			} else {
				final byte[] v = r.Bytes(r.U8());
				if (tag == PRESENCE && v.length > 0) {
					presence = Integer.toString(v[0]);
				}
			}
		}
		return new String[] { type, name, presence };
	}

	private Account Find(final String user, final String name) {
		for (final Account a : fAccounts) {
			if (a.user.equals(user) && a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private Account Network(final int type, final String name) {
		for (final Account a : fAccounts) {
			if (a.type == type && a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private ByteWriter Head(final int tag) {
		final int sid;
		synchronized (this) {
			sid = ++fSid;
		}
		return new ByteWriter().Str8("im" + sid).U8(tag);
	}

	private void Send(final String user, final ByteWriter w) {
		final Connection c = fServer.Conn(user);
		if (c != null) {
			c.Send(SVC, 0, w.toByteArray());
		}
	}

	private static String Name(final int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : "";
	}

	private static int Int(final String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A parameter of the URL's query (name=value joined by & or TAB). */
	private static String Param(final String url, final String name) {
		for (final String p : url.substring(url.indexOf('?') + 1).split("[&\t]")) {
			if (p.startsWith(name + "=")) {
				return java.net.URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
