/*
 * Part of the stand-in server: the pages it keeps as plain data files, stubs/server/site/<Name>.txt,
 * served as mohomepage:<Name> and encoded into the client's page format (smartview/SVPage and
 * its items). One line a header field or an item; fields after the keyword are split by "|"
 * and trimmed, and \t in a field is a TAB (the client splits command parameters at TABs). Lines starting
 * with # are comments.
 *
 *   title <text>                     the page title
 *   home <label>                     the Home page links to this page with this label
 *   menu <label> | <url>             an entry of the page's menu
 *   push <port>                      the page listens on this push port
 *   nocache                          the client keeps no copy of the page
 *   text <text>                      a line of text
 *   link <text> | <url> [| <confirm>]   a line that opens url when tapped, asking first with a confirm message
 *   image <picture url> [| <url> [| <html id>]]   a picture (see Pictures), opening url when tapped (none when empty)
 *   field <name> | <label> | <value> | <max size> [| popup]   a text field of the form; popup: edited in the popup editor when opened
 *   edit <text> | <field name>       a line that opens the field's editor (a script on the page does it)
 *   select <name> | <label> | <value>=<text>, ...    a selection of the form
 *   check <name> | <text> | <value> [| checked]      a check box of the form
 *   hidden <name> | <value>          a hidden field of the form
 *   button <name> | <text> | <url>   a button that submits the form to url
 *   entries <list>                   the entries clients posted to the list, one line each
 *   id <html id> | <text> [| <url>]  a line of text a script finds by its html id
 *   action <html id> | <text> | <url>   a button that opens url, for a script to put in the menu
 *   script <listing>                 the page's program, assembled from site/<listing>.asm (Assembler)
 *   errors                           the page is not cached, and the client shows its script's errors in a note
 *
 * In text, {nick} is the user's nickname and {visits} how often the user opened the page.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Site {
	/** Item types and attributes of the page format (SVPage.parseSVItem, SVItem, smartview/items). */
	private static final int TEXT = 1, BUTTON = 3, CHECK = 4, IMAGE = 5, FIELD = 6, SELECT = 7, HIDDEN = 8, SCRIPT = 109;
	private static final int HTML_ID = 80, NEW_LINE = 81, URL = 86, FORM = 87;
	/** MoButton attribute 3 (its type): just open the URL. Page type flag: show script errors (SVPage.ENABLE_SCRIPT_ERROR_POPUP). */
	private static final int GOTO_URL = 2, ERROR_POPUP = 0x800;
	/** The one form of a site page. */
	private static final String FORM_NAME = "f";

	private final File fDir;

	Site(final File dir) {
		fDir = dir;
	}

	/** The page's file for a URL mohomepage:<Name>, or null when there is none. */
	File File(final String url) {
		if (!url.startsWith("mohomepage:")) {
			return null;
		}
		final String name = url.substring("mohomepage:".length());
		if (!name.matches("[A-Za-z0-9]+")) {
			return null;
		}
		final File f = new File(fDir, name + ".txt");
		return f.isFile() ? f : null;
	}

	/** {label, url} of every page that asks to be linked from Home, by file name. */
	List<String[]> HomeLinks() throws IOException {
		final ArrayList<String[]> rs = new ArrayList<String[]>();
		final File[] fs = fDir.listFiles();
		if (fs == null) {
			return rs;
		}
		Arrays.sort(fs);
		for (final File f : fs) {
			if (!f.getName().endsWith(".txt")) {
				continue;
			}
			for (final String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("home ")) {
					rs.add(new String[] { line.substring(5).trim(), "mohomepage:" + f.getName().substring(0, f.getName().length() - 4) });
				}
			}
		}
		return rs;
	}

	/** The port a page listens on, or null. */
	String PushPort(final File f) throws IOException {
		for (final String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("push ")) {
				return line.substring(5).trim();
			}
		}
		return null;
	}

	/** What fills a page's computed parts for one user. */
	interface Values {
		String Nick();

		int Visits();

		List<String> Entries(String list);
	}

	/** Encodes the page file f under url. */
	byte[] Encode(final String url, final File f, final Values v) throws IOException {
		final Page p = new Page(url);
		final ArrayList<String[]> menu = new ArrayList<String[]>();
		final ArrayList<String[]> edits = new ArrayList<String[]>();
		for (final String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			final String line = raw.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			final int sp = line.indexOf(' ');
			final String key = sp < 0 ? line : line.substring(0, sp);
			final String[] a = sp < 0 ? new String[0] : line.substring(sp + 1).split("\\|", -1);
			for (int i = 0; i < a.length; i++) {
				a[i] = a[i].trim().replace("\\t", "\t").replace("{nick}", v.Nick()).replace("{visits}", Integer.toString(v.Visits()));
			}
			try {
				if (key.equals("script")) {
					p.Add(new Page.Item(SCRIPT).Raw(1, Assembler.Assemble(new File(fDir, a[0] + ".asm"))));
					continue;
				}
				Item(p, key, a, menu, edits, v);
			} catch (RuntimeException e) {
				throw new IOException(f.getName() + ": " + e + " in the line " + line);
			}
		}
		if (!menu.isEmpty()) {
			p.Menu(menu.toArray(new String[0][]));
		}
		if (!edits.isEmpty()) {
			p.Add(new Page.Item(SCRIPT).Raw(1, EditScript(new Script(), edits)));
		}
		return p.Bytes();
	}

	private static void Item(final Page p, final String key, final String[] a, final List<String[]> menu, final List<String[]> edits,
			final Values v) throws IOException {
		if (key.equals("title")) {
			p.Title(a[0]);
		} else if (key.equals("home")) {
		} else if (key.equals("menu")) {
			menu.add(new String[] { a[0], a[1] });
		} else if (key.equals("push")) {
			p.Header(21, ByteWriter.Utf8(a[0]));
		} else if (key.equals("nocache")) {
			p.Flags(Page.NO_CACHE);
		} else if (key.equals("text")) {
			p.Text(a[0], null);
		} else if (key.equals("link")) {
			final Page.Item i = new Page.Item(TEXT).Str(2, a[0]).U8(NEW_LINE, 3).Str(URL, a[1]);
			if (a.length > 2) {
				// MoText attribute 5: the confirm message
				i.Str(5, a[2]);
			}
			p.Add(i);
		} else if (key.equals("image")) {
			final Page.Item i = new Page.Item(IMAGE).Str(11, a[0]).U8(NEW_LINE, 3);
			if (a.length > 1 && a[1].length() > 0) {
				i.Str(URL, a[1]);
			}
			if (a.length > 2) {
				i.Str(HTML_ID, a[2]);
			}
			p.Add(i);
		} else if (key.equals("field")) {
			// TextField: 1 name, 3 label, 2 value, 5 max size, 13 attributes (bit 2 popup); the html id is its name
			final Page.Item i = new Page.Item(FIELD).Str(HTML_ID, a[0]).Str(1, a[0]).Str(3, a[1]).Str(2, a[2])
					.U32(5, Integer.parseInt(a[3])).Str(FORM, FORM_NAME);
			if (a.length > 4 && a[4].equals("popup")) {
				i.U32(13, 2);
			}
			p.Add(i);
		} else if (key.equals("edit")) {
			final String id = "edit-" + a[1];
			p.Add(new Page.Item(TEXT).Str(HTML_ID, id).Str(2, a[0]).U8(NEW_LINE, 3).Str(URL, "#" + a[1]));
			edits.add(new String[] { id, a[1] });
		} else if (key.equals("select")) {
			final String[] opts = a[2].split(", ");
			final ByteWriter o = new ByteWriter().U16(opts.length);
			for (final String opt : opts) {
				final int eq = opt.indexOf('=');
				// value, text, no image
				o.Str8(opt.substring(0, eq)).Str8(opt.substring(eq + 1)).U16(0);
			}
			p.Add(new Page.Item(SELECT).Str(1, a[0]).Str(2, a[1]).Raw(5, o.toByteArray()).Str(FORM, FORM_NAME));
		} else if (key.equals("check")) {
			final Page.Item i = new Page.Item(CHECK).Str(1, a[0]).Str(2, a[1]).Str(4, a[2]).Str(FORM, FORM_NAME);
			if (a.length > 3 && a[3].equals("checked")) {
				i.U8(3, 1);
			}
			p.Add(i);
		} else if (key.equals("hidden")) {
			p.Add(new Page.Item(HIDDEN).Str(1, a[0]).Str(2, a[1]).Str(FORM, FORM_NAME));
		} else if (key.equals("button")) {
			p.Button(a[0], a[1], a[2], "post", FORM_NAME);
		} else if (key.equals("id")) {
			final Page.Item i = new Page.Item(TEXT).Str(HTML_ID, a[0]).Str(2, a[1]).U8(NEW_LINE, 3);
			if (a.length > 2) {
				i.Str(URL, a[2]);
			}
			p.Add(i);
		} else if (key.equals("action")) {
			p.Add(new Page.Item(BUTTON).Str(HTML_ID, a[0]).Str(2, a[1]).U8(3, GOTO_URL).Str(URL, a[2]));
		} else if (key.equals("errors")) {
			p.Flags(Page.NO_CACHE | ERROR_POPUP);
		} else if (key.equals("entries")) {
			for (final String e : v.Entries(a[0])) {
				p.Text(e, null);
			}
		} else {
			throw new IOException("unknown line " + key);
		}
	}

	/**
	 * The page's program: its main part registers a handler for each edit line (view.onItem), and
	 * each handler opens the field's editor (view.openItem) and says it handled the tap (register
	 * int 0 = 1). String register 0 and int register 0 hold the handler's arguments.
	 */
	private static byte[] EditScript(final Script s, final List<String[]> edits) {
		// the main part: 4 instructions an edit line and an end; then the handlers, 5 each
		final int first = 4 * edits.size() + 1;
		for (int i = 0; i < edits.size(); i++) {
			s.Str(1, "view.onItem").Int(1, first + 5 * i).Str(2, edits.get(i)[0]).Call(1, 1, 2);
		}
		s.End();
		for (final String[] e : edits) {
			s.Str(1, "view.openItem").Str(2, e[1]).Call(1, 1, 2).Int(0, 1).End();
		}
		return s.Bytes();
	}
}
