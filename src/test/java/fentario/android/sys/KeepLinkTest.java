package fentario.android.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Always On by the ping alarm (no push service): the screen going off drops the link after its
 * delay; a connectivity change and the screen coming on reconnect; the alarm keeps the link and
 * sets the next one; after a boot the alarm is set again.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepLinkTest {

	private static final String USER = "alice@chat.example";
	private static final String ALARM = "-- alarm: fentario.android.sys.PingReceiver.checkPing in ";

	@BeforeClass
	public static void overlay() {
		// the option flags without C2DM_ENABLED (0x20): the phone has no push service
		final String o = System.getProperty("phone.overlay");
		System.setProperty("phone.overlay", (o == null ? "" : o + ",") + "option_flag=0xDDC0");
	}

	@Test
	public void screenNetworkAlarmAndBoot() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			assertTrue(Phone.Command("alarms").startsWith(ALARM));
			// the pages of the login are loaded: no request for the last 25 s holds the link up
			Phone.Settle(10000);

			Phone.Command("screen-off");
			Phone.Settle(20000);
			assertTrue(server.online().contains(USER));
			Phone.Settle(15000);
			assertFalse(server.online().contains(USER));
			Phone.Command("screen-on");
			Phone.Settle(3000);
			assertTrue(server.online().contains(USER));

			Phone.Settle(10000);
			Phone.Command("screen-off");
			Phone.Settle(35000);
			assertFalse(server.online().contains(USER));
			Phone.Command("network off");
			Phone.Command("network on");
			Phone.Settle(3000);
			assertTrue(server.online().contains(USER));

			final int before = server.log().size();
			Phone.Command("alarm");
			assertEquals(ALARM + "600 s\n", Phone.Command("alarms"));
			Phone.Settle(3000);
			assertTrue(server.online().contains(USER) && server.log().size() > before);

			Phone.Command("boot");
			assertEquals(ALARM + "600 s\n", Phone.Command("alarms"));
		} finally {
			server.stop();
		}
	}
}
