package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;

/** Welcome, then Feel It (feel on): the server makes up an account, the app shows it, logs in with it and shows Home. */
@RunWith(RobolectricTestRunner.class)
public class FeelItTest {

	@BeforeClass
	public static void overlay() {
		// the phone's overlay shows the entry and points it at the stand-in's HTTP side
		final String o = System.getProperty("phone.overlay");
		System.setProperty("phone.overlay", (o == null ? "" : o + ",") + "feel=1,feel_addr=http://localhost:"
				+ (Integer.getInteger("test.port", 4018) + 1) + "/createuser.ashx");
	}

	@Test
	public void feelItMakesAnAccountAndLogsIn() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Tap("Feel It");
			final String s = Server.Until("Password: ", 5000);
			assertTrue(s, s.matches("(?s).*Please take a note\\s+Username: feel\\d+\\s+Password: \\d{6}.*"));
			Phone.Settle(4000);
			assertTrue(server.log().toString(), server.online().toString().contains("feel"));
			final String home = Phone.Screen();
			assertTrue(home, home.matches("(?s).*\\{Welcome, feel\\d+!\\}.*") && home.contains("  Home\n  Chats\n  News\n"));
		} finally {
			server.stop();
		}
	}
}
