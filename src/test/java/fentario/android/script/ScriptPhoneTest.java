package fentario.android.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import device.Phone;
import fentario.android.Server;
import fentario.android.sys.ServiceProxy;

/**
 * A page's script (site/Handset.asm) shows the client and the handset's details, its cell and,
 * once the phone has one, its location, buzzes, and sends an SMS without asking; the radio's
 * report comes back to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptPhoneTest {

	@Test
	public void clientDetailsBuzzAndSms() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			// the phone is in a GSM cell
			final Context c = RuntimeEnvironment.getApplication();
			final TelephonyManager tel = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			final GsmCellLocation cell = new GsmCellLocation();
			cell.setLacAndCid(17, 4321);
			shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			shadowOf(tel).setCellLocation(cell);
			shadowOf(tel).setNetworkOperator("26201");
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Handset");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("{Client CAndroid 1.0.0, language en}") && s.contains("{Phone: {\"type\":\"phone\""));
			assertTrue(s, s.contains("{Cell: {\"type\":\"cell\",\"cellid\":\"4321\",\"lac\":\"17\",\"cmnc\":\"01\",\"cmcc\":\"262\"") && s.contains("{No location yet.}"));
			Phone.Command("location 52.5 13.4");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{Location: {\"type\":\"gps\",\"latitude\":\"52.5\",\"longitude\":\"13.4\""));
			Phone.Tap("Buzz and beep");
			Phone.Settle(500);
			assertEquals(300, shadowOf(ServiceProxy.getVibrator()).getMilliseconds());
			Phone.Tap("Send an SMS from the script");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("-- sms to 5550123: Sent by a script (sending)"));
			Phone.SmsSent();
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("{SMS: {\"sent\":[\"5550123\"]"));
		} finally {
			server.stop();
		}
	}
}
