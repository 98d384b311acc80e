package fentario.android.smartview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A page asks for a quick input: the text typed reaches the server page it names. */
@RunWith(RobolectricTestRunner.class)
public class QuickInputTest {

	@Test
	public void noteReachesThePage() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Notes and messages");
			Phone.Settle(2000);
			Phone.Tap("Write a note");
			Phone.Settle(1000);
			assertTrue(Phone.Screen().startsWith("== InputActivity"));
			Phone.Type("Buy milk & eggs");
			Phone.Tap("OK");
			Phone.Settle(2000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Notes and messages") && s.contains("{Notes on this server:}\n  {Alice: Buy milk & eggs}\n"));
			assertTrue(server.log().contains("alice@chat.example posts to notes: Buy milk & eggs"));
		} finally {
			server.stop();
		}
	}
}
