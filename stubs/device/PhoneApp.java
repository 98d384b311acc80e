/*
 * Part of the phone stand-in: the phone's storage. A phone keeps an app's files between starts;
 * Robolectric gives each start an empty data folder. When the system property phone.data names a
 * folder, the app's data is restored from it before the app starts and saved back to it by the
 * phone after each command. The app itself (FentarioApp) runs unchanged.
 */
package device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;

import fentario.android.FentarioApp;

public class PhoneApp extends FentarioApp {

	public static final String DATA = "phone.data";

	@Override
	public void onCreate() {
		final String keep = System.getProperty(DATA);
		if (keep != null) {
			try {
				Copy(new File(keep), getDataDir());
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}
		super.onCreate();
	}

	/** Saves the app's data folder to the phone.data folder, if one is named. */
	public static void Save() throws IOException {
		final String keep = System.getProperty(DATA);
		if (keep != null) {
			Copy(RuntimeEnvironment.getApplication().getDataDir(), new File(keep));
		}
	}

	private static void Copy(final File from, final File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (final File f : from.listFiles()) {
				Copy(f, new File(to, f.getName()));
			}
		} else if (from.isFile()) {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
