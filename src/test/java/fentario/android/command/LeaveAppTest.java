package fentario.android.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** native: and tel: links on a page: each asks first, then the phone's browser or dialler is started. */
@RunWith(RobolectricTestRunner.class)
public class LeaveAppTest {

	@Test
	public void browserAndCall() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Browser and phone");
			Phone.Settle(2000);
			Phone.Tap("Open the web site");
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("you are now leaving this application") && !s.contains("-- started"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- started: act=android.intent.action.VIEW dat=http://www.chat.example/ cmp=com.android.browser/.BrowserActivity"));
			Phone.Tap("Call the help desk");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Confirm?\n  Call the help desk now?\n"));
			assertFalse(s, s.contains("-- started"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- started: act=android.intent.action.CALL dat=tel:5550199"));
		} finally {
			server.stop();
		}
	}
}
