/*
 * Part of the stand-in Monet server: the friendships between the users of the user table, kept in
 * a second text file beside it (users.txt -> users-friends.txt), read at start and written back on
 * every change. One relation a line, "name relation name" separated by white space:
 *   friend  the two are friends (either order)
 *   asks    the first asked the second to be friends and waits for an answer
 *   blocks  the first blocks the second
 * Lines starting with '#' are comments and are written back as they were.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class Friends {

	static final String FRIEND = "friend", ASKS = "asks", BLOCKS = "blocks";

	private final File fFile;
	private final ArrayList<String> fComments = new ArrayList<String>();
	/** "a relation b", in the file's order. */
	private final LinkedHashSet<String> fLines = new LinkedHashSet<String>();

	/** The friendships file of a user table: the same folder, the name with "-friends" before its suffix. */
	static File Of(final File users) {
		final String n = users.getName();
		final int dot = n.lastIndexOf('.');
		final String name = dot < 0 ? n + "-friends" : n.substring(0, dot) + "-friends" + n.substring(dot);
		return new File(users.getAbsoluteFile().getParentFile(), name);
	}

	Friends(final File file) throws IOException {
		fFile = file;
		if (!file.exists()) {
			return;
		}
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String t = line.trim();
			if (t.length() == 0) {
				continue;
			}
			if (t.startsWith("#")) {
				fComments.add(line);
				continue;
			}
			final String[] f = t.split("\\s+");
			if (f.length != 3 || !(f[1].equals(FRIEND) || f[1].equals(ASKS) || f[1].equals(BLOCKS))) {
				throw new IOException(file + ": not \"name friend|asks|blocks name\": " + line);
			}
			fLines.add(Line(f[0], f[1], f[2]));
		}
	}

	private static String Line(final String a, final String relation, final String b) {
		return a + "\t" + relation + "\t" + b;
	}

	synchronized boolean AreFriends(final String a, final String b) {
		return fLines.contains(Line(a, FRIEND, b)) || fLines.contains(Line(b, FRIEND, a));
	}

	synchronized boolean Asks(final String a, final String b) {
		return fLines.contains(Line(a, ASKS, b));
	}

	synchronized boolean Blocks(final String a, final String b) {
		return fLines.contains(Line(a, BLOCKS, b));
	}

	/** The friends of a, in the order they became friends. */
	synchronized List<String> Of(final String a) {
		return Others(a, FRIEND, true);
	}

	/** Who asked a to be friends and waits for an answer. */
	synchronized List<String> AskersOf(final String a) {
		return Others(a, ASKS, false);
	}

	private List<String> Others(final String a, final String relation, final boolean both) {
		final ArrayList<String> rs = new ArrayList<String>();
		for (final String l : fLines) {
			final String[] f = l.split("\t");
			if (!f[1].equals(relation)) {
				continue;
			}
			if (f[2].equals(a)) {
				rs.add(f[0]);
			} else if (both && f[0].equals(a)) {
				rs.add(f[2]);
			}
		}
		return rs;
	}

	/** Makes a and b friends; their requests to each other are answered by it. */
	synchronized void Befriend(final String a, final String b) throws IOException {
		fLines.remove(Line(a, ASKS, b));
		fLines.remove(Line(b, ASKS, a));
		if (!AreFriends(a, b)) {
			fLines.add(Line(a, FRIEND, b));
		}
		Save();
	}

	/** Ends the friendship of a and b, and a's block of b with it. */
	synchronized void Unfriend(final String a, final String b) throws IOException {
		fLines.remove(Line(a, FRIEND, b));
		fLines.remove(Line(b, FRIEND, a));
		fLines.remove(Line(a, BLOCKS, b));
		Save();
	}

	synchronized void Ask(final String a, final String b) throws IOException {
		fLines.add(Line(a, ASKS, b));
		Save();
	}

	/** b turns down a's request. */
	synchronized void Decline(final String a, final String b) throws IOException {
		fLines.remove(Line(a, ASKS, b));
		Save();
	}

	synchronized void Block(final String a, final String b, final boolean block) throws IOException {
		if (block) {
			fLines.add(Line(a, BLOCKS, b));
		} else {
			fLines.remove(Line(a, BLOCKS, b));
		}
		Save();
	}

	private void Save() throws IOException {
		final ArrayList<String> lines = new ArrayList<String>(fComments);
		lines.addAll(fLines);
		Files.write(fFile.toPath(), lines, StandardCharsets.UTF_8);
	}
}
