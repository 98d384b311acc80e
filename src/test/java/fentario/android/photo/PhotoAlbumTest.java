package fentario.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.FentarioApp;
import fentario.android.Server;
import server.MonetServer;

/**
 * A page's script (site/Album.asm) puts a photo picked in the gallery and titled in the preview
 * into the album Holidays: its onPhotoUploaded shows the photo, and photo.save saves it to the
 * app's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {

	@Test
	public void uploadIntoAlbumShowsAndSaves() throws Exception {
		final File photo = Server.Picture(64, 48);
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Photo album");
			Phone.Settle(2000);
			Phone.Tap("Upload a photo to Holidays");
			Phone.Tap("Select Image");
			Phone.Pick(photo.getPath());
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("== PhotoPreviewActivity") && s.contains("<picture 64x48>"));
			Phone.Type("At the beach");
			Phone.Tap("Upload");
			s = Server.Until("{Photo ", 5000);
			assertTrue(s, s.contains("{Photo pic:upload-1 is in album Holidays}\n  <picture 64x48>\n"));
			assertTrue(server.log().toString(), server.log().toString().contains("alice@chat.example puts photo pic:upload-1 \"At the beach\" into album Holidays, " + photo.length() + " bytes"));
			Phone.Tap("Save the photo");
			s = Server.Until("has been saved", 5000);
			assertTrue(s, s.contains("The image IMG_"));
			final String name = s.substring(s.indexOf("The image ") + 10, s.indexOf(" has been saved"));
			final BufferedImage saved = ImageIO.read(new File(FentarioApp.outFolder, name));
			assertEquals(64, saved.getWidth());
			assertEquals(48, saved.getHeight());
		} finally {
			server.stop();
		}
	}
}
