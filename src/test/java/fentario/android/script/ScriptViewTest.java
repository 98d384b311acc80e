package fentario.android.script;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/**
 * A page's script (site/Scripts.asm) retitles the page from its strings and ints, asks in a
 * message box, sends the server a raw request and shows the answer, opens a page from a tap and
 * puts a button in the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptViewTest {

	@Test
	public void scriptAsksTheServerAndOpensPages() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Scripts");
			Phone.Settle(2000);
			String s = Phone.Screen();
			// no cache (8), then the error note flag the script set (2048)
			assertTrue(s, s.startsWith("== MainActivity: Scripts, flags 8 then 2056\n"));
			Phone.Tap("Ask the server");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.startsWith("== MessageBoxActivity") && s.contains("Ask the server to count the words of: one two three?\n  [Yes]\n  [No]"));
			Phone.Tap("Yes");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.startsWith("== MainActivity: Scripts") && s.contains("{Alice, the server counted 3 words.}"));
			assertTrue(server.log().contains("alice@chat.example raw request script:count"));
			Phone.Tap("Open the notes");
			Phone.Settle(2000);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Notes and messages"));
			Phone.Back();
			Phone.Settle(1000);
			Phone.Menu("Notes from the menu");
			Phone.Settle(2000);
			assertTrue(Phone.Screen().startsWith("== MainActivity: Notes and messages"));
		} finally {
			server.stop();
		}
	}
}
