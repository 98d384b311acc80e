package fentario.android.script;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;

/**
 * The script of two pages (site/Travel.asm) opens the web site in the app's browser and closes it
 * after a while, goes back a page, closes the page and closes every page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptHistoryTest {

	@Test
	public void browserThenBackCloseAndCloseAll() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Travel");
			Phone.Settle(1000);
			Phone.Tap("Browse the web site for 10 seconds");
			String s = Phone.Screen();
			assertTrue(s, s.contains("Please note that you are now leaving this application"));
			Phone.Tap("OK");
			s = Phone.Screen();
			assertTrue(s, s.startsWith("== WebKitDialog"));
			Phone.Settle(11000);
			s = Phone.Screen();
			assertTrue(s, s.startsWith("== MainActivity: Travel\n") && s.contains("{The browser was open and closed.}"));
			Phone.Tap("On to page 2");
			Phone.Settle(1500);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Travel, page 2\n"));
			Phone.Tap("Go back");
			Phone.Settle(1500);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Travel\n"));
			Phone.Tap("On to page 2");
			Phone.Settle(1500);
			Phone.Tap("Close this page");
			Phone.Settle(1500);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Travel\n"));
			Phone.Tap("On to page 2");
			Phone.Settle(1500);
			Phone.Tap("Close all pages");
			Phone.Settle(1500);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Home\n"));
		} finally {
			server.stop();
		}
	}
}
