/*
 * Part of the stand-in server: the users' address books. It takes the contacts a client uploads,
 * a SUBMIT (a page's uploadContacts) or POST_DATA (the pages of a script's contact.upload) whose
 * body is "mobinary:application/mocontacts": u32 n, then u16 count and per contact str8 id, u8
 * field count and per field u8 tag and str16 value (contact/MoContact). It keeps them per user
 * while it runs, a contact it already keeps not twice, and answers a SUBMIT with a page that says
 * how many it stored (a batch page gets no answer). FETCH_BINARY of mohomepage:ContactsFile is
 * answered with the user's contacts in the same layout, content type application/mocontacts
 * (asyntask/DownloadContactTask); mohomepage:ContactsKept lists them, each with a mobile number a
 * link to its page in the app (mochat:ShowInviteAddrFriend; Mobiles answers the app's GetFriends).
 */
package server;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

final class Contacts {
	private static final int OPEN_URL = 1, SUBMIT = 2, FETCH_BINARY = 10, POST_DATA = 15;
	private static final String TYPE = "application/mocontacts";
	static final String FILE = "mohomepage:ContactsFile", KEPT = "mohomepage:ContactsKept";
	/** The field tags of a contact, in the order the server keeps them: name, mobile, home, office, email. */
	private static final int[] TAGS = { 3, 4, 5, 6, 2 };

	private final MonetServer fServer;
	/** user name -> the contacts kept, each its fields in the order of TAGS (null when empty) */
	private final HashMap<String, ArrayList<String[]>> fBooks = new HashMap<String, ArrayList<String[]>>();

	Contacts(final MonetServer server) {
		fServer = server;
	}

	/** The web commands it serves; false for the others. */
	boolean OnWeb(final Connection c, final byte[] payload) throws EOFException {
		final ByteReader r = new ByteReader(payload);
		final String sid = r.Str8();
		final int cmd = r.U8();
		if (cmd == OPEN_URL && r.Str16().equals(KEPT)) {
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(OPEN_URL).U8(0).Raw(Kept(c, KEPT, -1)).toByteArray());
			return true;
		}
		if (cmd == FETCH_BINARY) {
			final String refer = r.Str16();
			final String url = r.Str16();
			if (!url.equals(FILE)) {
				return false;
			}
			final ByteWriter list = new ByteWriter();
			synchronized (this) {
				final ArrayList<String[]> book = fBooks.computeIfAbsent(c.user.name, k -> new ArrayList<String[]>());
				list.U16(book.size());
				for (int i = 0; i < book.size(); i++) {
					int n = 0;
					for (final String v : book.get(i)) {
						n += v == null ? 0 : 1;
					}
					list.Str8(Integer.toString(i + 1)).U8(n);
					for (int t = 0; t < TAGS.length; t++) {
						if (book.get(i)[t] != null) {
							list.U8(TAGS[t]).Str16(book.get(i)[t]);
						}
					}
				}
			}
			fServer.Log(c.user.name + " downloads the address book");
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(FETCH_BINARY).Str16(refer).Str16(url).Str8(TYPE)
					.Bytes32(list.toByteArray()).toByteArray());
			return true;
		}
		if (cmd != SUBMIT && cmd != POST_DATA) {
			return false;
		}
		final String href = r.Str16();
		WebService.Options(r);
		if (!r.Str16().equals("mobinary:" + TYPE)) {
			return false;
		}
		r.U32();
		final int count = r.U16();
		int stored = 0;
		for (int i = 0; i < count; i++) {
			r.Str8();
			final String[] ct = new String[TAGS.length];
			final int fields = r.U8();
			for (int f = 0; f < fields; f++) {
				final int tag = r.U8();
				final String v = r.Str16();
				for (int t = 0; t < TAGS.length; t++) {
					if (TAGS[t] == tag) {
						ct[t] = v;
					}
				}
			}
			synchronized (this) {
				final ArrayList<String[]> book = fBooks.computeIfAbsent(c.user.name, k -> new ArrayList<String[]>());
				boolean kept = false;
				for (final String[] o : book) {
					kept |= Arrays.equals(o, ct);
				}
				if (!kept) {
					book.add(ct);
					stored++;
				}
			}
		}
		fServer.Log(c.user.name + " uploads " + count + " contacts (" + sid + ") to " + href + ", " + stored + " new");
		if (cmd == SUBMIT) {
			c.Send(MonetServer.WEB, 0, new ByteWriter().Str8(sid).U8(SUBMIT).U8(0).Raw(Kept(c, href, stored)).toByteArray());
		}
		return true;
	}

	/** The contacts a user uploaded, each its fields in the order of TAGS (null when empty). */
	synchronized List<String[]> Of(final String name) {
		return new ArrayList<String[]>(fBooks.computeIfAbsent(name, k -> new ArrayList<String[]>()));
	}

	/** The page of the user's contacts kept, after an upload that stored stored of them (-1: none). */
	private synchronized byte[] Kept(final Connection c, final String url, final int stored) {
		final Page p = new Page(url).Title("Contacts kept").Flags(Page.NO_CACHE);
		if (stored >= 0) {
			p.Text("The server stored " + stored + (stored == 1 ? " contact" : " contacts") + " from your phone.", null);
		}
		final ArrayList<String[]> book = fBooks.computeIfAbsent(c.user.name, k -> new ArrayList<String[]>());
		p.Text("It keeps " + book.size() + (book.size() == 1 ? " contact" : " contacts") + " of yours:", null);
		for (final String[] ct : book) {
			final StringBuilder sb = new StringBuilder();
			for (final String v : ct) {
				if (v != null) {
					sb.append(sb.length() == 0 ? "" : ", ").append(v);
				}
			}
			p.Text(sb.toString(), ct[1] == null ? null : "moapp:mochat:ShowInviteAddrFriend?invitee=" + ct[1]);
		}
		return p.Text("Back to the address book", "mohomepage:Contacts").Bytes();
	}
}
