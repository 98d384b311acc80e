/*
 * Reads and writes the device address book through the legacy Contacts provider, and reads SIM
 * entries from the icc/adn provider. Each contact starts from a People row, then readPhoneNum and
 * readEmail run one extra query per person to fill home, mobile, office and email. The list
 * readers, the file dump, getContact and the MD5 snapshot all follow this pattern. Bulk addContact
 * first takes an MD5 snapshot of existing contacts and inserts only entries that match none of
 * them. Most query errors are caught and ignored, so callers get an empty or partial result rather
 * than an exception.
 */
package fentario.android.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import java.io.FileOutputStream;
import java.util.LinkedList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.asyntask.BaseTask;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;
import fentario.android.script.MoArray;
import fentario.android.sys.MessageId;
import fentario.android.sys.ServiceProxy;

public class ContactAccessLow implements IContactAccess {
	private static final String LOG_TAG = "[Contact Access Low]";
	/**
	 * Column order matters: the readers use getInt(0) for the id and getString(1) for the name.
	 */
	public static final String basePROJECT[] = { Contacts.People._ID,
			Contacts.People.NAME };
	/**
	 * readPhoneNum reads the type from column 0 and the number from column 1, so this order must
	 * be kept.
	 */
	public static final String phonePROJECT[] = { Contacts.Phones.TYPE,
			Contacts.Phones.NUMBER };
	/**
	 * readEmail reads DATA at index 0 and KIND at index 1, so these two must stay first.
	 */
	public static final String emailPROJECT[] = { Contacts.ContactMethods.DATA,
			Contacts.ContactMethods.KIND, Contacts.ContactMethods.TYPE };

	public ContactAccessLow() {
	}

	/**
	 * Splits the caller's progress range in half: the first half covers scanning existing contacts
	 * and the second covers inserting. With posBase 0 and totalWidth 100, scanning reports 0 to 50
	 * and the insert loop reports from 50 upward.
	 */
	public void addContact(LinkedList<MoContact> list, int progressId,
			int posBase, int totalWidth) {

		int conflictRsWidth = totalWidth >> 1;
		int beginPos = posBase + conflictRsWidth;
		LinkedList<MD5Match> current = getPhoneContactMD5(progressId, posBase,
				conflictRsWidth);
		int size = list.size();
		MoContact tmp;

		// Progress share per list item. With 50 units and 200 items, wid is 0.25, so item 40
		// reports 10 + 50 = 60. An empty list makes this infinite, but then the loop never runs.
		float wid = (float) conflictRsWidth / (float) size;

		for (int i = 0; i < size; i++) {
			tmp = list.get(i);
			boolean isNew = true;
			for (MD5Match match : current) {
				// Linear scan against every snapshot entry, so the cost is list size times the
				// number of phone contacts. One match is enough to skip the insert.
				if (tmp.getMD5().match(match)) {
					isNew = false;
					break;
				}
			}
			if (isNew)
				addContact(tmp);
			// Reports on every fifth item, starting with item 0.
			if (i % 5 == 0)
				MoProgress.updateProgress(progressId,
						(int) (i * wid) + beginPos);
		}
	}

	/**
	 * One MoContact is cleared and refilled for each row, so only what getMD5 returns for that row
	 * is kept in the result.
	 */
	private final LinkedList<MD5Match> getPhoneContactMD5(int progressId,
			int posBase, int totalWidth) {
		LinkedList<MD5Match> rs = new LinkedList<MD5Match>();
		Cursor p = null;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.People.CONTENT_URI, basePROJECT, null, null, null);
			MoContact ct = new MoContact();
			int i = 0;
			int t = p.getCount();
			while (p.moveToNext()) {
				i++;
				ct.clear();
				ct.id = p.getInt(0);
				ct.name = p.getString(1);
				readPhoneNum(ct);
				readEmail(ct);

				rs.add(ct.getMD5());
				ct.clear();
				// Multiplies before dividing so integer division keeps precision. With t = 200 and
				// totalWidth = 50, row 100 reports posBase + 25. t cannot be zero here because the
				// loop only runs when rows exist.
				if (i % 10 == 0)
					MoProgress.updateProgress(progressId, i * totalWidth / t
							+ posBase);
			}
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
		return rs;
	}

	/**
	 * Creates the person in the My Contacts group, then adds one phone row for each non-null
	 * number and one e-mail contact method under that person's Uri. It uses MainActivity's
	 * resolver rather than StaticReg.appCtx.
	 */
	public void addContact(MoContact ct) {
		Activity act = MainActivity.i();
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, ct.name);
		Uri p = Contacts.People.createPersonInMyContactsGroup(act
				.getContentResolver(), values);
		Uri phoneUri = null;
		if (ct.mobile != null) {
			phoneUri = Uri.withAppendedPath(p,
					Contacts.People.Phones.CONTENT_DIRECTORY);
			// The same ContentValues is reused, so clearing is needed or the NAME put earlier
			// would go into the phone row.
			values.clear();
			values.put(Contacts.People.Phones.TYPE,
					Contacts.People.Phones.TYPE_MOBILE);

			values.put(Contacts.People.Phones.NUMBER, ct.mobile);
			act.getContentResolver().insert(phoneUri, values);

		}
		if (ct.office != null) {
			phoneUri = Uri.withAppendedPath(p,
					Contacts.People.Phones.CONTENT_DIRECTORY);
			values.clear();
			values.put(Contacts.People.Phones.TYPE,
					Contacts.People.Phones.TYPE_WORK);

			values.put(Contacts.People.Phones.NUMBER, ct.office);
			act.getContentResolver().insert(phoneUri, values);

		}
		if (ct.home != null) {
			phoneUri = Uri.withAppendedPath(p,
					Contacts.People.Phones.CONTENT_DIRECTORY);
			values.clear();
			values.put(Contacts.People.Phones.TYPE,
					Contacts.Phones.TYPE_HOME);
			values.put(Contacts.People.Phones.NUMBER, ct.home);
			act.getContentResolver().insert(phoneUri, values);
		}
		if (ct.email != null) {
			phoneUri = Uri.withAppendedPath(p,
					Contacts.People.ContactMethods.CONTENT_DIRECTORY);
			values.clear();
			// kind 1: e-mail
			values.put(Contacts.People.ContactMethods.KIND, 1);
			values.put(Contacts.People.ContactMethods.DATA, ct.email);
			values.put(Contacts.People.ContactMethods.TYPE,
					Contacts.People.ContactMethods.TYPE_HOME);
			act.getContentResolver().insert(phoneUri, values);
		}
	}

	public MoArray getContactsByArray() {
		MoArray array = new MoArray();
		LinkedList<MoContact> rs = getContactsByList();
		for (MoContact contact : rs) {
			// A null key appends each contact's array as the next value.
			array.setKeyValue(null, contact.toArray());
		}
		rs.clear();
		return array;
	}

	public String getContactsByFile(int progressId, BaseTask tk) {

		// The prefix is the one ContactFileFilter matches, so these dumps can be found later by
		// that filter.
		String file = new StringBuilder(ContactFileFilter.CONTACT_PREFIX).append(
                MessageId.getNextSId()).toString();

		FileOutputStream os = null;
		Cursor p = null;
		try {
			os = StaticReg.appCtx.openFileOutput(file, Context.MODE_PRIVATE);
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.People.CONTENT_URI, basePROJECT, null, null, null);
			MoContact ct = new MoContact();
			int i = 0;
			int t = p.getCount();

			// The header is the row count as two bytes, high byte first, followed by each
			// contact's toByes bytes. For example, 300 is written as 0x01 then 0x2C. Only the low
			// 16 bits of the count are stored.
			os.write(t >> 8 & 0xff);
			os.write(t & 0xff);

			while (p.moveToNext()) {
				if (tk != null) {
					// After a cancel, the header still holds the full row count even though fewer
					// records were written.
					if (tk.isCanceled())
						break;
				}
				i++;
				ct.clear();
				ct.id = p.getInt(p.getColumnIndex(Contacts.People._ID));
				ct.name = p.getString(p.getColumnIndex(Contacts.People.NAME));
				readPhoneNum(ct);
				readEmail(ct);
				byte[] buf = ct.toByes();
				ct.clear();
				os.write(buf);
				if (i % 10 == 0)
					MoProgress.updateProgress(progressId, i * 100 / t);
			}
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Error in writig contact bytes", e);
			// The finally block still closes the cursor and stream before null is returned.
			return null;
		} finally {
			if (p != null)
				p.close();
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (Throwable e) {
				}
			}
		}
		// The caller gets an absolute path under the app's private files directory.
		return StaticReg.appCtx.getFilesDir().getAbsolutePath() + "/" + file;
	}

	/**
	 * A negative n reads all contacts and n of 0 gives an empty list. Otherwise reading starts at
	 * row s and takes at most n rows, so s = 20 and n = 10 gives rows 20 to 29. If s is out of
	 * range, moveToPosition fails and the list is empty.
	 */
	public LinkedList<MoContact> getContactsByList(int s, int n) {

		if (n < 0)
			return getContactsByList();

		LinkedList<MoContact> rs = new LinkedList<MoContact>();

		Cursor p = null;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.People.CONTENT_URI, basePROJECT, null, null, null);
			MoContact ct;

			int i = 0;

			if (n > 0 && p.moveToPosition(s)) {
				do {
					i++;
					ct = new MoContact();
					ct.id = p.getInt(0);
					ct.name = p.getString(1);

					readPhoneNum(ct);

					readEmail(ct);
					rs.add(ct);

					if (i % 100 == 0)
						MoLog.d(LOG_TAG, "Read " + i + " contacts");
				} while (p.moveToNext() && i < n);
			}

		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
		return rs;

	}
	
	/**
	 * Uses the same s and n rules as getContactsByList, but reads SIM entries only when the SIM
	 * reports READY. Each entry gets only a name and a mobile number; id is left unset.
	 */
	public LinkedList<MoContact> getSimContactsByList(int s, int n) {

		if (n < 0) {
			return getSimContactsByList();
		}

		LinkedList<MoContact> rs = new LinkedList<MoContact>();

		if (TelephonyManager.SIM_STATE_READY == ServiceProxy
				.getTelephonyService().getSimState()) {

			Uri locSimContentUri = Uri.parse("content://icc/adn");

			Cursor cursorSim = null;

			try {
				
				cursorSim = StaticReg.appCtx.getContentResolver().query(
						locSimContentUri, null, null, null, null);
				// Columns are looked up by name because this query passes a null projection.
				final int nameColumnIndex = cursorSim.getColumnIndex("name");
				final int numberColumnIndex = cursorSim
						.getColumnIndex("number");

				MoContact ct;

				int i = 0;

				if (n > 0 && cursorSim.moveToPosition(s)) {
					do {
						i++;
						ct = new MoContact();
						ct.name = cursorSim.getString(nameColumnIndex);
						ct.mobile = cursorSim.getString(numberColumnIndex);
						rs.add(ct);
					} while (cursorSim.moveToNext() && i < n);
				}

			} catch (Throwable e) {

			} finally {
				if (cursorSim != null) {
					cursorSim.close();
				}
			}

		} else {
			MoLog.i(LOG_TAG, "sim card not ready");
		}

		return rs;

	}

	public LinkedList<MoContact> getContactsByList() {
		LinkedList<MoContact> rs = new LinkedList<MoContact>();
		Cursor p = null;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.People.CONTENT_URI, basePROJECT, null, null, null);
			MoContact ct;
			int i = 0;
			while (p.moveToNext()) {
				i++;
				ct = new MoContact();
				ct.id = p.getInt(0);
				ct.name = p.getString(1);

				readPhoneNum(ct);

				readEmail(ct);
				rs.add(ct);

				if (i % 100 == 0)
					MoLog.d(LOG_TAG, "Read " + i + " contacts");
			}
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
		return rs;
	}

	public LinkedList<MoContact> getSimContactsByList() {
		LinkedList<MoContact> rs = new LinkedList<MoContact>();

		if (TelephonyManager.SIM_STATE_READY == ServiceProxy
				.getTelephonyService().getSimState()) {

			Uri locSimContentUri = Uri.parse("content://icc/adn");

			Cursor cursorSim = null;

			try {

				cursorSim = StaticReg.appCtx.getContentResolver().query(
						locSimContentUri, null, null, null, null);
				final int nameColumnIndex = cursorSim.getColumnIndex("name");
				final int numberColumnIndex = cursorSim
						.getColumnIndex("number");

				MoContact ct;

				while (cursorSim.moveToNext()) {
					ct = new MoContact();
					ct.name = cursorSim.getString(nameColumnIndex);
					ct.mobile = cursorSim.getString(numberColumnIndex);
					rs.add(ct);
				}

			} catch (Throwable e) {

			} finally {
				if (cursorSim != null) {
					cursorSim.close();
				}
			}

		} else {
			MoLog.i(LOG_TAG, "sim card not ready");
		}

		return rs;
	}

	/**
	 * When a person has several numbers of one type, the last row wins. Types other than home,
	 * mobile and work are ignored.
	 */
	private static final void readPhoneNum(MoContact ct) {
		String select = "person='" + ct.id + "'";
		Cursor p = null;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.Phones.CONTENT_URI, phonePROJECT, select, null,
					null);

			while (p.moveToNext()) {
				int tp = p.getInt(0);
				String value = p.getString(1);
				switch (tp) {
				case Contacts.Phones.TYPE_HOME:
					ct.home = value;
					break;
				case Contacts.Phones.TYPE_MOBILE:
					ct.mobile = value;
					break;
				case Contacts.Phones.TYPE_WORK:
					ct.office = value;
					break;
				}
			}
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}

	}

	private static final void readEmail(MoContact ct) {
		String select = "person='" + ct.id + "'";
		Cursor p = null;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.ContactMethods.CONTENT_URI, emailPROJECT, select,
					null, null);
			String value;
			// Only the first contact-method row is checked, so if it is not kind 1, email stays
			// unset even if a later row is an e-mail.
			if (p.moveToFirst()) {
				value = p.getString(0);
				switch (p.getInt(1)) {
				case 1: // e-mail kind
					ct.email = value;
					break;
				}
			}
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
	}

	/**
	 * Looks the person up by appending the id to the People Uri. Returns null if no row exists or
	 * the query fails.
	 */
	public MoContact getContact(int aind) {
		Uri ctUri = Contacts.People.CONTENT_URI;
		ctUri = Uri.withAppendedPath(ctUri, Integer.toString(aind));

		Cursor p = null;
		MoContact ct = null;

		try {
			p = StaticReg.appCtx.getContentResolver().query(ctUri,
					basePROJECT, null, null, null);
			if (p.moveToFirst()) {
				ct = new MoContact();
				ct.id = aind;
				ct.name = p.getString(1);
				readPhoneNum(ct);
				readEmail(ct);
			} else {
				MoLog.e(LOG_TAG, "Cannot find the contact");
			}
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
		return ct;
	}

	public Uri getUri(int ind) {
		// Returns the People content Uri whatever ind is.
		return Contacts.People.CONTENT_URI;
	}

	/**
	 * Gives -1 when the Uri has no row. Unlike the other readers, this method does not catch
	 * exceptions from the query.
	 */
	public int readContactId(ContentResolver contentResolver, Uri contactUri) {
		Cursor c = contentResolver.query(contactUri, null, null, null, null);
		int id = -1;
		if (c.moveToFirst()) {
			id = c.getInt(c.getColumnIndex(Contacts.People._ID));
		}
		c.close();
		return id;
	}

	/**
	 * Returns the number of People rows, or 0 if the query fails.
	 */
	public int getToll() {
		Cursor p = null;
		int rs = 0;
		try {
			p = StaticReg.appCtx.getContentResolver().query(
					Contacts.People.CONTENT_URI, null, null, null, null);
			rs = p.getCount();
		} catch (Throwable e) {

		} finally {
			if (p != null)
				p.close();
		}
		return rs;
	}
	
	/**
	 * Returns the display name at index 0 and the number at index 1; both stay null when the Uri
	 * has no row.
	 */
	public String[] QueryNamePhoneNumber(final Activity act, final Uri resultData) {
		String[] strArr = new String[2];
		Cursor _c = act.managedQuery(resultData, null, null, null, null);
		if (_c.moveToFirst()) 
		{
			strArr[0] = _c.getString(_c.getColumnIndex("display_name"));
			strArr[1] = _c.getString(_c.getColumnIndex("number"));
		}
		// Stops the activity from managing the cursor before closing it, so the activity does not
		// also try to handle it.
		act.stopManagingCursor(_c);
		_c.close();
		return strArr;
	}

}
