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
				first.Until("{My phone's contacts}", 15000);
				first.Do("tap My phone's contacts");
				first.Until("{Add Frank by script}", 15000);
				first.Do("tap Add Frank by script");
				String s = first.Until("Frank Moss", 15000);
				assertTrue(s, s.contains("\"name\":\"Frank Moss\",\"mobile\":\"5550133\"") && s.contains("\"name\":\"Dave Lee\""));
				first.Do("tap Upload by script");
				s = first.Until("{Uploading", 15000);
				assertTrue(s, s.contains("{Uploading page by page}"));
			}
			assertTrue(server.log().toString(), server.log().stream().filter(l -> l.contains(" uploads 1 contacts (")).count() < 3);
			try (OtherPhone next = new OtherPhone(data)) {
				// signed in again, the upload goes on a page every 3 s
				for (int i = 0; i < 60 && server.log().stream().filter(l -> l.endsWith(", 1 new")).count() < 3; i++) {
					next.Do("wait 500");
				}
				next.Do("tap Address book");
				next.Until("{Contacts kept}", 15000);
				next.Do("tap Contacts kept");
				final String s = next.Until("{It keeps", 15000);
				assertTrue(s, s.contains("{It keeps 3 contacts of yours:}") && s.contains("{Carol Jones, 5550111}")
						&& s.contains("{Dave Lee, 5550122}") && s.contains("{Frank Moss, 5550133}"));
			}
		} finally {
			server.stop();
		}
	}
}
