package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** HTTP browsing mode (moAgentHttp on): bridge down gives the Retry/Quit prompt; Retry once it is back opens the start page, whose links work. */
@RunWith(RobolectricTestRunner.class)
public class MoAgentHttpTest {

	@BeforeClass
	public static void overlay() {
		// the phone's overlay turns the mode on before the app starts (device.PhoneOverlay)
		final String o = System.getProperty("phone.overlay");
		System.setProperty("phone.overlay", (o == null ? "" : o + ",") + "moAgentHttp=1");
	}

	@Test
	public void browseOverTheBridge() throws Exception {
		Phone.Boot();
		Phone.Settle(3000);
		String s = Phone.Screen();
		assertTrue(s, s.contains("Sorry. There was a problem accessing the network.") && s.contains("[Retry]"));
		final MonetServer server = Server.Start();
		try {
			Phone.Tap("Retry");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{Hello Guest, you are browsing over HTTP without logging in.}"));
			Phone.Tap("Who is online");
			Phone.Settle(2000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("== MainActivity: Who is online"));
			assertTrue(server.log().contains("guest@chat.example opens mohomepage:Online") && server.online().isEmpty());
		} finally {
			server.stop();
		}
	}
}
