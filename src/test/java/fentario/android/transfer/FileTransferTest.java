package fentario.android.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Environment;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/**
 * A page's script (site/Files.asm) has the user upload with no file picked, then pick a file, sends
 * it up in segments and fetches a copy back into the phone's storage, the link dropping at the first
 * segment each way and the transfer going on once the phone is back; then it opens the file in the
 * phone's viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

	@Test
	public void upAcrossADropAndBackByteForByte() throws Exception {
		final File file = File.createTempFile("data", ".bin");
		file.deleteOnExit();
		final byte[] data = new byte[120000];
		new Random(8).nextBytes(data);
		Files.write(file.toPath(), data);
		final String url = "myfiles:" + file.getName();
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("My files");
			Phone.Settle(2000);
			// an upload with nothing picked first: its progress dialog must not cancel the next upload
			Phone.Tap("Upload it");
			String s = Server.Until("{Upload of  ended: 0}", 3000);
			assertTrue(s, s.contains("{Upload of  ended: 0}"));
			Phone.Tap("Pick a file");
			s = Phone.Screen();
			assertTrue(s, s.contains("-- waiting for a file (pick <file>): android.intent.action.GET_CONTENT"));
			Phone.Pick(file.getPath());
			s = Server.Until("{Picked", 3000);
			assertTrue(s, s.contains("{Picked " + file.getName() + ", 120000 bytes}"));
			server.files().DropAtNext("alice@chat.example");
			Phone.Tap("Upload it");
			s = Server.Until("{Upload of", 20000);
			assertTrue(s, s.contains("{Upload of " + file.getPath() + " ended: 0}"));
			assertTrue(server.log().toString(), server.log().toString().contains("alice@chat.example gets the answer the link lost"));
			assertArrayEquals(data, server.files().File("alice@chat.example", url));
			// an older, longer copy already sits where the download goes: none of its bytes may remain
			final File copy = new File(Environment.getExternalStorageDirectory(), "copy-" + file.getName());
			copy.getParentFile().mkdirs();
			Files.write(copy.toPath(), new byte[data.length + 5000]);
			server.files().DropAtNext("alice@chat.example");
			Phone.Tap("Download a copy");
			s = Server.Until("{Download of", 20000);
			assertTrue(s, s.contains("{Download of " + url + " ended: 0}"));
			assertEquals(data.length, copy.length());
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
			Phone.Tap("Open it");
			s = Phone.Screen();
			assertTrue(s, s.contains("-- started: act=android.intent.action.VIEW dat=file://" + file.getPath()));
		} finally {
			server.stop();
		}
	}
}
