/*
 * Part of the phone stand-in: the phone's media store, as far as apps see it. The gallery and
 * the sound recorder answer an app with a content URI of this provider; the app reads the row
 * (_id, _data = the file's path, mime_type, _display_name). The phone adds a row when the user
 * picks a file (the pick command).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class PhoneMedia extends ContentProvider {

	public static final String AUTHORITY = "device.media";
	private static final String[] COLUMNS = { "_id", "_data", "mime_type", "_display_name" };
	private static final ArrayList<String[]> gFiles = new ArrayList<String[]>();

	/** A row for the file; returns its URI. */
	static Uri Add(final File f, final String mime) {
		synchronized (gFiles) {
			gFiles.add(new String[] { f.getAbsolutePath(), mime, f.getName() });
			return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/files"), gFiles.size());
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final MatrixCursor c = new MatrixCursor(COLUMNS);
		final long id = ContentUris.parseId(uri);
		synchronized (gFiles) {
			if (id >= 1 && id <= gFiles.size()) {
				final String[] f = gFiles.get((int) id - 1);
				c.addRow(new Object[] { id, f[0], f[1], f[2] });
			}
		}
		return c;
	}

	@Override
	public String getType(final Uri uri) {
		final long id = ContentUris.parseId(uri);
		synchronized (gFiles) {
			return id >= 1 && id <= gFiles.size() ? gFiles.get((int) id - 1)[1] : null;
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException("the phone adds media itself");
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}
}
