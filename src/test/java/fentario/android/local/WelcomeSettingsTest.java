package fentario.android.local;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Welcome, then Settings: the native settings list with its current values. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSettingsTest {

	@Test
	public void settingsShowsTheSettingsList() throws Exception {
		Phone.Boot();
		Phone.Tap("Settings");
		Phone.Settle(500);
		final String s = Phone.Screen();
		assertTrue(s, s.contains(" Auto Login\n") && s.contains("- Language | English\n") && s.contains("- Font Size | Normal\n"));
	}
}
