package fentario.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import fentario.android.payload.SystemPayload;
import server.MonetServer;

/** Keep-alive: the client's ping-pong is answered and the link stays up. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	@Test
	public void idleLinkIsPingedAndKept() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			NetworkProxy.i().sendPacket(SystemPayload.getPingpong());
			Phone.Settle(2000);
			assertTrue(TCPHandler.isOnline());
			final String log = server.log().toString();
			assertTrue(log, log.contains(" ping"));
			assertEquals(log, 1, log.split("login alice@chat.example: ok").length - 1);
			assertTrue(server.online().contains("alice@chat.example"));
		} finally {
			server.stop();
		}
	}
}
