package fentario.android.sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A page sends an SMS: its text edited first, then the page after it opens once the phone sent it. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

	@Test
	public void smsThenFollowUpPage() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Send an SMS");
			Phone.Settle(2000);
			Phone.Tap("Invite by SMS");
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.startsWith("== InputActivity") && s.contains("[field*] Join me on chat.example!"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- sms to 5550100: Join me on chat.example! (sending)") && s.contains("== MainActivity: SMS\n"));
			assertFalse(server.log().contains("alice@chat.example sent an SMS to 5550100"));
			Phone.SmsSent();
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: SMS sent") && s.contains("{Your SMS to 5550100 was sent.}") && !s.contains("-- sms"));
			assertTrue(server.log().contains("alice@chat.example sent an SMS to 5550100"));
		} finally {
			server.stop();
		}
	}
}
