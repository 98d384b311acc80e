package fentario.android.net;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Auto Login ticked at login: the next start of the app logs in by itself and shows the home tabs. */
public class AutoLoginTest {

	@Test
	public void nextStartLogsInByItself() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		try {
			try (OtherPhone first = new OtherPhone(data)) {
				first.Do("tap Login");
				assertTrue(first.Do("wait 500").contains("[x] \n  Auto Login"));
				first.Do("type bob");
				first.Do("type bob123");
				first.Do("tap OK");
				assertTrue(first.Do("wait 3000").contains("{Welcome, Bob!}"));
			}
			try (OtherPhone next = new OtherPhone(data)) {
				final String s = next.Do("wait 5000");
				assertTrue(s, s.contains("{Welcome, Bob!}") && s.contains("  Home\n  Chats\n  News\n"));
			}
		} finally {
			server.stop();
		}
	}
}
