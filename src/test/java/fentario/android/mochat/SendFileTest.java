package fentario.android.mochat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.FentarioApp;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Alice sends Bob a file from their chat; he accepts it and it arrives whole in his app's folder. */
@RunWith(RobolectricTestRunner.class)
public class SendFileTest {

	@Test
	public void sendAcceptedFile() throws Exception {
		final File file = new File(Files.createTempDirectory("files").toFile(), "notes.bin");
		final byte[] data = new byte[30000];
		new Random(9).nextBytes(data);
		Files.write(file.toPath(), data);
		final MonetServer server = Server.Start();
		try (OtherPhone alice = new OtherPhone(null)) {
			Phone.Boot();
			Server.Login("bob", "bob123");
			alice.Login("alice", "alice123");
			alice.Do("tap Chats");
			alice.Do("tap Contacts (2)");
			alice.Do("tap Bob");
			alice.Do("menu Send File");
			String a = alice.Do("pick " + file.getPath());
			assertTrue(a, a.contains("Waiting..."));
			Phone.Settle(1000);
			Phone.Tap("Chats");
			Phone.Tap("Contacts (1)");
			Phone.Tap("Alice");
			assertTrue(Phone.Screen(), Phone.Screen().contains("[Accept]"));
			Phone.Tap("Accept");
			Phone.Settle(3000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("Finished."));
			assertArrayEquals(data, Files.readAllBytes(new File(FentarioApp.outFolder, "notes.bin").toPath()));
			a = alice.Do("wait 1000");
			assertTrue(a, a.contains("Finished."));
		} finally {
			server.stop();
		}
	}
}
