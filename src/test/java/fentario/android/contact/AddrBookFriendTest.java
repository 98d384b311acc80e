package fentario.android.contact;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;
import server.Remote;

/**
 * The server answers which of the uploaded contacts joined (Bob's number; Bob is not Carol's
 * friend) and which were invited: a contact opens from the Contacts kept page, its Invite sends the
 * SMS, and once sent the contact is invited on the page and, asked anew, on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddrBookFriendTest {

	@BeforeClass
	public static void overlay() {
		// the option flags without VOIP_CALL_ENABLED (0x40): the contact's first row invites by SMS
		final String o = System.getProperty("phone.overlay");
		System.setProperty("phone.overlay", (o == null ? "" : o + ",") + "option_flag=0xDDA0");
	}

	@Test
	public void openAndInviteAContact() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Command("contact Bob Smith +15550102");
			Phone.Command("contact Dave Lee 5550122");
			Phone.Command("contact Erin Moss 5550133");
			Server.Login("carol", "carol123");
			Phone.Tap("Address book");
			Server.Until("{Upload my contacts}", 15000);
			Phone.Tap("Upload my contacts");
			Server.Until("{Dave Lee, 5550122}", 15000);
			final Remote operator = new Remote(server);
			operator.Order("carol REFRESH_CONTACT");
			for (int i = 0; i < 20 && server.log().stream().noneMatch(l -> l.contains(" asks which contacts joined: [{")); i++) {
				Phone.Settle(500);
			}
			Phone.Settle(1000);
			Phone.Tap("Bob Smith, +15550102");
			String s = Server.Until("has not been your friend yet.", 10000);
			assertTrue(s, s.contains("== MainActivity: Invite Friend") && s.contains("Bob Smith") && s.contains("Add as Friend"));
			Phone.Back();
			Server.Until("{Dave Lee, 5550122}", 10000);
			Phone.Tap("Dave Lee, 5550122");
			Server.Until("Mobile: 5550122", 10000);
			Phone.Tap("Invite");
			Server.Until("Invite Dave Lee by SMS?", 10000);
			Phone.Tap("OK");
			s = Server.Until("-- sms to", 10000);
			assertTrue(s, s.contains("-- sms to 5550122: Join me on chat.example"));
			Phone.SmsSent();
			s = Server.Until("is already invited.", 10000);
			assertTrue(s, s.contains("is already invited."));
			// asked anew, whole: the server has Dave invited
			operator.Order("carol REFRESH_ADDRESS_MAPPING");
			final String invited = "{\"name\":\"Dave Lee\",\"mobile\":\"5550122\",\"flags\":2}";
			for (int i = 0; i < 20 && server.log().stream().noneMatch(l -> l.contains(invited)); i++) {
				Phone.Settle(500);
			}
			assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.contains(invited)));
		} finally {
			server.stop();
		}
	}
}
