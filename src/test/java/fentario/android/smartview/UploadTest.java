package fentario.android.smartview;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Upload a photo taken with the camera and a clip from the sound recorder: the server's pages show them. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Test
	public void photoAndClip() throws Exception {
		final File photo = Server.Picture(64, 48);
		final File clip = File.createTempFile("clip", ".amr");
		clip.deleteOnExit();
		final byte[] amr = new byte[500];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
		Files.write(clip.toPath(), amr);
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Send a photo or a clip");
			Phone.Settle(2000);
			Phone.Tap("Send a photo");
			Phone.Settle(1000);
			Phone.Tap("Take Snapshot");
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- waiting for a file (pick <file>): android.media.action.IMAGE_CAPTURE"));
			Phone.Pick(photo.getPath());
			Phone.Settle(3000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{Your photo is stored as pic:upload-1 (64x48, " + photo.length() + " bytes).}\n  <picture 64x48>\n") && !s.contains("-- dialog"));
			Phone.Menu("Go Home");
			Phone.Settle(2000);
			Phone.Tap("Send a photo or a clip");
			Phone.Settle(2000);
			Phone.Tap("Record a clip");
			s = Phone.Screen();
			assertTrue(s, s.contains("-- waiting for a file (pick <file>): android.provider.MediaStore.RECORD_SOUND"));
			Phone.Pick(clip.getPath());
			Phone.Settle(3000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{Your clip is stored as clip-1.amr (audio/amr, 500 bytes).}"));
			assertTrue(server.log().contains("alice@chat.example uploaded audio/amr to mohomepage:Clips: clip-1.amr, 500 bytes"));
		} finally {
			server.stop();
		}
	}
}
