package fentario.android.mochat;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Bob declines a file Alice sends; he accepts the next, a big one, and she cancels it midway. */
@RunWith(RobolectricTestRunner.class)
public class DeclineCancelFileTest {

	@Test
	public void declineThenCancelMidway() throws Exception {
		final File dir = Files.createTempDirectory("files").toFile();
		final File small = new File(dir, "notes.bin");
		final File big = new File(dir, "big.bin");
		Files.write(small.toPath(), new byte[30000]);
		Files.write(big.toPath(), new byte[5000000]);
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			bob.Login("bob", "bob123");
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chats");
			Phone.Tap("Contacts (2)");
			Phone.Tap("Bob");
			Phone.Menu("Send File");
			Phone.Pick(small.getPath());
			Phone.Settle(1000);
			bob.Do("tap Chats");
			bob.Do("tap Contacts (1)");
			bob.Do("tap Alice");
			String b = bob.Do("tap Decline");
			assertTrue(b, b.contains("Locally Cancelled."));
			Phone.Settle(1500);
			assertTrue(Phone.Screen(), Phone.Screen().contains("Rejected."));
			Phone.Menu("Send File");
			Phone.Pick(big.getPath());
			Phone.Settle(1000);
			bob.Do("wait 2000");
			b = bob.Do("tap Accept");
			assertTrue(b, b.contains("[Cancel]"));
			Phone.Settle(300);
			Phone.Tap("Cancel");
			Phone.Settle(1000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("Locally Cancelled."));
			b = bob.Do("wait 1000");
			assertTrue(b, b.contains("Remotely Cancelled."));
			final String log = String.join("\n", server.log());
			assertTrue(log, log.contains("alice@chat.example cancels big.bin after ") && !log.contains("has uploaded all 5000000 bytes of big.bin"));
		} finally {
			server.stop();
		}
	}
}
