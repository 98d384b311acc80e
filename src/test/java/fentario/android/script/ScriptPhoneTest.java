package fentario.android.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import fentario.android.sys.ServiceProxy;

/**
 * A page's script (site/Handset.asm) shows the client and the handset's details, buzzes, and
 * sends an SMS without asking; the radio's report comes back to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptPhoneTest {

	@Test
	public void clientDetailsBuzzAndSms() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Handset");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("{Client CAndroid 1.0.0, language en}") && s.contains("{Phone: {\"type\":\"phone\""));
			Phone.Tap("Buzz and beep");
			Phone.Settle(500);
			assertEquals(300, shadowOf(ServiceProxy.getVibrator()).getMilliseconds());
			Phone.Tap("Send an SMS from the script");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- sms to 5550123: Sent by a script (sending)"));
			Phone.SmsSent();
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{SMS: {\"sent\":[\"5550123\"]"));
		} finally {
			server.stop();
		}
	}
}
