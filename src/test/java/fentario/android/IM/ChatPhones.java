package fentario.android.IM;

import device.Phone;
import fentario.android.OtherPhone;

/** For the private chat tests: the other phone logged in, the way to a chat, and waiting for a screen. */
final class ChatPhones {

	/** A second phone, logged in as user from the welcome page, on the Home tab. */
	static OtherPhone LoggedIn(final String user, final String password) throws Exception {
		final OtherPhone p = new OtherPhone(null);
		p.Login(user, password);
		return p;
	}

	/** This phone: the Chats tab, the contacts opened, the chat with nick. */
	static String OpenChat(final String nick) throws Exception {
		Phone.Tap("Chats");
		if (!Phone.Screen().contains("| " + nick + "\n")) {
			Phone.Tap("Contacts (");
		}
		Phone.Tap(nick);
		Phone.Settle(500);
		return Phone.Screen();
	}

	/** The other phone: the same. */
	static String OpenChat(final OtherPhone p, final String nick) throws Exception {
		if (!p.Do("tap Chats").contains("| " + nick + "\n")) {
			p.Do("tap Contacts (");
		}
		p.Do("tap " + nick);
		return p.Do("wait 500");
	}

	private ChatPhones() {
	}
}
