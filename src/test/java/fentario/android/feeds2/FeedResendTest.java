package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A post the link lost shows as failed after the wait; its Resend posts it again and it shows. */
@RunWith(RobolectricTestRunner.class)
public class FeedResendTest {

	@Test
	public void failedPostResends() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			server.feeds().LoseNext("alice@chat.example");
			Phone.Type("Hello everyone");
			Phone.Enter();
			// no answer: after the wait the post is failed and offers Resend
			Phone.Settle(32000);
			Phone.Tap("Hello everyone");
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Choose\n  - Resend\n  - Copy\n  - Remove\n"));
			Phone.Tap("Resend");
			Phone.Settle(1500);
			s = Phone.Screen();
			assertTrue(s, s.contains("[field*]  (What's on your mind?)\n  - Alice |  \"Hello everyone\"\n  - Bob |  \"Just finished my run\"\n"));
			final String log = String.join("\n", server.log());
			assertTrue(log, log.contains("alice@chat.example post lost\n") && log.contains("alice@chat.example posts f4: Hello everyone"));
		} finally {
			server.stop();
		}
	}
}
