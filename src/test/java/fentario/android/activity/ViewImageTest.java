package fentario.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.FentarioApp;
import fentario.android.Server;
import fentario.android.local.dialog.ImgSrcChooser;
import server.MonetServer;

/** View a server picture full screen, save it to the app's folder and copy it for pasting. */
@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

	@Test
	public void viewSaveCopy() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Look at pictures");
			Phone.Settle(2000);
			Phone.Tap("Purple, full screen");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.startsWith("== ViewImageActivity: View Image") && s.contains("<picture 400x300>"));
			assertTrue(server.log().stream().anyMatch(l -> l.startsWith("alice@chat.example fetches [pic:purple-400x300]")));
			Phone.Menu("Save");
			Phone.Tap("Save");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- toast: The image IMG_") && s.contains(".jpg has been saved to your external storage."));
			final String name = s.substring(s.indexOf("The image ") + 10, s.indexOf(".jpg") + 4);
			assertTrue(name, new File(FentarioApp.outFolder, name).length() > 0);
			Phone.Menu("Copy");
			s = Phone.Screen();
			assertFalse(s, s.contains("Unable to copy this picture"));
			assertTrue(ImgSrcChooser.gOnClipboardFileName, new File(ImgSrcChooser.gOnClipboardFileName).length() > 0);
		} finally {
			server.stop();
		}
	}
}
