package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.AppExit;
import fentario.android.MainActivity;
import fentario.android.Server;
import server.MonetServer;

/** Quit from the menu, confirmed: the app closes its link, finishes and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

	@Test
	public void quitEndsTheApp() throws Exception {
		final MonetServer server = Server.Start();
		AppExit.Catch();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			final MainActivity main = MainActivity.i();
			Phone.Menu("Quit");
			Phone.Tap("Quit");
			Phone.Settle(2000);
			assertTrue(main.isFinishing() && AppExit.Release());
			assertTrue(server.online().isEmpty());
		} finally {
			AppExit.Release();
			server.stop();
		}
	}
}
