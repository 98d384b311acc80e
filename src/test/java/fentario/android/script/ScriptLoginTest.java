package fentario.android.script;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;

/**
 * A page's script (site/SignIn.asm) logs the phone in as Bob (user.login) once Alice was logged
 * in from another phone and this one is offline: the phone shows Bob's home tabs and Home page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptLoginTest {

	@Test
	public void scriptLogsIn() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Sign in from a script");
			Phone.Settle(1500);
			try (OtherPhone other = new OtherPhone(null)) {
				other.Login("alice", "alice123");
				Phone.Settle(1000);
				String s = Phone.Screen();
				assertTrue(s, s.contains("logged in from another place"));
				Phone.Tap("OK");
				Phone.Settle(1000);
				Phone.Tap("Sign in as Bob");
				Phone.Settle(4000);
				s = Server.Until("{Welcome, Bob!}", 10000);
				assertTrue(s, s.contains("{Welcome, Bob!}") && s.contains("  Home\n  Chats\n  News\n"));
			}
		} finally {
			server.stop();
		}
	}
}
