package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Welcome, then Login: the login page with its form, from the packed login layout. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

	@Test
	public void loginShowsItsForm() throws Exception {
		Phone.Boot();
		Phone.Tap("Login");
		Phone.Settle(500);
		final String s = Phone.Screen();
		assertTrue(s, s.contains("User Name:\n  [field] \n  Password:\n  [field] \n  [x] \n  Auto Login\n  [OK]\n  [Cancel]"));
	}
}
