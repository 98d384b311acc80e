/*
 * Part of the phone stand-in: the phone's address book, the Contacts provider (authority
 * com.android.contacts) as far as the app reads and writes it: raw contacts and their data rows
 * (name, phone numbers, emails) inserted by a batch, read back as contacts (one a raw contact:
 * _id, display_name, has_phone_number), phones and emails (_id, contact_id, data1 = the number or
 * address, data2 = its type). A selection is one "column = value" or none. The rows live in
 * device-contacts.txt in the app's data folder, which the phone keeps between starts. A person adds a
 * contact with the contact command; the picker (pick <name>) answers with a contact's URI.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public class PhoneContacts extends ContentProvider {

	private static final String FILE = "device-contacts.txt";
	private static final String[] CONTACT = { "_id", "display_name", "has_phone_number" };
	private static final String[] DATA = { "_id", "contact_id", "raw_contact_id", "mimetype", "data1", "data2" };

	/** The data rows: _id, raw_contact_id, mimetype, data1, data2 (null until loaded). */
	private static ArrayList<String[]> gRows = null;
	/** The raw contacts' ids. */
	private static final ArrayList<Long> gRaw = new ArrayList<Long>();
	private static long gNext = 1;

	/** Adds a contact as a person does: "name number", the number the last word. */
	static void Add(final String line) {
		final int sp = line.lastIndexOf(' ');
		if (sp < 0) {
			throw new IllegalArgumentException("contact <name> <number>");
		}
		synchronized (gRaw) {
			final long raw = Insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
			final ContentValues name = new ContentValues();
			name.put("raw_contact_id", raw);
			name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
			name.put("data1", line.substring(0, sp).trim());
			Insert(ContactsContract.Data.CONTENT_URI, name);
			final ContentValues number = new ContentValues();
			number.put("raw_contact_id", raw);
			number.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			number.put("data1", line.substring(sp + 1));
			number.put("data2", Phone.TYPE_MOBILE);
			Insert(ContactsContract.Data.CONTENT_URI, number);
		}
	}

	/** Whether the app asked the address book's picker. */
	static boolean Asks(final Intent i) {
		return Intent.ACTION_PICK.equals(i.getAction()) && i.getData() != null && ContactsContract.AUTHORITY.equals(i.getData().getAuthority());
	}

	/** The URI of the contact named name, as the picker answers it. */
	static Uri Find(final String name) {
		synchronized (gRaw) {
			for (final String[] r : Rows()) {
				if (r[2].equals(StructuredName.CONTENT_ITEM_TYPE) && name.equals(r[3])) {
					return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(r[1]));
				}
			}
		}
		throw new IllegalArgumentException("no contact " + name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final List<String> path = uri.getPathSegments();
		final boolean contacts = path.get(0).equals("contacts");
		final String kind = contacts ? null : path.size() > 1 && path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE
				: path.size() > 1 && path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : null;
		if (!contacts && kind == null) {
			throw new IllegalArgumentException("the phone's address book has no " + uri);
		}
		// the selection: one column = value, or none; contacts/<id> selects _id
		String column = contacts && path.size() > 1 ? "_id" : null;
		String value = contacts && path.size() > 1 ? path.get(1) : null;
		if (selection != null) {
			final String[] a = selection.split("=");
			if (a.length != 2) {
				throw new IllegalArgumentException("the phone's address book takes column = value, not " + selection);
			}
			column = a[0].trim();
			value = a[1].trim().equals("?") ? selectionArgs[0] : a[1].trim();
		}
		final String[] cols = projection != null ? projection : contacts ? CONTACT : DATA;
		final MatrixCursor c = new MatrixCursor(cols);
		synchronized (gRaw) {
			final ArrayList<Object[]> rows = new ArrayList<Object[]>();
			Rows();
			if (contacts) {
				for (final long raw : gRaw) {
					String name = null;
					int phones = 0;
					for (final String[] r : Rows()) {
						if (r[1].equals(Long.toString(raw))) {
							name = r[2].equals(StructuredName.CONTENT_ITEM_TYPE) ? r[3] : name;
							phones += r[2].equals(Phone.CONTENT_ITEM_TYPE) ? 1 : 0;
						}
					}
					rows.add(new Object[] { raw, name, phones > 0 ? 1 : 0 });
				}
			} else {
				for (final String[] r : Rows()) {
					if (r[2].equals(kind)) {
						rows.add(new Object[] { Long.parseLong(r[0]), Long.parseLong(r[1]), Long.parseLong(r[1]), r[2], r[3], r[4] });
					}
				}
			}
			final List<String> names = java.util.Arrays.asList(contacts ? CONTACT : DATA);
			for (final Object[] row : rows) {
				if (column != null && (names.indexOf(column) < 0 || !String.valueOf(row[names.indexOf(column)]).equals(value))) {
					continue;
				}
				final Object[] out = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					out[i] = names.indexOf(cols[i]) < 0 ? null : row[names.indexOf(cols[i])];
				}
				c.addRow(out);
			}
		}
		return c;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return ContentUris.withAppendedId(uri, Insert(uri, values));
	}

	/** A raw contact (raw_contacts) or a data row of one (data); returns its id. */
	private static long Insert(final Uri uri, final ContentValues v) {
		synchronized (gRaw) {
			Rows();
			final long id = gNext++;
			if (uri.getPathSegments().get(0).equals("raw_contacts")) {
				gRaw.add(id);
			} else if (uri.getPathSegments().get(0).equals("data")) {
				gRows.add(new String[] { Long.toString(id), v.getAsString("raw_contact_id"), v.getAsString("mimetype"),
						v.getAsString("data1"), v.getAsString("data2") });
			} else {
				throw new IllegalArgumentException("the phone's address book takes no " + uri);
			}
			Save();
			return id;
		}
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}

	/* the rows in the phone's data folder: "raw <id>" or "data <id> <raw> <mimetype> <data1> <data2>", tab-separated; called under the lock */

	private static File Store() {
		return new File(RuntimeEnvironment.getApplication().getDataDir(), FILE);
	}

	private static ArrayList<String[]> Rows() {
		if (gRows == null) {
			gRows = new ArrayList<String[]>();
			try {
				if (Store().isFile()) {
					for (final String line : Files.readAllLines(Store().toPath(), StandardCharsets.UTF_8)) {
						final String[] a = line.split("\t", -1);
						if (a[0].equals("raw")) {
							gRaw.add(Long.parseLong(a[1]));
						} else {
							gRows.add(new String[] { a[1], a[2], a[3], a[4].isEmpty() ? null : a[4], a[5].isEmpty() ? null : a[5] });
						}
						gNext = Math.max(gNext, Long.parseLong(a[1]) + 1);
					}
				}
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return gRows;
	}

	private static void Save() {
		final StringBuilder sb = new StringBuilder();
		for (final long raw : gRaw) {
			sb.append("raw\t").append(raw).append('\n');
		}
		for (final String[] r : gRows) {
			sb.append("data\t").append(r[0]).append('\t').append(r[1]).append('\t').append(r[2]).append('\t')
					.append(r[3] == null ? "" : r[3]).append('\t').append(r[4] == null ? "" : r[4]).append('\n');
		}
		try {
			Files.write(Store().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
