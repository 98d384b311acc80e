package fentario.android.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.util.LinkedList;

import fentario.android.StaticReg;
import fentario.android.asyntask.BaseTask;
import fentario.android.script.MoArray;
import fentario.android.sys.SystemProxy;

/**
 * Static entry to the address book. Start() must run before any other call.
 */
public final class ContactProxy {
	private static IContactAccess ins = null;

	private ContactProxy() {
	}

	/**
	 * ContactsContract exists from SDK 5 on; older platforms use the legacy Contacts provider.
	 */
	public static final void Start() {
		if (SystemProxy.useNewContact())
			ins = new ContactAccessHigh();
		else
			ins = new ContactAccessLow();
	}

	public static final String getContactsByFile(int prgId, BaseTask tk) {
		return ins.getContactsByFile(prgId, tk);
	}

	public static final void addContact(LinkedList<MoContact> toAdd, int prgId, int base, int len) {
		ins.addContact(toAdd, prgId, base, len);
	}

	public static final void addContact(MoContact ct) {
		ins.addContact(ct);
	}

	public static final MoContact getContact(int id) {
		return ins.getContact(id);
	}

	public static final MoArray getContactsByArray() {
		return ins.getContactsByArray();
	}

	public static final LinkedList<MoContact> getContactsByList(int offset, int len) {
		return ins.getContactsByList(offset, len);
	}

	public static final LinkedList<MoContact> getSimContactsByList(int offset, int len) {
		return ins.getSimContactsByList(offset, len);
	}

	public static final String[] QueryNamePhoneNumber(Activity act, Uri resultData) {
		return ins.QueryNamePhoneNumber(act, resultData);
	}

	public static final int readContactId(ContentResolver contentResolver, Uri contactUri) {
		return ins.readContactId(contentResolver, contactUri);
	}

	public static final Uri getPhoneNumberURI() {
		return ins.getUri(1);
	}

	public static final Uri getEmailURI() {
		return ins.getUri(2);
	}

	public static final Uri getContactURI() {
		return ins.getUri(3);
	}

	/**
	 * Deletes the export files that getContactsByFile leaves in the private files directory.
	 */
	public static final void delTempFile() {
		File[] files = StaticReg.appCtx.getFilesDir().listFiles(new ContactFileFilter());
		if (files == null)
			return;
		for (File f : files) {
			f.delete();
		}
	}
}
