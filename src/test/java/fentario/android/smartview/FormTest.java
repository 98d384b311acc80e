package fentario.android.smartview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Fill in and submit a server form: the name edited in the popup editor, longer than the field
 * takes, a selection, a check box and a hidden field; the result page shows what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	@Test
	public void submitShowsWhatWasSentWithTheNameCut() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Fill in a form");
			Phone.Settle(2000);
			Phone.Tap("Edit your name");
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.startsWith("== InputActivity"));
			Phone.Type("Alexandra Longname");
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			// the field takes 10 letters
			assertTrue(s, s.contains("== MainActivity: Form") && s.contains("[field] Alexandra \n"));
			Phone.Tap("Green");
			Phone.Tap("Send me the news");
			assertTrue(Phone.Screen().contains("[x] Send me the news"));
			Phone.Tap("Send");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Form received") && s.contains("{name = Alexandra  (10 characters)}")
					&& s.contains("{colour = green (5 characters)}") && s.contains("{news = yes (3 characters)}")
					&& s.contains("{form = profile-1 (9 characters)}"));
			assertTrue(server.log().toString(), server.log().contains(
					"alice@chat.example submits to mohomepage:FormResult: {name=Alexandra , colour=green, news=yes, form=profile-1, send=Send}"));
		} finally {
			server.stop();
		}
	}
}
