package fentario.android.IM.data;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;

/** Chats tab model: peers, a chat and an IM account put in as the agents do show as the tab's groups, and FilterBy narrows them. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabModelTest {

	@Test
	public void groupsAndChildrenFollowTheDataAndTheFilter() throws Exception {
		PrincipalGroupAdapter adapt = PrincipalGroupAdapter.I();

		// IMAgent.hGetAccount, then hLogin's success and hGetContacts
		IMAccountAdapter.i().updateAccount(AccountPrincipal.fromByte(IMRecord("me@im", null)));
		adapt.OnGetIMAccounts();
		AccountPrincipal acc = adapt.GetAccount("me@im" + IMPrincipal.MSN);
		acc.setStatus(AccountPrincipal.STAUS_ONLINE);
		adapt.UpdateAccount(acc);
		for (String nick : new String[] { "Zoe", "Alina" }) {
			IMPrincipal ct = IMPrincipal.fromByte(IMRecord(nick.toLowerCase() + "@im", nick));
			ct.setAccoutId(acc.getUID());
			adapt.AddOrUpdateIMContact(acc, ct);
		}

		// MoChatAgent's friend list, then a message from Alice opening her chat
		HashMap<Integer, MonetPeer> friends = new HashMap<Integer, MonetPeer>();
		friends.put(101, Peer(101, "Bob"));
		friends.put(102, Peer(102, "Alice"));
		adapt.OnFetchMyFriends(friends);
		adapt.newPrivateChatSession(adapt.GetMonetPeer(102), adapt.GetMine());

		List<String> all = Arrays.asList("Chats (1): Alice", "Contacts (2): Alice, Bob", "me@im (2): Alina, Zoe, Logout");
		assertEquals(all, Shown(adapt));
		assertEquals(IGroupHeader.TYPE_IM_ACCOUNT, ((IGroupHeader) adapt.getGroup(2)).GetGroupType());

		adapt.FilterBy("ALI");
		assertEquals(Arrays.asList("Chats (1): Alice", "Contacts (1): Alice", "me@im (1): Alina, Logout"), Shown(adapt));
		adapt.FilterBy("bo");
		assertEquals(Arrays.asList("Contacts (1): Bob", "me@im (0): Logout"), Shown(adapt));
		adapt.FilterBy("");
		assertEquals(all, Shown(adapt));
	}

	/** Each group as "title: child, ...", read from the views the adapter gives the tab's list. */
	private static List<String> Shown(PrincipalGroupAdapter adapt) {
		ShadowLooper.idleMainLooper();
		ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ArrayList<String> rows = new ArrayList<String>();
		for (int g = 0; g < adapt.getGroupCount(); g++) {
			StringBuilder sb = new StringBuilder(Text(adapt.getGroupView(g, true, null, parent)));
			for (int c = 0; c < adapt.getChildrenCount(g); c++) {
				sb.append(c == 0 ? ": " : ", ").append(Text(adapt.getChildView(g, c, false, null, parent)));
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** The first text in the row: its title. */
	private static String Text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = Text(((ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** A MoChat friend as the server lists it: type, id, name, then nick and presence fields. */
	private static MonetPeer Peer(int id, String nick) throws Exception {
		BytesWriter bwt = new BytesWriter();
		bwt.writeByte(MonetPeer.MOCHAT);
		bwt.writeInt(id);
		bwt.writeVarChar(nick.toLowerCase());
		bwt.writeByte(2);
		bwt.writeByte(MonetPeer.FIELD_NICK);
		bwt.writeShortString(nick);
		bwt.writeByte(MonetPeer.FIELD_PRESENCE);
		bwt.writeShortString(Byte.toString(Principal.PRESENCE_AVAILABLE));
		return MonetPeer.fromByte(new BytesReader(bwt.toByteArray()));
	}

	/** An MSN principal as the IM gateway sends it; with a nick it is an online contact. */
	private static BytesReader IMRecord(String name, String nick) throws Exception {
		BytesWriter bwt = new BytesWriter();
		bwt.writeByte(IMPrincipal.MSN);
		bwt.writeVarChar(name);
		if (nick == null) {
			bwt.writeByte(0);
		} else {
			bwt.writeByte(2);
			bwt.writeByte(IMPrincipal.FIED_NICK);
			bwt.writeVarChar(nick);
			bwt.writeByte(IMPrincipal.FIED_PRESENCE);
			bwt.writeByte(1);
			bwt.writeByte(IMPrincipal.ONLINE);
		}
		return new BytesReader(bwt.toByteArray());
	}
}
