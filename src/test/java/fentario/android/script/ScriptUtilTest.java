package fentario.android.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import fentario.android.sys.ServiceProxy;

/**
 * A page's script (site/Utilities.asm) shows the clock, a die, the parts of a URL and a list
 * split and joined; a tap copies the list to the clipboard and alerts in the status bar, and the
 * alert opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptUtilTest {

	@Test
	public void clockDieUrlListClipboardAndAlert() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Script utilities");
			Phone.Settle(2000);
			String s = Phone.Screen();
			final Matcher time = Pattern.compile("\\{Seconds since 1970: (\\d+)\\}").matcher(s);
			assertTrue(s, time.find() && Math.abs(Long.parseLong(time.group(1)) - System.currentTimeMillis() / 1000) < 600);
			assertTrue(s, s.matches("(?s).*\\{The die shows [1-6]\\}.*"));
			assertTrue(s, s.contains("{Root http://www.chat.example/, folder http://www.chat.example/help/, hash top}"));
			assertTrue(s, s.contains("{3 colours: red + green + blue}"));
			Phone.Tap("Copy the colours and alert me");
			Phone.Settle(1000);
			assertEquals("red + green + blue", String.valueOf(ServiceProxy.getClipboard().getText()));
			s = Phone.Screen();
			assertTrue(s, s.contains("A script alert: the colours are copied"));
			Phone.Notification("A script alert: the colours are copied");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.startsWith("== MainActivity: Notes and messages"));
		} finally {
			server.stop();
		}
	}

	/** An array's text (file.selectOne's answer) reads back whole when a value ends with a backslash. */
	@Test
	public void arrayTextKeepsBackslashes() throws Exception {
		final MoArray a = new MoArray();
		a.setKeyValue("path", "C:\\My \"files\"\\");
		final MoArray b = new MoArray();
		b.parse(a.toStr());
		assertEquals("C:\\My \"files\"\\", b.getItem("path").getString());
	}
}
