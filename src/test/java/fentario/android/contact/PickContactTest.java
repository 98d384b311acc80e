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
			Server.Until("{My phone's contacts}", 10000);
			Phone.Tap("My phone's contacts");
			Server.Until("{Pick a contact}", 10000);
			Phone.Tap("Pick a contact");
			String s = Server.Until("-- waiting for a contact", 10000);
			assertTrue(s, s.contains("-- waiting for a contact (pick <name>): android.intent.action.PICK"));
			Phone.Pick("Carol Jones");
			s = Server.Until("{Picked: ", 10000);
			assertTrue(s, s.contains("{Picked: {\"id\":1,\"name\":\"Carol Jones\",\"mobile\":\"5550111\""));
			Phone.Back();
			Server.Until("{Invite a contact by SMS}", 10000);
			Phone.Tap("Invite a contact by SMS");
			Server.Until("-- waiting for a contact", 10000);
			Phone.Pick("Dave Lee");
			s = Server.Until("== InputActivity", 10000);
			assertTrue(s, s.startsWith("== InputActivity") && s.contains("[field*] Join me on chat.example!"));
			Phone.Tap("OK");
			s = Server.Until("-- sms to", 10000);
			assertTrue(s, s.contains("-- sms to 5550122: Join me on chat.example! (sending)"));
			Phone.SmsSent();
			s = Server.Until("{Your SMS to", 10000);
			assertTrue(s, s.contains("{Your SMS to 5550122 was sent.}"));
		} finally {
			server.stop();
		}
	}
}
