package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

import fentario.android.MainActivity;

/** Welcome, then Exit: the app finishes and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeExitTest {

	@Test
	public void exitQuitsTheApp() throws Exception {
		final boolean[] exited = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final java.security.Permission p) {
			}

			@Override
			public void checkExit(final int status) {
				exited[0] = true;
				throw new SecurityException("exit in a test");
			}
		});
		try {
			Phone.Boot();
			final MainActivity main = MainActivity.i();
			Phone.Tap("Exit");
			Phone.Settle(1000);
			assertTrue(main.isFinishing());
			assertTrue(exited[0]);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
