package fentario.android.sys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Update notice: the server's newest version is newer than the app's; tapping the note opens the download URL (native: confirm). */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

	@Test
	public void olderClientIsToldAndTapOpensDownload() throws Exception {
		final MonetServer server = Server.Start("1.0.10", "http://download.example/app-1.0.10.apk");
		try {
			// the app as installed is 1.0.9: 1.0.10 is newer, part by part as numbers
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0.9";
			Phone.Boot();
			Server.Login("alice", "alice123");
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- notification: ") && s.contains("New version 1.0.10 is available."));
			Phone.Notification("New version 1.0.10 is available.");
			Phone.Tap("OK");
			s = Phone.Screen();
			assertTrue(s, !s.contains("New version 1.0.10") && s.contains("-- started: act=android.intent.action.VIEW dat=http://download.example/app-1.0.10.apk"));
		} finally {
			server.stop();
		}
	}
}
