package fentario.android.script;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;

/**
 * A script's mistakes end in the VM's own handling (site/Broken.asm): a word read as a number
 * gives 0 and the script goes on; an array index out of range stops it with a note, and the app
 * stays up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptErrorTest {

	@Test
	public void indexOutOfRangeStopsTheScriptWithANote() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Script errors");
			Phone.Settle(1000);
			final String s = Phone.Screen();
			assertTrue(s, s.startsWith("== MainActivity: Script errors") && s.contains("{three read as a number: 0}")
					&& s.contains("{Item 1: green}") && s.contains("{The script stopped before this line.}")
					&& s.contains("-- toast: script error: Out of index in array"));
			Phone.Back();
			Phone.Settle(1000);
			assertTrue(Phone.Screen().contains("{Script errors}"));
		} finally {
			server.stop();
		}
	}
}
