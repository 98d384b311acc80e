package fentario.android.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import device.Phone;
import fentario.android.Server;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.ServiceProxy;
import server.MonetServer;

/** A retry that finds no active network and cannot resolve the server name leaves later retries going. */
@RunWith(RobolectricTestRunner.class)
public class LookupRetryTest {

	@Test
	public void retriesAfterAFailedLookupWithNoActiveNetwork() throws Exception {
		Phone.Boot();
		Server.Login("alice", "alice123");
		final ConnectivityManager cm = ServiceProxy.getConnectManager();
		final NetworkInfo active = cm.getActiveNetworkInfo();
		final String addr = ConfigProxy.monetAddr;
		MonetServer server = null;
		try {
			shadowOf(cm).setActiveNetworkInfo(null);
			// an invalid address literal: the lookup fails without asking a name server
			ConfigProxy.monetAddr = "[no-such-host";
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			Phone.Settle(300);
			ConfigProxy.monetAddr = addr;
			server = Server.Start();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
			Phone.Settle(1500);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("{Welcome, Alice!}"));
		} finally {
			ConfigProxy.monetAddr = addr;
			shadowOf(cm).setActiveNetworkInfo(active);
			if (server != null) {
				server.stop();
			}
		}
	}
}
