package fentario.android;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import device.Phone;
import server.MonetServer;

/** For job tests: the stand-in server on the app's port with a copy of its user table, and a login. */
public final class Server {

	public static MonetServer Start() throws Exception {
		return Start(null, null);
	}

	/** With the newest client version and the URL its update notice points to. */
	public static MonetServer Start(final String newest, final String updateUrl) throws Exception {
		final File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		Files.copy(Paths.get("stubs/server/users.txt"), users.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// and the friendships beside it, as the server finds them (users-friends.txt)
		final File friends = new File(users.getParentFile(), users.getName().replace(".txt", "-friends.txt"));
		friends.deleteOnExit();
		Files.copy(Paths.get("stubs/server/users-friends.txt"), friends.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		final File mobiles = new File(users.getParentFile(), users.getName().replace(".txt", "-mobiles.txt"));
		mobiles.deleteOnExit();
		Files.copy(Paths.get("stubs/server/users-mobiles.txt"), mobiles.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// test.port: another port, for a run beside another (the phones then need -Dphone.overlay=monet_port=N)
		final MonetServer s = new MonetServer(Integer.getInteger("test.port", 4018), users, newest, updateUrl);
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

	/** A picture for the phone to pick or share: a JPEG file, orange, of the size given. */
	public static File Picture(final int width, final int height) throws Exception {
		final File f = File.createTempFile("photo", ".jpg");
		f.deleteOnExit();
		final BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = im.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(im, "jpg", f);
		return f;
	}

	private Server() {
	}

	/** This phone's screen once it shows text, or after about ms. */
	public static String Until(final String text, final int ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		String s = Phone.Screen();
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			Phone.Settle(500);
			s = Phone.Screen();
		}
		return s;
	}
}
