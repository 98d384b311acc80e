/*
 * Part of the stand-in server: the web service beyond the home tabs.
 * It serves the site's pages (Site), computes the pages that answer form submits and uploads,
 * the pictures (Pictures) in image bundles, the raw requests the client makes after login
 * (stickers; MoChat answers the requests count, Mobiles the address-book friends), and pushes to the pages listening on a port when
 * another client posts to them. Every payload starts with str8 sid and u8 command; the answer
 * echoes both.
 */
package server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WebService {
	/** Web commands (payload/BrowserPacket); the answer carries the same byte. */
	private static final int OPEN_URL = 1, SUBMIT = 2, FETCH_IMAGES = 9, RAW_REQUEST = 11, STOP_PUSH = 0x32, STOP_PUSH_EX = 0x34;
	/** The answer that makes a listening page run a program (BrowserAgent.prcOnPush). */
	private static final int PUSH = 50;
	private static final String FORM_RESULT = "mohomepage:FormResult";
	private static final String SMS_SENT = "mohomepage:SmsSent";
	private static final String PHOTOS = "mohomepage:Photos", CLIPS = "mohomepage:Clips";

	private final MonetServer fServer;
	private final Site fSite;
	private final File fStickers;
	final Pictures fPictures = new Pictures();

	/* Guarded by this. */
	/** user name -> page -> how often the user opened it */
	private final HashMap<String, HashMap<String, Integer>> fVisits = new HashMap<String, HashMap<String, Integer>>();
	/** list name -> the entries clients posted, "nick: text" */
	private final HashMap<String, ArrayList<String>> fLists = new HashMap<String, ArrayList<String>>();
	/** the audio clips clients uploaded: {name, type, size, owner} */
	private final ArrayList<String[]> fClips = new ArrayList<String[]>();
	/** user name -> the numbers the user's SMS went to */
	private final HashMap<String, ArrayList<String>> fSms = new HashMap<String, ArrayList<String>>();
	/** push port -> the connections whose page listens on it */
	private final HashMap<String, HashSet<Connection>> fListeners = new HashMap<String, HashSet<Connection>>();
	private int fPushes = 0;

	WebService(final MonetServer server, final File siteDir, final File stickers) {
		fServer = server;
		fSite = new Site(siteDir);
		fStickers = stickers;
	}

	/** Adds the links to the site's pages to the Home page. */
	Page HomeLinks(final Page home) {
		try {
			for (final String[] l : fSite.HomeLinks()) {
				home.Text(l[0], l[1]);
			}
		} catch (IOException e) {
			fServer.Log("site: " + e.getMessage());
		}
		return home;
	}

	/** The page answering OPEN_URL url, or null when the site has none. */
	byte[] Open(final Connection c, final String url) {
		try {
			if (url.startsWith(SMS_SENT + "?")) {
				final String to = Param(url, "to");
				final ArrayList<String> sent;
				synchronized (this) {
					sent = fSms.computeIfAbsent(c.user.name, k -> new ArrayList<String>());
					sent.add(to);
				}
				fServer.Log(c.user.name + " sent an SMS to " + to);
				final Page p = new Page(SMS_SENT).Title("SMS sent").Flags(Page.NO_CACHE).Text("Your SMS to " + to + " was sent.", null);
				p.Text("You sent " + sent.size() + (sent.size() == 1 ? " SMS" : " SMS messages") + " so far.", null);
				return p.Bytes();
			}
			if (url.equals(PHOTOS)) {
				return Photos(url, null);
			}
			if (url.equals(CLIPS)) {
				return Clips(url, null);
			}
			final String page = Clean(url);
			final File f = fSite.File(page);
			if (f == null) {
				return null;
			}
			final String add = Param(url, "add");
			if (add != null) {
				Post(c, f, page, add);
			}
			if ("1".equals(Param(url, "clear"))) {
				Clear(c, f);
			}
			synchronized (this) {
				final HashMap<String, Integer> v = fVisits.computeIfAbsent(c.user.name, k -> new HashMap<String, Integer>());
				v.put(page, v.containsKey(page) ? v.get(page) + 1 : 1);
			}
			return Encode(c, page, f);
		} catch (IOException e) {
			fServer.Log("site " + url + ": " + e.getMessage());
			return new Page(url).Title("Error").Flags(Page.NO_CACHE).Text("The page " + url + " is broken: " + e.getMessage(), null).Bytes();
		}
	}

	/** The commands beyond OPEN_URL; false when it does not serve cmd. */
	boolean OnWeb(final Connection c, final String sid, final int cmd, final ByteReader r) throws EOFException {
		switch (cmd) {
		case SUBMIT:
			Submit(c, sid, r);
			return true;
		case FETCH_IMAGES:
			FetchImages(c, sid, r);
			return true;
		case RAW_REQUEST:
			RawRequest(c, sid, r);
			return true;
		case STOP_PUSH:
		case STOP_PUSH_EX: {
			final String port = r.Str8();
			synchronized (this) {
				if (fListeners.containsKey(port)) {
					fListeners.get(port).remove(c);
				}
			}
			fServer.Log(c.user.name + " stops listening on " + port);
			return true;
		}
		default:
			return false;
		}
	}

	void OnClosed(final Connection c) {
		synchronized (this) {
			for (final HashSet<Connection> s : fListeners.values()) {
				s.remove(c);
			}
		}
	}

	/** Reads past a request's str8 method and its options (u8 n, then u8 tag, u8 type, u16 length, value). */
	static void Options(final ByteReader r) throws EOFException {
		r.Str8();
		final int n = r.U8();
		for (int i = 0; i < n; i++) {
			r.U8();
			r.U8();
			r.Bytes(r.U16());
		}
	}

	/**
	 * SUBMIT: str16 href, str8 method, the options (u8 n, then u8 tag, u8 type, u16 length,
	 * value), then str16 body: the form's pairs as "name=urlencoded value&...", or "mosnapshot:"
	 * or "mobinary:<type>" followed by u32 n and n bytes.
	 */
	private void Submit(final Connection c, final String sid, final ByteReader r) throws EOFException {
		final String href = r.Str16();
		Options(r);
		final String body = r.Str16();
		byte[] page;
		if (body.equals("mosnapshot:")) {
			final byte[] data = r.Bytes(r.U32());
			final String url = fPictures.Store(data, c.user.name);
			fServer.Log(c.user.name + " uploaded a picture to " + href + ": " + url + ", " + data.length + " bytes");
			page = Photos(href, url);
		} else if (body.startsWith("mobinary:")) {
			final String type = body.substring("mobinary:".length());
			final byte[] data = r.Bytes(r.U32());
			final String name;
			synchronized (this) {
				name = "clip-" + (fClips.size() + 1) + "." + type.substring(type.indexOf('/') + 1);
				fClips.add(new String[] { name, type, Integer.toString(data.length), c.user.name });
			}
			fServer.Log(c.user.name + " uploaded " + type + " to " + href + ": " + name + ", " + data.length + " bytes");
			page = Clips(href, name);
		} else {
			final LinkedHashMap<String, String> pairs = Pairs(body);
			fServer.Log(c.user.name + " submits to " + href + ": " + pairs);
			page = FormPage(c, href, pairs);
		}
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(SUBMIT).U8(0).Raw(page).toByteArray());
	}

	private byte[] FormPage(final Connection c, final String href, final LinkedHashMap<String, String> pairs) {
		if (href.equals(FORM_RESULT)) {
			final Page p = new Page(FORM_RESULT).Title("Form received").Flags(Page.NO_CACHE);
			p.Text("The server received " + pairs.size() + " fields from " + c.user.nick + ":", null);
			for (final Map.Entry<String, String> e : pairs.entrySet()) {
				p.Text(e.getKey() + " = " + e.getValue() + " (" + e.getValue().length() + " characters)", null);
			}
			return p.Text("Back to the form", "mohomepage:Form").Bytes();
		}
		try {
			final String page = Clean(href);
			final File f = fSite.File(page);
			if (f == null) {
				return new Page(href).Title("Not found").Flags(Page.NO_CACHE).Text("There is no form at " + href + " on this server.", null).Bytes();
			}
			if (pairs.containsKey("text") && pairs.get("text").length() > 0) {
				Post(c, f, page, pairs.get("text"));
			}
			return Encode(c, page, f);
		} catch (IOException e) {
			return new Page(href).Title("Error").Flags(Page.NO_CACHE).Text("The page " + href + " is broken: " + e.getMessage(), null).Bytes();
		}
	}

	/** The photos page: the picture just uploaded (url, or null when the page is only opened), then every picture so far. */
	private byte[] Photos(final String href, final String url) {
		final Page p = new Page(href).Title("Photos").Flags(Page.NO_CACHE);
		if (url != null) {
			final Pictures.Picture n = fPictures.Get(url);
			p.Text("Your photo is stored as " + url + " (" + n.width + "x" + n.height + ", " + n.data.length + " bytes).", null);
			p.Add(new Page.Item(5).Str(11, url).U8(81, 3));
		}
		final List<String> all = fPictures.Uploads();
		p.Text(all.size() + (all.size() == 1 ? " photo" : " photos") + " uploaded so far:", null);
		for (final String u : all) {
			p.Text(u + " from " + fPictures.Get(u).owner, "viewImage?url=" + u);
		}
		return p.Bytes();
	}

	/** The clips page: the clip just stored (name, or null when the page is only opened), then every clip so far. */
	private synchronized byte[] Clips(final String href, final String name) {
		final Page p = new Page(href).Title("Clips").Flags(Page.NO_CACHE);
		for (final String[] clip : fClips) {
			if (clip[0].equals(name)) {
				p.Text("Your clip is stored as " + clip[0] + " (" + clip[1] + ", " + clip[2] + " bytes).", null);
			}
		}
		p.Text(fClips.size() + (fClips.size() == 1 ? " clip" : " clips") + " uploaded so far:", null);
		for (final String[] clip : fClips) {
			p.Text(clip[0] + " from " + clip[3], null);
		}
		return p.Bytes();
	}

	/** Adds a user's text to the list the page shows, and pushes to the other clients listening on its port. */
	private void Post(final Connection c, final File f, final String page, final String text) throws IOException {
		final String list = Line(f, "entries");
		if (list == null) {
			return;
		}
		synchronized (this) {
			fLists.computeIfAbsent(list, k -> new ArrayList<String>()).add(c.user.nick + ": " + text);
		}
		fServer.Log(c.user.name + " posts to " + list + ": " + text);
		final String port = fSite.PushPort(f);
		if (port == null) {
			return;
		}
		final ArrayList<Connection> to;
		final String sid;
		synchronized (this) {
			to = new ArrayList<Connection>(fListeners.computeIfAbsent(port, k -> new HashSet<Connection>()));
			sid = Integer.toString(++fPushes);
		}
		// the program the listening page runs: view.reload(1), the page fetched again
		final byte[] program = new Script().Str(1, "view.reload").Int(1, 1).Call(1, 1, 2).End().Bytes();
		for (final Connection o : to) {
			if (o != c) {
				fServer.Log("push " + port + " to " + o.user.name);
				o.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(PUSH).Str8(port).Bytes32(program)
						.Str16(c.user.nick + " posted: " + text).Str16(page).U8(0).toByteArray());
			}
		}
	}

	private void Clear(final Connection c, final File f) throws IOException {
		final String list = Line(f, "entries");
		if (list != null) {
			synchronized (this) {
				fLists.computeIfAbsent(list, k -> new ArrayList<String>()).clear();
			}
			fServer.Log(c.user.name + " clears " + list);
		}
	}

	private byte[] Encode(final Connection c, final String page, final File f) throws IOException {
		final String port = fSite.PushPort(f);
		if (port != null) {
			synchronized (this) {
				fListeners.computeIfAbsent(port, k -> new HashSet<Connection>()).add(c);
			}
		}
		return fSite.Encode(page, f, new Site.Values() {
			@Override
			public String Nick() {
				return c.user.nick;
			}

			@Override
			public int Visits() {
				synchronized (WebService.this) {
					final Integer n = fVisits.computeIfAbsent(c.user.name, k -> new HashMap<String, Integer>()).get(page);
					return n == null ? 0 : n;
				}
			}

			@Override
			public List<String> Entries(final String list) {
				synchronized (WebService.this) {
					return new ArrayList<String>(fLists.computeIfAbsent(list, k -> new ArrayList<String>()));
				}
			}
		});
	}

	/**
	 * FETCH_IMG_WITH_FORMAT: u16 screen width, u8 quality, str16 refer, u8 format, u16 n, n times
	 * str16 url, n times (u16 width, u16 height).
	 */
	private void FetchImages(final Connection c, final String sid, final ByteReader r) throws EOFException {
		r.U16();
		final int quality = r.U8();
		final String refer = r.Str16();
		r.U8();
		final int n = r.U16();
		final ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			urls.add(r.Str16());
		}
		try {
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(FETCH_IMAGES).Raw(fPictures.Bundle(refer, urls)).toByteArray());
			fServer.Log(c.user.name + " fetches " + urls + " at quality " + quality);
		} catch (IOException e) {
			fServer.Log("image bundle: " + e.getMessage());
		}
	}

	/** SEND_RAW_REQUEST: str16 refer (a pseudo URL naming what is asked), str32 body; answered with str16 refer, str32 JSON. */
	private void RawRequest(final Connection c, final String sid, final ByteReader r) throws EOFException {
		final String refer = r.Str16();
		final String json;
		if (refer.equals("mochat:GetLocalStickerList")) {
			json = Stickers();
		} else if (refer.equals("script:count")) {
			// a page script's question (site/Scripts.asm): the words of the body counted
			final String body = new String(r.Bytes(r.U32()), StandardCharsets.UTF_8).trim();
			json = c.user.nick + ", the server counted " + (body.length() == 0 ? 0 : body.split("\\s+").length) + " words.";
		} else {
			fServer.Log(c.user.name + ": raw request " + refer + " not served");
			return;
		}
		fServer.Log(c.user.name + " raw request " + refer);
		c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(RAW_REQUEST).Str16(refer).Bytes32(ByteWriter.Utf8(json)).toByteArray());
	}

	/** The stickers the server holds (stickers.txt: name | picture URL a line) as the JSON list the client reads. */
	private String Stickers() {
		final StringBuilder sb = new StringBuilder("[");
		try {
			for (final String line : Files.readAllLines(fStickers.toPath(), StandardCharsets.UTF_8)) {
				final String[] a = line.split(" \\| ");
				if (line.startsWith("#") || a.length < 2) {
					continue;
				}
				sb.append(sb.length() > 1 ? "," : "").append("{\"image\":\"").append(a[1].trim())
						.append("\",\"action\":\"mochat:SendSticker?sticker=").append(a[0].trim()).append("\"}");
			}
		} catch (IOException e) {
			fServer.Log("stickers: " + e.getMessage());
		}
		return sb.append("]").toString();
	}

	/** The body of a form submit as the client's BytesWriter.writePairValues writes it: name=urlencoded value joined by &. */
	static LinkedHashMap<String, String> Pairs(final String body) {
		final LinkedHashMap<String, String> rs = new LinkedHashMap<String, String>();
		for (final String p : body.split("&")) {
			final int eq = p.indexOf('=');
			if (eq > 0) {
				rs.put(p.substring(0, eq), Decode(p.substring(eq + 1)));
			}
		}
		return rs;
	}

	/** The page a URL names, without its query. */
	private static String Clean(final String url) {
		final int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}

	/** A parameter of a page URL's query: name=urlencoded value, joined by &. */
	private static String Param(final String url, final String name) {
		final int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		for (final String p : url.substring(q + 1).split("&")) {
			if (p.startsWith(name + "=")) {
				return Decode(p.substring(name.length() + 1));
			}
		}
		return null;
	}

	private static String Decode(final String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The argument of the first line of page f that starts with key, or null. */
	private static String Line(final File f, final String key) throws IOException {
		for (final String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith(key + " ")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}
}
