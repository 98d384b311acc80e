package fentario.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import device.Phone;
import server.MonetServer;

/** For job tests: the stand-in server on the app's port with a copy of its user table, and a login. */
public final class Server {

	public static MonetServer Start() throws Exception {
		final File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		Files.copy(Paths.get("stubs/server/users.txt"), users.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		final MonetServer s = new MonetServer(4018, users, null, null);
		s.start();
		return s;
	}

	/** Logs in from the welcome page as a person does, Auto Login as the form has it. */
	public static void Login(final String user, final String password) throws Exception {
		Phone.Tap("Login");
		Phone.Settle(500);
		Phone.Type(user);
		Phone.Type(password);
		Phone.Tap("OK");
		Phone.Settle(4000);
	}

	private Server() {
	}
}
