package fentario.android.smartview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Open a server page and follow its link: the pictures load; Back, Refresh and Close. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

	@Test
	public void followLinkThenBackRefreshClose() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Take the tour");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("{Hello Alice, this is the first page of the tour.}\n  {You opened this page 1 times.}\n"
					+ "  <picture 120x80>\n  <picture 120x80>\n  {Next page}\n"));
			Phone.Tap("Next page");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Tour, page 2") && s.contains("<picture 160x90>"));
			assertTrue(server.log().stream().anyMatch(l -> l.startsWith("alice@chat.example fetches [pic:blue-160x90]")));
			Phone.Back();
			Phone.Settle(2000);
			s = Phone.Screen();
			// the page is not kept by the client: Back opens it again, Refresh too
			assertTrue(s, s.contains("== MainActivity: Tour\n") && s.contains("{You opened this page 2 times.}"));
			Phone.Menu("Refresh");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{You opened this page 3 times.}") && s.contains("<picture 120x80>"));
			Phone.Menu("Close");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{Welcome, Alice!}") && s.contains("{Take the tour}"));
		} finally {
			server.stop();
		}
	}
}
