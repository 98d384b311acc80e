/*
 * Reads and writes the device address book through the Android contacts provider and the SIM's ADN
 * table, turning rows into MoContact objects. Each device-contact scan walks the Contacts table
 * for id and display name, then readPhone and readEmail fill in numbers and an email through
 * separate queries keyed on that id. Results go out as lists, as a MoArray, or as a private file
 * of serialized contacts with a two-byte count header. addContact skips contacts whose MD5 digest
 * matches one already on the device, then inserts the rest as one provider batch each. Long loops
 * report progress through MoProgress using a caller-supplied progress id, base and range.
 */
package fentario.android.contact;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.local.dialog.MoProgress;
import fentario.android.log.MoLog;
import fentario.android.script.MoArray;
import fentario.android.sys.MessageId;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.TSLProxy;

public class ContactAccessHigh implements IContactAccess {
	
	private static final String LOG_TAG = "[Contact Access High]";

	/**
	 * Index 0 is _ID and index 1 is DISPLAY_NAME; every scan reads them with getInt(0) and
	 * getString(1), so reordering this array breaks those reads.
	 */
	public static final String[] contactPROJECT = {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
	};
	
	/**
	 * readPhone reads the number at index 0 and the type at index 1.
	 */
	public static final String[] phonePROJECT = {
		Phone.NUMBER,
		Phone.TYPE,
	};

	public static final String[] emailPROJECT = {
		Email.DATA,
	};

	/**
	 * Collects the digest of every useful device contact so addContact can skip duplicates, moving
	 * progress from base to base + len across the cursor. Any failure ends the scan and returns
	 * the digests gathered so far.
	 */
	private final LinkedList<MD5Match> getPhoneContactMD5(int prgId, int base, int len)
	{
		LinkedList<MD5Match> rs = new LinkedList<MD5Match>();
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                contactPROJECT, null,	null,	null);
            
            int i = 0;
            // One MoContact is reused for every row and cleared first, because readPhone only sets
            // the slots it finds and stale numbers from the previous contact would otherwise
            // remain.
            MoContact ct = new MoContact();
            int t = p.getCount();
            while(p.moveToNext())
            {
            	i++;
            	ct.clear();
            	ct.id = p.getInt(0);
            	ct.name = p.getString(1);
            	readPhone(ct);
            	readEmail(ct);
            	if (ct.isUseful())
            		rs.add(ct.getMD5());

            	ct.clear();
            	// Reported every tenth row, multiplying before dividing so integer division keeps
            	// precision: with t = 200, len = 50, base = 0, row 100 reports 100 * 50 / 200 =
            	// 25.
            	if (i % 10 == 0)
            		MoProgress.updateProgress(prgId, i * len / t + base);
            }
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }
        return rs;
	}
	@Override
	public void addContact(LinkedList<MoContact> toAdd, int prgId, int base, int len) {
		// The range is split into a scan half and an insert half: len 100 gives partLen 50, so
		// scanning reports base..base+50 and inserting base+50..base+100. An odd len drops its
		// last unit.
		final int partLen = len >> 1;
		LinkedList<MD5Match> exist = getPhoneContactMD5(prgId, base, partLen);
		final int total = toAdd.size();

		final int secBase = base + partLen;
		// When total is 0 the loop never runs, so the division result is never used.
		final float mul = ((float)partLen) / total;
		
        for (int i = 0; i < total; i++)
        {
        	boolean add = true;
        	MoContact ct = toAdd.get(i);
        	// Each candidate is compared against every existing digest. exist is not updated as
        	// contacts are inserted, so two equal entries within toAdd are both inserted.
        	for (MD5Match e : exist)
        	{
        		if (ct.getMD5().match(e) == true)
        		{
        			add = false;
        			break;
        		}
        	}
        	
        	if (add)
        		addContact(ct);

        	// Every fifth contact: with partLen 50 and total 20, mul is 2.5 and i = 10 reports 25
        	// + secBase.
        	if (i % 5 == 0)
        		MoProgress.updateProgress(prgId, (int)(i * mul) + secBase);
        }
	}

	@Override
	public void addContact(MoContact ct) {
        // The first operation creates a raw contact with no account; every later operation
        // back-references its id through index 0, so it must stay first in the list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation oper = 
        	ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue("account_type", null)
            .withValue("account_name", null)
            .build();
        ops.add(oper);
        
        oper = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ct.name)
            .build();
        ops.add(oper);
        
        // Only non-null fields add data rows: mobile, office and home become TYPE_MOBILE,
        // TYPE_WORK and TYPE_HOME numbers, and email is stored as TYPE_HOME.
        if (ct.mobile != null) {
            oper = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ct.mobile)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build();
            ops.add(oper);
        }
        
        if (ct.office != null) {
            oper = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ct.office)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
            .build();
            ops.add(oper);
        }
        
        if (ct.home != null) {
            oper = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ct.home)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
            .build();
            ops.add(oper);
        }
        
        if (ct.email != null) {
            oper = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, ct.email)
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
            .build();
            ops.add(oper);
        }

        // The whole batch is applied at once. On failure a translated note is shown and the error
        // logged; the caller is not told.
        try {
			MainActivity.i().getContentResolver()
			        .applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
            CMDWrapper.showNote(TSLProxy.trans("Exceptoin encoutered while inserting contacts"));
            MoLog.e(LOG_TAG, "Exceptoin encoutered while inserting contact: " + e);
		}
	}


	/**
	 * Returns null when no row matches or the query throws.
	 */
	@Override
	public MoContact getContact(int id) {
		// id is an int, so concatenating it gives a selection such as "_id=42".
		String select = ContactsContract.Contacts._ID + "=" + id;
        Cursor p = null;
        MoContact ct = null;
        try {
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                contactPROJECT, select,	null,	null);

            if(p.moveToNext())
            {
            	ct = new MoContact();
            	ct.id = id;
            	ct.name = p.getString(1);
            	readPhone(ct);
            	readEmail(ct);
            }	            
            else
            	MoLog.e(LOG_TAG, "Cannot find the contact");
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }
        return ct;
	}

	/**
	 * Sorts each phone row of the contact into a slot: home goes to home, work and work-mobile to
	 * office, every other type to mobile. When several rows share a slot the last one read wins.
	 */
	private static final void readPhone(MoContact ct)
	{
		String select = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + ct.id;
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver()
            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        			phonePROJECT, select, null, null);
            
            while(p.moveToNext())
            {
            	String value = p.getString(0);
            	switch (p.getInt(1))
            	{
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					ct.home = value;
					break;
            	
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					ct.office = value;
					break;

				default:
					ct.mobile = value;
					break;
            	}
            }
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }		
	}

	/**
	 * Only the first email row is kept.
	 */
	private static final void readEmail(MoContact ct)
	{
		String select = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + ct.id;
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver()
            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
        			emailPROJECT, select, null, null);
            
            if(p.moveToFirst())
            	ct.email = p.getString(0);
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }		
	}
	
	@Override
	public MoArray getContactsByArray() {
		MoArray array = new MoArray();
		LinkedList<MoContact> rs = getContactsByList();

		for (MoContact contact : rs)
		{
			array.setKeyValue(null, contact.toArray());
		}
		// The intermediate list is cleared once its contacts are copied into the array.
		rs.clear();
		return array;
	}
	
	/**
	 * Writes useful contacts as bytes into an app-private file named from MessageId.getNextSId,
	 * returning its absolute path, or null if writing fails. Cancelling tk stops the loop early
	 * and the header then holds the count actually written.
	 */
	@Override
	public String getContactsByFile(int prgId, BaseTask tk) {
		String file = "MZT_CT_" + MessageId.getNextSId();
		String rValue = null;
		FileOutputStream os = null;
		Cursor p = null;
		try {
			os = StaticReg.appCtx.openFileOutput(file, Context.MODE_PRIVATE);
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    contactPROJECT,	null, null,	null);

            int i = 0;
            MoContact ct = new MoContact();
            int t = p.getCount();
            int n = 0;
            byte[] buf;
            // contact count as two big-endian bytes, rewritten after the loop with the contacts written
            os.write((byte)((t >> 8) & 0xFF));
            os.write((byte)(t & 0xFF));
            // A null tk means the export cannot be cancelled.
            while(p.moveToNext() && (tk == null || tk.isCanceled() == false))
            {
            	i++;
            	ct.clear();
            	ct.id = p.getInt(0);
            	ct.name = p.getString(1);
            	readPhone(ct);
            	readEmail(ct);
            	if (ct.isUseful())
            	{
            		buf = ct.toByes();
            		ct.clear();
            		os.write(buf);
            		n++;
            	}
            	
            	// Progress here always spans 0..100 and ignores any base: row 50 of 200 reports
            	// 25.
            	if (i % 10 == 0)
            		MoProgress.updateProgress(prgId, i * 100 / t);
            }
            // A positional channel write overwrites the two placeholder bytes without moving the
            // stream position; n = 300 is written as 0x01, 0x2C.
            os.getChannel().write(ByteBuffer.wrap(new byte[] {(byte)((n >> 8) & 0xFF), (byte)(n & 0xFF)}), 0);
            // The path is built from getFilesDir, the directory openFileOutput writes into.
            rValue = StaticReg.appCtx.getFilesDir().getAbsolutePath() + "/" + file;
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Error in writig contact bytes", e);
		} finally
		{
			if (p != null)
				p.close();
			
			if (os != null)
			{
				try {
					os.flush();
					os.close();
				} catch (Throwable e) {
				}
			}
		}
		return rValue;
	}

	/**
	 * Unlike the reused object in the scans above, each row gets a new MoContact because the list
	 * keeps them. Only contacts passing isUseful are returned.
	 */
	@Override
	public LinkedList<MoContact> getContactsByList() {
		LinkedList<MoContact> list = new LinkedList<MoContact>();
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                contactPROJECT, null,	null,	null);
         
            while(p.moveToNext())
            {
            	MoContact ct = new MoContact();
            	ct.id = p.getInt(0);
            	ct.name = p.getString(1);
            	readPhone(ct);
            	readEmail(ct);
            	if (ct.isUseful())
            		list.add(ct);
            }
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }
        return list;
	}

	/**
	 * Reads the SIM's ADN table by its "name" and "number" columns only when the SIM reports
	 * ready; otherwise it logs and returns an empty list. Entries get a name and mobile but no id
	 * and are not filtered.
	 */
	@Override
	public LinkedList<MoContact> getSimContactsByList()
	{
		LinkedList<MoContact> rs = new LinkedList<MoContact>();
	    if (TelephonyManager.SIM_STATE_READY == ServiceProxy.getTelephonyService().getSimState()) {

	        Cursor cursorSim = null;
	        Uri simUri = Uri.parse("content://icc/adn");
	        try {
	            cursorSim = StaticReg.appCtx.getContentResolver().query(simUri, null, null, null, null);
	            int iName = cursorSim.getColumnIndex("name");  
	            int iNumber = cursorSim.getColumnIndex("number");
	            
	            while (cursorSim.moveToNext()) {
	            	MoContact ct = new MoContact();
	            	ct.name = cursorSim.getString(iName);
	            	ct.mobile = cursorSim.getString(iNumber);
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
	 * Flags 1, 2 and 3 all map to the Contacts URI; any other flag gives null.
	 */
	@Override
	public Uri getUri(int flag) {
		Uri uri;
		switch (flag) {
		case 1:
		case 2:
		case 3:
			uri = ContactsContract.Contacts.CONTENT_URI;
			break;
		default:
			uri = null;
			break;
		}
		return uri;
	}

	/**
	 * Returns the _ID of the first row at contactUri, or -1 when the cursor is empty.
	 */
	@Override
	public int readContactId(ContentResolver contentResolver, Uri contactUri) {
		Cursor c = contentResolver.query(contactUri, null, null, null, null);
		int id = -1;
        if (c.moveToFirst()) {
        	id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
        }
        c.close();
        return id;
	}

	/**
	 * A negative len returns the full filtered list; len 0, or an offset past the last row,
	 * returns an empty list.
	 */
	@Override
	public LinkedList<MoContact> getContactsByList(int offset, int len)
	{
		if (len < 0)
		{
			return getContactsByList();
		}
		
		LinkedList<MoContact> list = new LinkedList<MoContact>();
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                contactPROJECT, null,	null,	null);
            
            int i = 0;
            if (len > 0 && p.moveToPosition(offset))
            {
                while(true)
                {
                	MoContact ct = new MoContact();
                	ct.id = p.getInt(0);
                	ct.name = p.getString(1);
                	readPhone(ct);
                	readEmail(ct);
                	i++;
                	list.add(ct);
                	// With offset 10 and len 5, rows 10..14 are returned. Unlike the unpaged
                	// list, rows are not filtered by isUseful.
                	if (!p.moveToNext() || i >= len)
                		break;
                }
            }
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }
        return list;
	}
	
	@Override
	public LinkedList<MoContact> getSimContactsByList(int offset, int len) {
		
		// Follows the same paging rules as the device version: a negative len returns every SIM
		// entry, and len 0 or an offset past the end returns nothing.
		if (len < 0)
		{
			return getSimContactsByList();
		}
		
		LinkedList<MoContact> rs = new LinkedList<MoContact>();
	    if (TelephonyManager.SIM_STATE_READY == ServiceProxy.getTelephonyService().getSimState()) {

	        Cursor cursorSim = null;
	        Uri simUri = Uri.parse("content://icc/adn");
	        try {
	            cursorSim = StaticReg.appCtx.getContentResolver().query(simUri, null, null, null, null);
	            int iName = cursorSim.getColumnIndex("name");  
	            int iNumber = cursorSim.getColumnIndex("number");
	            
	            if (len > 0 && cursorSim.moveToPosition(offset))
	            {
	            	int i = 0;
		            while (true) {
		            	i++;
		            	MoContact ct = new MoContact();
		            	ct.name = cursorSim.getString(iName);
		            	ct.mobile = cursorSim.getString(iNumber);
		            	rs.add(ct);
		            	if (!cursorSim.moveToNext() || i >= len)
		            		break;
		            }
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
	 * Counts every row in Contacts without the isUseful filter, so it can exceed the size of the
	 * lists; 0 when the query fails.
	 */
	@Override
	public int getToll() {
		int rs = 0;
        Cursor p = null;
        try {
        	p = StaticReg.appCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null,	null,	null);
  
            rs = p.getCount();
        } 
        catch(Throwable e)
        {
        }
        finally
        {
        	if (p != null)
        		p.close();
        }
        return rs;
	}
	
    /**
     * Resolves a picked contact URI into an array of name and phone number; either element stays
     * null when missing.
     */
    @Override
    public String[] QueryNamePhoneNumber(Activity act, Uri resultData) {
        String[] strArr = new String[2];
        Cursor _c = act.managedQuery(resultData, null, null,
                null, null);
        if (_c.moveToFirst()) {
            int _idx = _c.getColumnIndex(ContactsContract.Contacts._ID);
            String id = _c.getString(_idx);

            _idx = _c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (_idx > -1) {
                strArr[0] = _c.getString(_idx);
            }

            _idx = _c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            String hasPhone = _c.getString(_idx);
            // The cursor came from managedQuery, so it is released from the activity's management
            // before being closed.
            act.stopManagingCursor(_c);
            _c.close();

            // HAS_PHONE_NUMBER is read as a string and compared with "1"; only the first phone row
            // of the contact is used.
            if (hasPhone.equalsIgnoreCase("1")) {
                _c = act.getContentResolver().query(Phone.CONTENT_URI,
                        null, Phone.CONTACT_ID + " = " + id, null, null);
                if (_c.moveToFirst()) {
                    _idx = _c.getColumnIndex(Phone.NUMBER);
                    if (_idx > -1) {
                        strArr[1] = _c.getString(_idx);
                    }
                }
                _c.close();
            }
        }
        return strArr;
    }	
}
