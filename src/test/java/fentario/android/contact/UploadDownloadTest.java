package fentario.android.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * The address book goes up from one phone (the server's page says how many it stored) and down
 * onto another phone of the same user, which already has one of them: that one is not added
 * twice, and the page after it (PhoneBook, contact.getAll) lists the phone's contacts.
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
			Server.Login("alice", "alice123");
			Phone.Tap("Address book");
			Until(null, "{Upload my contacts}");
			Phone.Tap("Upload my contacts");
			String s = Until(null, "== MainActivity: Contacts kept");
			assertTrue(s, s.contains("== MainActivity: Contacts kept") && s.contains("{The server stored 2 contacts from your phone.}")
					&& s.contains("{Carol Jones, 5550111}") && s.contains("{Dave Lee, 5550122}"));
			try (OtherPhone other = new OtherPhone(null)) {
				other.Do("contact Carol Jones 5550111");
				other.Login("alice", "alice123");
				other.Do("tap Address book");
				Until(other, "{Download my contacts}");
				other.Do("tap Download my contacts");
				s = Until(other, "== MainActivity: Phone book");
				assertTrue(s, s.contains("== MainActivity: Phone book") && s.contains("Dave Lee") && s.contains("5550122"));
				assertEquals(s, 1, s.split("Carol Jones", -1).length - 1);
			}
		} finally {
			server.stop();
		}
	}

	/** The screen of this phone (p null) or the other once it shows text, or after about 15 s. */
	private static String Until(final OtherPhone p, final String text) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		String s = p == null ? Phone.Screen() : p.Do("screen");
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			if (p == null) {
				Phone.Settle(500);
				s = Phone.Screen();
			} else {
				s = p.Do("wait 500");
			}
		}
		return s;
	}
}
