package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Post a status: it shows at the top for the poster, and a friend with the feed open gets it by "View more". */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTest {

	@Test
	public void postReachesFriend() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			bob.Login("bob", "bob123");
			bob.Do("tap News");
			String o = bob.Do("wait 2000");
			assertTrue(o, o.contains("  - Bob |  \"Just finished my run\"\n") && !o.contains("Hello everyone"));
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			Phone.Type("Hello everyone");
			Phone.Enter();
			Phone.Settle(1500);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("[field*]  (What's on your mind?)\n  - Alice |  \"Hello everyone\"\n  - Bob |  \"Just finished my run\"\n"));
			bob.Do("tap View more");
			o = bob.Do("wait 2000");
			assertTrue(o, o.contains("  - Alice |  \"Hello everyone\"\n  - Bob |  \"Just finished my run\"\n"));
		} finally {
			server.stop();
		}
	}
}
