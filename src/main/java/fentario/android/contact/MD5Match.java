package fentario.android.contact;

import java.util.Arrays;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;

/**
 * MD5 digests of one contact's fields, kept to tell whether a contact is already on the phone
 * without holding the texts. An empty field has no digest.
 */
public class MD5Match {
	private final byte[] name;
	private final byte[] mobile;
	private final byte[] home;
	private final byte[] office;
	private final byte[] email;

	MD5Match(MoContact ct) {
		name = digest(ct.name);
		mobile = digest(ct.mobile);
		home = digest(ct.home);
		office = digest(ct.office);
		email = digest(ct.email);
	}

	private static final byte[] digest(String value) {
		return StringUtils.isEmpty(value) ? null : Util.toMD5(StringUtils.toBytes(value));
	}

	/**
	 * True when every field has the same digest, with empty fields matching only empty ones.
	 */
	public final boolean match(MD5Match other) {
		return Arrays.equals(name, other.name)
				&& Arrays.equals(mobile, other.mobile)
				&& Arrays.equals(home, other.home)
				&& Arrays.equals(office, other.office)
				&& Arrays.equals(email, other.email);
	}
}
