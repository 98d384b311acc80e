package fentario.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import device.PhoneApp;
import fentario.android.AppExit;
import fentario.android.MainActivity;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;
import server.Remote;

/**
 * The server operator's remote controls: relogin logs in again, DISABLE_ALWAYS_ON turns Always On
 * off, KILL quits and clears the saved login, so the next start stays on the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	@Test
	public void reloginDisableAndKill() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		System.setProperty(PhoneApp.DATA, data.getPath());
		AppExit.Catch();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			final Remote operator = new Remote(server);
			Phone.Tap("Your settings");
			Phone.Settle(1000);
			Phone.Tap("General settings");
			String s = Phone.Screen();
			assertTrue(s, s.contains("[x] Always On"));
			Phone.Back();
			assertEquals("told alice@chat.example DISABLE_ALWAYS_ON", operator.Order("alice DISABLE_ALWAYS_ON"));
			Phone.Settle(1000);
			Phone.Tap("General settings");
			s = Phone.Screen();
			assertTrue(s, s.contains("[ ] Always On") && server.log().contains("alice@chat.example token (none)"));

			operator.Order("alice RELOGIN");
			Phone.Settle(8000);
			assertEquals(2, server.log().stream().filter(l -> l.endsWith("login alice@chat.example: ok, id 1001")).count());
			assertTrue(server.online().contains("alice@chat.example"));

			final MainActivity main = MainActivity.i();
			operator.Order("alice KILL");
			Phone.Settle(3000);
			assertTrue(main.isFinishing() && AppExit.Release());
			PhoneApp.Save();
			try (OtherPhone next = new OtherPhone(data)) {
				s = next.Do("wait 4000");
				assertTrue(s, !s.contains("{Welcome, Alice!}"));
				s = next.Do("tap Login");
				assertTrue(s, s.contains("User Name:\n  [field] \n"));
			}
		} finally {
			AppExit.Release();
			System.clearProperty(PhoneApp.DATA);
			server.stop();
		}
	}
}
