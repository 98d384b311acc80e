package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** The News tab lists the friends' posts, newest first, with their pictures. */
@RunWith(RobolectricTestRunner.class)
public class FeedReadTest {

	@Test
	public void friendsPostsNewestFirst() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: News\n") && s.contains("  - Bob |  \"Just finished my run\"\n"
					+ "  - Carol |  \"Anyone up for lunch tomorrow?\"\n"
					+ "  - Bob |  \"Back from the mountains\" | <picture 160x120>\n  - View more\n"));
		} finally {
			server.stop();
		}
	}
}
