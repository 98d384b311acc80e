package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.AppExit;

import fentario.android.MainActivity;

/** Welcome, then Exit: the app finishes and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeExitTest {

	@Test
	public void exitQuitsTheApp() throws Exception {
		AppExit.Catch();
		try {
			Phone.Boot();
			final MainActivity main = MainActivity.i();
			Phone.Tap("Exit");
			Phone.Settle(1000);
			assertTrue(main.isFinishing());
			assertTrue(AppExit.Release());
		} finally {
			AppExit.Release();
		}
	}
}
