package fentario.android.contact;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/**
 * The address book's picker answers a page's script (contact.selectOne) with the contact, and
 * an SMS with no number with the picked contact's number, to which it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class PickContactTest {

	@Test
	public void pickForScriptAndSms() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Command("contact Carol Jones 5550111");
			Phone.Command("contact Dave Lee 5550122");
			Server.Login("alice", "alice123");
			Phone.Tap("Address book");
			Until("{My phone's contacts}", 10000);
			Phone.Tap("My phone's contacts");
			Until("{Pick a contact}", 10000);
			Phone.Tap("Pick a contact");
			String s = Until("-- waiting for a contact", 10000);
			assertTrue(s, s.contains("-- waiting for a contact (pick <name>): android.intent.action.PICK"));
			Phone.Pick("Carol Jones");
			s = Until("{Picked: ", 10000);
			assertTrue(s, s.contains("{Picked: {\"id\":1,\"name\":\"Carol Jones\",\"mobile\":\"5550111\""));
			Phone.Back();
			Until("{Invite a contact by SMS}", 10000);
			Phone.Tap("Invite a contact by SMS");
			Until("-- waiting for a contact", 10000);
			Phone.Pick("Dave Lee");
			s = Until("== InputActivity", 10000);
			assertTrue(s, s.startsWith("== InputActivity") && s.contains("[field*] Join me on chat.example!"));
			Phone.Tap("OK");
			s = Until("-- sms to", 10000);
			assertTrue(s, s.contains("-- sms to 5550122: Join me on chat.example! (sending)"));
			Phone.SmsSent();
			s = Until("{Your SMS to", 10000);
			assertTrue(s, s.contains("{Your SMS to 5550122 was sent.}"));
		} finally {
			server.stop();
		}
	}

	/** The screen once it shows text, or after about ms. */
	private static String Until(final String text, final int ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		String s = Phone.Screen();
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			Phone.Settle(500);
			s = Phone.Screen();
		}
		return s;
	}
}
