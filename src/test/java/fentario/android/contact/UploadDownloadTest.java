package fentario.android.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * The address book goes up from one phone (the server's page says how many it stored) and down
 * onto another phone of the same user, which already has one of them: that one is not added
 * twice, and the page after it (PhoneBook, contact.getAll) lists the phone's contacts. A contact
 * with no phone or email stays on the first phone.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadDownloadTest {

	@Test
	public void uploadThenDownloadElsewhere() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Command("contact Carol Jones 5550111");
			Phone.Command("contact Dave Lee 5550122");
			// a contact with a name only, no phone or email: it is not uploaded, the others still are
			final ContentValues erin = new ContentValues();
			erin.put("raw_contact_id", ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues())));
			erin.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
			erin.put("data1", "Erin Shaw");
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, erin);
			Server.Login("alice", "alice123");
			Phone.Tap("Address book");
			Server.Until("{Upload my contacts}", 15000);
			Phone.Tap("Upload my contacts");
			String s = Server.Until("== MainActivity: Contacts kept", 15000);
			assertTrue(s, s.contains("== MainActivity: Contacts kept") && s.contains("{The server stored 2 contacts from your phone.}")
					&& s.contains("{Carol Jones, 5550111}") && s.contains("{Dave Lee, 5550122}"));
			try (OtherPhone other = new OtherPhone(null)) {
				other.Do("contact Carol Jones 5550111");
				other.Login("alice", "alice123");
				other.Do("tap Address book");
				other.Until("{Download my contacts}", 15000);
				other.Do("tap Download my contacts");
				s = other.Until("== MainActivity: Phone book", 15000);
				assertTrue(s, s.contains("== MainActivity: Phone book") && s.contains("Dave Lee") && s.contains("5550122"));
				assertEquals(s, 1, s.split("Carol Jones", -1).length - 1);
			}
		} finally {
			server.stop();
		}
	}
}
