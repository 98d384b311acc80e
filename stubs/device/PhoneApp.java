/*
 * Part of the phone stand-in: the phone's storage. A phone keeps an app's files between starts;
 * Robolectric gives each start an empty data folder. When the system property phone.data names a
 * folder, the app's data is restored from it before the app starts and saved back to it by the
 * phone after each command. It also lays the phone's resource overlay (PhoneOverlay) over the
 * app's resources. The app itself (FentarioApp) runs unchanged.
 */
package device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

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
		// the home screen takes the app's shortcuts from its first start on
		PhoneLauncher.Install(this);
		super.onCreate();
	}

	/** Requests to the phone's push service go to it (PhonePush); the others as usual. */
	@Override
	public ComponentName startService(final Intent service) {
		return PhonePush.Handle(this, service) ? PhonePush.Component() : super.startService(service);
	}

	private PhoneOverlay fOverlay = null;

	/** The app's resources, with the phone's overlay over them when phone.overlay names one (PhoneOverlay). */
	@Override
	public Resources getResources() {
		final String o = System.getProperty(PhoneOverlay.PROPERTY);
		if (o == null) {
			return super.getResources();
		}
		if (fOverlay == null) {
			fOverlay = new PhoneOverlay(super.getResources(), getPackageName(), o);
		}
		return fOverlay;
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
