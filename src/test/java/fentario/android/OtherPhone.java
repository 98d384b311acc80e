package fentario.android;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * For job tests that need a second client, or the app started again: another phone, the phone
 * stand-in run as its own process (as the README starts it), driven by its typed commands.
 */
public final class OtherPhone implements AutoCloseable {

	private final Process fProcess;
	private final Reader fOut;
	private final Writer fIn;
	/** What the phone showed when it started. */
	public final String first;

	/** Starts a phone; data names the folder it keeps the app's data in (null for a new one). */
	public OtherPhone(final File data) throws Exception {
		this(data, true);
	}

	/** launch false: the app's process starts without its activity, as for a broadcast (phone.launch=none). */
	public OtherPhone(final File data, final boolean launch) throws Exception {
		final String vm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final java.util.ArrayList<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(vm, "-Drobolectric.usePreinstrumentedJars=false",
				"-Dphone.launch=" + (launch ? "main" : "none"),
				"-D" + device.PhoneApp.DATA + "=" + (data == null ? Files.createTempDirectory("phone").toString() : data.getPath())));
		// the same resource overlay as this phone's (a test run on another port names monet_port there)
		if (System.getProperty("phone.overlay") != null) {
			cmd.add("-Dphone.overlay=" + System.getProperty("phone.overlay"));
		}
		cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), "device.Phone"));
		final ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		fProcess = pb.start();
		fOut = new InputStreamReader(fProcess.getInputStream(), StandardCharsets.UTF_8);
		fIn = new OutputStreamWriter(fProcess.getOutputStream(), StandardCharsets.UTF_8);
		first = Read();
	}

	/** Runs one command and returns the screen it printed. */
	public String Do(final String command) throws Exception {
		fIn.write(command + "\n");
		fIn.flush();
		return Read();
	}

	/** Logs in as user from the welcome page and returns the screen after the login (the Home tab). */
	public String Login(final String user, final String password) throws Exception {
		Do("tap Login");
		Do("type " + user);
		Do("type " + password);
		Do("tap OK");
		return Do("wait 4000");
	}

	/** The screen once it shows text, or after about ms. */
	public String Until(final String text, final int ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		String s = Do("screen");
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			s = Do("wait 500");
		}
		return s;
	}

	private String Read() throws Exception {
		final StringBuilder sb = new StringBuilder();
		int c;
		while ((c = fOut.read()) >= 0) {
			sb.append((char) c);
			final int n = sb.length();
			if (n >= 2 && sb.charAt(n - 2) == '>' && sb.charAt(n - 1) == ' ' && (n == 2 || sb.charAt(n - 3) == '\n')) {
				return sb.substring(0, n - 2);
			}
		}
		return sb.toString();
	}

	@Override
	public void close() throws Exception {
		fIn.write("quit\n");
		fIn.flush();
		fProcess.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		fProcess.destroy();
	}
}
