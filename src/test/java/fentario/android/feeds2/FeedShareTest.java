package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Share a picture from another app (its Share menu) before logging in: the photo and its description are posted once the feed starts. */
@RunWith(RobolectricTestRunner.class)
public class FeedShareTest {

	@Test
	public void sharedPhotoPosted() throws Exception {
		final File photo = Server.Picture(200, 150);
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Share(photo.getPath());
			String s = Phone.Screen();
			assertTrue(s, s.contains("== PhotoPreviewActivity") && s.contains("<picture 200x150>"));
			Phone.Type("From my gallery");
			Phone.Tap("Upload");
			Phone.Settle(1000);
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("(What's on your mind?)\n  - Alice |  \"From my gallery\" | <picture 200x150>\n  - Bob |"));
		} finally {
			server.stop();
		}
	}
}
