package fentario.android.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Maintenance from a page: the network statistics, and clearing the cache (and the statistics) after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

	private static final String FETCH = "alice@chat.example fetches [pic:purple-96x64]";

	@Test
	public void statisticsAndClearCache() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Look at pictures");
			Phone.Settle(2000);
			Phone.Menu("Go Home");
			Phone.Settle(2000);
			Phone.Tap("Look at pictures");
			Phone.Settle(2000);
			assertTrue(Phone.Screen().contains("<picture 96x64>"));
			// the second time the picture comes from the app's cache
			assertEquals(1, server.log().stream().filter(l -> l.startsWith(FETCH)).count());
			String s = Statistics();
			// every page and picture asked for so far, with its time
			final int before = Requests(s);
			assertTrue(s, before >= 4 && s.contains("Max wait:") && !s.contains("NaN"));
			Phone.Back();
			Phone.Settle(2000);
			Phone.Tap("Clear the cache");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Confirm?\n  Remove every page and picture the app keeps?\n"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			Phone.Menu("Go Home");
			Phone.Settle(2000);
			Phone.Tap("Look at pictures");
			Phone.Settle(2000);
			assertTrue(Phone.Screen().contains("<picture 96x64>"));
			assertEquals(2, server.log().stream().filter(l -> l.startsWith(FETCH)).count());
			// the clear started the statistics again
			s = Statistics();
			assertTrue(s, Requests(s) > 0 && Requests(s) < before);
		} finally {
			server.stop();
		}
	}

	/** The Network statistics page, opened from the Home page's Maintenance. */
	private static String Statistics() throws Exception {
		Phone.Menu("Go Home");
		Phone.Settle(2000);
		Phone.Tap("Maintenance");
		Phone.Settle(2000);
		Phone.Tap("Network statistics");
		Phone.Settle(1000);
		return Phone.Screen();
	}

	/** The number of requests the statistics count. */
	private static int Requests(final String screen) {
		final java.util.regex.Matcher m = java.util.regex.Pattern.compile("Total request & secs: (\\d+) ,").matcher(screen);
		assertTrue(screen, m.find());
		return Integer.parseInt(m.group(1));
	}
}
