package fentario.android.smartview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A page shows a message box, and a link with a confirm message asks before it opens. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

	@Test
	public void messageBoxThenConfirm() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Notes and messages");
			Phone.Settle(2000);
			Phone.Tap("Show a message");
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Hello Alice, this box comes from the server.\n  [OK]\n"));
			Phone.Tap("OK");
			assertFalse(Phone.Screen().contains("-- dialog"));
			Phone.Tap("Clear the notes");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Confirm?\n  Remove every note?\n"));
			assertFalse(server.log().contains("alice@chat.example clears notes"));
			Phone.Tap("OK");
			Phone.Settle(2000);
			assertTrue(server.log().contains("alice@chat.example clears notes"));
			s = Phone.Screen();
			assertTrue(s, !s.contains("-- dialog") && s.contains("== MainActivity: Notes and messages"));
		} finally {
			server.stop();
		}
	}
}
