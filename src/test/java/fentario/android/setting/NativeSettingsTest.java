package fentario.android.setting;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Native settings: Vibrate off in the welcome page's Settings list, Audio Alert off on the General
 * settings page; both stay off after a restart. About shows the version.
 */
public class NativeSettingsTest {

	@Test
	public void settingsChangeAndAreSaved() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		try {
			try (OtherPhone first = new OtherPhone(data)) {
				first.Do("tap Settings");
				first.Do("tap Vibrate");
				first.Do("back");
				first.Do("tap Login");
				first.Do("type alice");
				first.Do("type alice123");
				first.Do("tap OK");
				first.Do("wait 3000");
				first.Do("tap Your settings");
				String s = first.Do("tap General settings");
				assertTrue(s, s.contains("  [x] Audio Alert\n  [ ] Vibrate\n"));
				s = first.Do("tap Audio Alert");
				assertTrue(s, s.contains("  [ ] Audio Alert\n  [ ] Vibrate\n"));
				first.Do("back");
				s = first.Do("tap About");
				assertTrue(s, s.contains("== MainActivity: About") && s.contains("  Version: 1.0\n  Build: 0\n"));
			}
			try (OtherPhone next = new OtherPhone(data)) {
				next.Do("wait 4000");
				next.Do("tap Your settings");
				final String s = next.Do("tap General settings");
				assertTrue(s, s.contains("  [ ] Audio Alert\n  [ ] Vibrate\n"));
			}
		} finally {
			server.stop();
		}
	}
}
