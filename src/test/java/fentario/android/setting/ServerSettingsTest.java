package fentario.android.setting;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** The server's settings page: its $: rows toggle the settings or open their dialogs, show the new marks and are saved. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

	@Test
	public void rowsChangeTheSettings() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Your settings");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("  {Vibrate}\n  (settingson)\n") && s.contains("  {Audio Alert}\n  (settingson)\n")
					&& s.contains("  {Normal}\n") && s.contains("  {Medium}\n") && s.contains("  {English}\n") && s.contains("  {1.0.0}\n"));
			Phone.Tap("Vibrate");
			Phone.Tap("Auto Login");
			Phone.Tap("Font Size");
			Phone.Tap("Large");
			Phone.Tap("Image Quality");
			Phone.Tap("Low");
			s = Phone.Screen();
			assertTrue(s, s.contains("  {Vibrate}\n  (settingsoff)\n") && s.contains("  {Auto Login}\n  (settingsoff)\n")
					&& s.contains("  {Audio Alert}\n  (settingson)\n") && s.contains("  {Large}\n") && s.contains("  {Low}\n"));
			Phone.Tap("Language");
			assertTrue(Phone.Screen(), Phone.Screen().contains("-- dialog\n  Options\n  - English\n"));
			Phone.Back();
			final String cfg = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fentario.cfg").toPath()),
					StandardCharsets.UTF_8);
			assertTrue(cfg, cfg.contains("auto-login=0\n") && cfg.contains("allow-vibrate=0\n") && cfg.contains("img-quality=low\n")
					&& cfg.contains("fontSize=3\n"));
		} finally {
			server.stop();
		}
	}
}
