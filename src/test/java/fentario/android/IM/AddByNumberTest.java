package fentario.android.IM;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Bob adds Carol by her mobile number; a number no user has gets an SMS invitation instead. */
@RunWith(RobolectricTestRunner.class)
public class AddByNumberTest {

	@Test
	public void addByNumberOrInvite() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("bob", "bob123");
			Phone.Tap("Chats");
			Phone.Menu("Add Friends");
			Phone.Tap("Add by Mobile Number");
			Phone.Type("+15550103");
			Phone.Tap("OK");
			assertTrue(Toasted("Request has been sent to +15550103"));
			assertTrue(server.log().contains("bob@chat.example adds number 15550103: request sent to carol@chat.example"));
			Phone.Tap("Add by Mobile Number");
			Phone.Type("5550199");
			Phone.Tap("OK");
			String s = Server.Until("No friend found, invite by SMS?", 10000);
			assertTrue(s, s.contains("No friend found, invite by SMS?"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- sms to 5550199: "));
			Phone.SmsSent();
			assertTrue(Toasted("Invitation has been sent"));
			for (int i = 0; i < 20 && !server.log().contains("bob@chat.example invited 5550199 by SMS"); i++) {
				Phone.Settle(500);
			}
			assertTrue(server.log().contains("bob@chat.example invited 5550199 by SMS"));
		} finally {
			server.stop();
		}
	}

	/** Whether the phone showed a toast of that text, waiting up to 10 s for it (the screen's text names only the newest of the toasts shown since it was last read). */
	private static boolean Toasted(final String text) throws Exception {
		for (int i = 0; i < 20 && !ShadowToast.showedToast(text); i++) {
			Phone.Settle(500);
		}
		return ShadowToast.showedToast(text);
	}
}
