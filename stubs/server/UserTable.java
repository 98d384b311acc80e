package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The server's users, kept in a text file: one user a line, "name md5 id nickname" separated by
 * white space (the nickname last, so it may hold spaces); lines starting with '#' are comments and
 * are written back as they were.
 */
final class UserTable {

	static final class User {
		final String name;
		final String md5;
		final int id;
		final String nick;

		User(final String name, final String md5, final int id, final String nick) {
			this.name = name;
			this.md5 = md5;
			this.id = id;
			this.nick = nick;
		}
	}

	private final File fFile;
	private final ArrayList<String> fComments = new ArrayList<String>();
	private final LinkedHashMap<String, User> fUsers = new LinkedHashMap<String, User>();

	UserTable(final File file) throws IOException {
		fFile = file;
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			final String t = line.trim();
			if (t.length() == 0) {
				continue;
			}
			if (t.startsWith("#")) {
				fComments.add(line);
				continue;
			}
			final String[] f = t.split("\\s+", 4);
			if (f.length < 4) {
				throw new IOException(file + ": not \"name md5 id nickname\": " + line);
			}
			fUsers.put(f[0], new User(f[0], f[1].toLowerCase(), Integer.parseInt(f[2]), f[3]));
		}
	}

	synchronized User Get(final String name) {
		return fUsers.get(name);
	}

	synchronized User ById(final int id) {
		for (final User u : fUsers.values()) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	synchronized ArrayList<User> All() {
		return new ArrayList<User>(fUsers.values());
	}

	synchronized int Count() {
		return fUsers.size();
	}

	/** Adds a user with the next free id and writes the table back to its file. */
	synchronized User Add(final String name, final String password, final String nick) throws IOException {
		int id = 1000;
		for (final User u : fUsers.values()) {
			id = Math.max(id, u.id);
		}
		final User u = new User(name, Hex(Md5(ByteWriter.Utf8(password))), id + 1, nick);
		fUsers.put(name, u);
		Save();
		return u;
	}

	private void Save() throws IOException {
		final ArrayList<String> lines = new ArrayList<String>(fComments);
		for (final User u : fUsers.values()) {
			lines.add(u.name + "\t" + u.md5 + "\t" + u.id + "\t" + u.nick);
		}
		Files.write(fFile.toPath(), lines, StandardCharsets.UTF_8);
	}

	static byte[] Md5(final byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String Hex(final byte[] b) {
		final StringBuilder sb = new StringBuilder();
		for (final byte x : b) {
			sb.append(String.format("%02x", x & 0xFF));
		}
		return sb.toString();
	}
}
