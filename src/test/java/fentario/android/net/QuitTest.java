package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.MainActivity;
import fentario.android.Server;
import server.MonetServer;

/** Quit from the menu, confirmed: the app closes its link, finishes and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

	@Test
	public void quitEndsTheApp() throws Exception {
		final MonetServer server = Server.Start();
		final boolean[] exited = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final java.security.Permission p) {
			}

			@Override
			public void checkExit(final int status) {
				exited[0] = true;
				throw new SecurityException("exit in a test");
			}
		});
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			final MainActivity main = MainActivity.i();
			Phone.Menu("Quit");
			Phone.Tap("Quit");
			Phone.Settle(2000);
			assertTrue(main.isFinishing() && exited[0]);
			assertTrue(server.online().isEmpty());
		} finally {
			System.setSecurityManager(null);
			server.stop();
		}
	}
}
