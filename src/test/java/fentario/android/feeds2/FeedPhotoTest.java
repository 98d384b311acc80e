package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Upload a photo from the feed's camera button, picked in the gallery and described: the photo post shows. */
@RunWith(RobolectricTestRunner.class)
public class FeedPhotoTest {

	@Test
	public void photoPostShows() throws Exception {
		final File photo = Server.Picture(200, 150);
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			Phone.Tap("camera");
			Phone.Tap("Select Image");
			Phone.Pick(photo.getPath());
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("== PhotoPreviewActivity") && s.contains("<picture 200x150>"));
			Phone.Type("Sunset at the lake");
			Phone.Tap("Upload");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("(What's on your mind?)\n  - Alice |  \"Sunset at the lake\" | <picture 200x150>\n  - Bob |"));
		} finally {
			server.stop();
		}
	}
}
