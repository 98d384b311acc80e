/*
 * Part of the phone stand-in: the phone's media store, as far as apps see it. The gallery and
 * the sound recorder answer an app with a content URI of this provider; the app reads the row
 * (_id, _data = the file's path, mime_type, _display_name). The phone adds a row when the user
 * picks a file (the pick command), and when an app asks it to scan a file (MediaStore.scanFile,
 * which Android's own code calls for a camera's file:// output, so the camera is handed the row).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.net.URLConnection;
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

	/** The file a URI the phone hands out stands for: a row of this store, or a file: URI's path. */
	static File FileOf(final Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		synchronized (gFiles) {
			return new File(gFiles.get((int) ContentUris.parseId(uri) - 1)[0]);
		}
	}

	/** MediaStore.scanFile (call "scan_file", the file's path): a row for the file, its URI in EXTRA_STREAM. */
	@Override
	public Bundle call(final String method, final String arg, final Bundle extras) {
		final Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Add(new File(arg), URLConnection.guessContentTypeFromName(arg)));
		return out;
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
