package fentario.android.script;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * A page's script (site/Saved.asm) saves a note in the script store and in memory; after the app
 * starts again the stored note is still there and the one in memory is gone; then it clears it.
 */
public class ScriptDataTest {

	@Test
	public void savedNoteOutlivesARestart() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		try {
			try (OtherPhone first = new OtherPhone(data)) {
				first.Do("tap Login");
				first.Do("wait 500");
				first.Do("type bob");
				first.Do("type bob123");
				first.Do("tap OK");
				first.Do("wait 3000");
				first.Do("tap Saved data");
				String s = first.Do("wait 2000");
				assertTrue(s, s.contains("{Nothing is saved.}") && s.contains("{Nothing is in memory.}"));
				first.Do("tap Save a note");
				s = first.Do("wait 1000");
				assertTrue(s, s.contains("{Saved: a note the script saved}") && s.contains("{In memory: a note the script saved}"));
			}
			try (OtherPhone next = new OtherPhone(data)) {
				next.Do("wait 5000");
				next.Do("tap Saved data");
				String s = next.Do("wait 2000");
				assertTrue(s, s.contains("{Saved: a note the script saved}") && s.contains("{Nothing is in memory.}"));
				next.Do("tap Clear the note");
				s = next.Do("wait 1000");
				assertTrue(s, s.contains("{Nothing is saved.}"));
			}
		} finally {
			server.stop();
		}
	}
}
