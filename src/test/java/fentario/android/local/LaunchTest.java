package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** The app started as the launcher starts it shows the welcome page's rows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsWelcomeRows() throws Exception {
		Phone.Boot();
		final String s = Phone.Screen();
		assertTrue(s, s.contains("- Login\n  - Register\n  - Settings\n  - Exit\n"));
	}
}
