package fentario.android.contact;

import java.io.IOException;

import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;
import fentario.android.script.MoArrayItem;

/**
 * One address-book entry. The byte record is the one DownloadContactTask parses: the id as a
 * var-char, a field count byte, then per field a tag byte and a short string. Empty fields are
 * not written.
 */
public class MoContact {
	private static final int TAG_EMAIL = 2;
	private static final int TAG_NAME = 3;
	private static final int TAG_MOBILE = 4;
	private static final int TAG_HOME = 5;
	private static final int TAG_OFFICE = 6;

	/**
	 * Keys of the script array form, shared by toArray and fromArray.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_HOME = "home";
	private static final String KEY_OFFICE = "office";
	private static final String KEY_EMAIL = "email";

	public int id = 0;
	public String name = null;
	public String mobile = null;
	public String home = null;
	public String office = null;
	public String email = null;

	public final void clear() {
		id = 0;
		name = null;
		mobile = null;
		home = null;
		office = null;
		email = null;
	}

	/**
	 * A contact is worth keeping when it has a number or an email; a bare name is not.
	 */
	public final boolean isUseful() {
		return !StringUtils.isEmpty(mobile) || !StringUtils.isEmpty(home)
				|| !StringUtils.isEmpty(office) || !StringUtils.isEmpty(email);
	}

	/**
	 * The digests are taken now, so the result stays valid after this contact is cleared or
	 * refilled.
	 */
	public final MD5Match getMD5() {
		return new MD5Match(this);
	}

	public final MoArray toArray() {
		MoArray rs = new MoArray();
		rs.setKeyValue(KEY_ID, id);
		rs.setKeyValue(KEY_NAME, name);
		rs.setKeyValue(KEY_MOBILE, mobile);
		rs.setKeyValue(KEY_HOME, home);
		rs.setKeyValue(KEY_OFFICE, office);
		rs.setKeyValue(KEY_EMAIL, email);
		return rs;
	}

	/**
	 * Returns null if the array cannot be written as text.
	 */
	public final String toStr() {
		String rs = null;
		MoArray ar = toArray();
		try {
			rs = ar.toStr();
		} catch (ArrayDTMismatch e) {
		}
		ar.clear();
		return rs;
	}

	/**
	 * The record of this contact in the upload file, after the file's 2-byte count.
	 */
	public final byte[] toByes() {
		BytesWriter bw = new BytesWriter();
		try {
			writeContactId(bw);
			writeField(bw);
		} catch (IOException e) {
		}
		byte[] rs = bw.toByteArray();
		try {
			bw.close();
		} catch (IOException e) {
		}
		return rs;
	}

	public final void writeContactId(BytesWriter bw) throws IOException {
		bw.writeVarChar(Integer.toString(id));
	}

	/**
	 * Writes the field count, then each non-empty field as tag and short string.
	 */
	public final void writeField(BytesWriter bw) throws IOException {
		int cnt = 0;
		if (!StringUtils.isEmpty(name))
			cnt++;
		if (!StringUtils.isEmpty(mobile))
			cnt++;
		if (!StringUtils.isEmpty(home))
			cnt++;
		if (!StringUtils.isEmpty(office))
			cnt++;
		if (!StringUtils.isEmpty(email))
			cnt++;

		bw.writeByte(cnt);
		writeTag(bw, TAG_NAME, name);
		writeTag(bw, TAG_MOBILE, mobile);
		writeTag(bw, TAG_HOME, home);
		writeTag(bw, TAG_OFFICE, office);
		writeTag(bw, TAG_EMAIL, email);
	}

	private static final void writeTag(BytesWriter bw, int tag, String value)
			throws IOException {
		if (!StringUtils.isEmpty(value)) {
			bw.writeByte(tag);
			bw.writeShortString(value);
		}
	}

	/**
	 * Inverse of toStr. Text that does not parse gives a contact with only the fields read
	 * before the error.
	 */
	public static final MoContact fromString(String src) {
		MoArray ar = new MoArray();
		try {
			ar.parse(src);
		} catch (ParseException e) {
		}
		MoContact ct = fromArray(ar);
		ar.clear();
		return ct;
	}

	/**
	 * Inverse of toArray. Missing keys, values of another type and empty strings leave the field
	 * null, so no empty row is inserted for them.
	 */
	public static final MoContact fromArray(MoArray ar) {
		MoContact ct = new MoContact();
		MoArrayItem i = ar.getItem(KEY_ID);
		if (i != null) {
			try {
				ct.id = i.getInt();
			} catch (ArrayDTMismatch e) {
			}
		}
		ct.name = readString(ar, KEY_NAME);
		ct.mobile = readString(ar, KEY_MOBILE);
		ct.home = readString(ar, KEY_HOME);
		ct.office = readString(ar, KEY_OFFICE);
		ct.email = readString(ar, KEY_EMAIL);
		return ct;
	}

	private static final String readString(MoArray ar, String key) {
		MoArrayItem i = ar.getItem(key);
		String rs = null;
		if (i != null) {
			try {
				rs = i.getString();
			} catch (ArrayDTMismatch e) {
			}
		}
		return StringUtils.isEmpty(rs) ? null : rs;
	}
}
