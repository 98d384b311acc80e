package fentario.android.push;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Live push: two clients on the wall page; one posts, the other's page shows the post without a tap. */
@RunWith(RobolectricTestRunner.class)
public class WallPushTest {

	@Test
	public void postReachesTheOtherPage() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Write on the wall");
			Phone.Settle(2000);
			assertTrue(Phone.Screen().contains("== MainActivity: Wall"));
			try (OtherPhone bob = new OtherPhone(null)) {
				bob.Login("bob", "bob123");
				bob.Do("tap Write on the wall");
				bob.Do("wait 2000");
				bob.Do("type Hello from Bob");
				bob.Do("tap Post");
				final String o = bob.Do("wait 2000");
				assertTrue(o, o.contains("{Bob: Hello from Bob}"));
			}
			assertTrue(server.log().contains("push wall to alice@chat.example"));
			Phone.Settle(3000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Wall") && s.contains("{Bob: Hello from Bob}"));
		} finally {
			server.stop();
		}
	}
}
