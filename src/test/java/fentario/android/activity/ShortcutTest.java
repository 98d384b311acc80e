package fentario.android.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Home-screen shortcut: the first start puts one on the home screen, and the launcher's picker adds another. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void firstRunAndPickerAddShortcuts() throws Exception {
		Phone.Boot();
		Phone.Settle(1000);
		final String one = "-- shortcut: Fentario (mobile.pfccfdsam:drawable/icon) opens fentario.android.MainActivity\n";
		assertEquals("== home screen\n" + one, Phone.Command("home"));
		assertEquals("== home screen\n" + one + one, Phone.Command("add-shortcut"));
	}
}
