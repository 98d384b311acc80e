package fentario.android.contact;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * A page's script (site/PhoneBook.asm) adds a contact to the phone and uploads the address book
 * a contact a page; the app stops after the first page, and once it is started again and signed
 * in the upload goes on where it was, so the server keeps them all.
 */
public class ScriptUploadTest {

	@Test
	public void addThenUploadAcrossARestart() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		try {
			try (OtherPhone first = new OtherPhone(data)) {
				first.Do("contact Carol Jones 5550111");
				first.Do("contact Dave Lee 5550122");
				first.Login("alice", "alice123");
				first.Do("tap Address book");
				Until(first, "{My phone's contacts}");
				first.Do("tap My phone's contacts");
				Until(first, "{Add Frank by script}");
				first.Do("tap Add Frank by script");
				String s = Until(first, "Frank Moss");
				assertTrue(s, s.contains("\"name\":\"Frank Moss\",\"mobile\":\"5550133\"") && s.contains("\"name\":\"Dave Lee\""));
				first.Do("tap Upload by script");
				s = Until(first, "{Uploading");
				assertTrue(s, s.contains("{Uploading page by page}"));
			}
			assertTrue(server.log().toString(), server.log().stream().filter(l -> l.contains(" uploads 1 contacts (")).count() < 3);
			try (OtherPhone next = new OtherPhone(data)) {
				// signed in again, the upload goes on a page every 3 s
				for (int i = 0; i < 60 && server.log().stream().filter(l -> l.endsWith(", 1 new")).count() < 3; i++) {
					next.Do("wait 500");
				}
				next.Do("tap Address book");
				Until(next, "{Contacts kept}");
				next.Do("tap Contacts kept");
				final String s = Until(next, "{It keeps");
				assertTrue(s, s.contains("{It keeps 3 contacts of yours:}") && s.contains("{Carol Jones, 5550111}")
						&& s.contains("{Dave Lee, 5550122}") && s.contains("{Frank Moss, 5550133}"));
			}
		} finally {
			server.stop();
		}
	}

	/** The phone's screen once it shows text, or after about 15 s. */
	private static String Until(final OtherPhone p, final String text) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		String s = p.Do("screen");
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			s = p.Do("wait 500");
		}
		return s;
	}
}
