package fentario.android.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import java.util.LinkedList;

import fentario.android.asyntask.BaseTask;
import fentario.android.script.MoArray;

/**
 * Access to the phone's address book. ContactProxy picks the implementation for the platform.
 */
public interface IContactAccess {
	public void addContact(LinkedList<MoContact> toAdd, int prgId, int base, int len);

	public void addContact(MoContact ct);

	public MoContact getContact(int id);

	public MoArray getContactsByArray();

	public String getContactsByFile(int prgId, BaseTask tk);

	public LinkedList<MoContact> getContactsByList();

	public LinkedList<MoContact> getContactsByList(int offset, int len);

	public LinkedList<MoContact> getSimContactsByList();

	public LinkedList<MoContact> getSimContactsByList(int offset, int len);

	public Uri getUri(int flag);

	public int readContactId(ContentResolver contentResolver, Uri contactUri);

	public int getToll();

	public String[] QueryNamePhoneNumber(Activity act, Uri resultData);
}
