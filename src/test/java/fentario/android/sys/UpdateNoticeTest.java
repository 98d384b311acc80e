package fentario.android.sys;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Update notice: the server's newest version is newer than the app's; tapping the note opens the download URL (native: confirm). */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

	@Test
	public void olderClientIsToldAndTapOpensDownload() throws Exception {
		final MonetServer server = Server.Start("1.2.0", "http://download.example/app-1.2.0.apk");
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- notification: ") && s.contains("New version 1.2.0 is available."));
			Phone.Notification("New version 1.2.0 is available.");
			Phone.Tap("OK");
			s = Phone.Screen();
			assertTrue(s, !s.contains("New version 1.2.0") && s.contains("-- started: act=android.intent.action.VIEW dat=http://download.example/app-1.2.0.apk"));
		} finally {
			server.stop();
		}
	}
}
