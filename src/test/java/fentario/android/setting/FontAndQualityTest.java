package fentario.android.setting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import fentario.android.constant.UIC;
import server.MonetServer;

/** Font size and image quality dialogs of Settings: the larger font the app lays out with, and the quality its image requests ask the server for. */
@RunWith(RobolectricTestRunner.class)
public class FontAndQualityTest {

	@Test
	public void dialogsChangeFontAndQuality() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			final float normal = UIC.DEFAULT_TEXT_SIZE;
			Phone.Tap("Settings");
			Phone.Tap("Image Quality");
			Phone.Tap("High");
			Phone.Tap("Font Size");
			Phone.Tap("Large");
			final String s = Phone.Screen();
			assertTrue(s, s.contains("- Image Quality | High\n") && s.contains("- Font Size | Large\n"));
			assertTrue(UIC.DEFAULT_TEXT_SIZE > normal);
			Phone.Back();
			Server.Login("alice", "alice123");
			Phone.Tap("Look at pictures");
			Phone.Settle(2000);
			assertTrue(server.log().toString(), server.log().contains("alice@chat.example fetches [pic:purple-96x64] at quality 95"));
		} finally {
			server.stop();
		}
	}
}
