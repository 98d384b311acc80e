package fentario.android.feeds2;

import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A feed item's actions: like, comment, open (the post's page shows both), copy (its text), and remove after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {

	@Test
	public void likeCommentOpenRemove() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("News");
			Phone.Settle(2000);
			Phone.Tap("Just finished my run");
			String s = Phone.Screen();
			assertTrue(s, s.contains("-- dialog\n  Choose\n  - Open\n  - Like\n  - Comment\n  - Copy\n  - Remove\n"));
			Phone.Tap("Like");
			Phone.Settle(1000);
			assertTrue(Phone.Screen().contains("-- toast: Posted"));
			Phone.Tap("Just finished my run");
			Phone.Tap("Comment");
			Phone.Type("Well done");
			Phone.Tap("OK");
			Phone.Settle(1000);
			Phone.Tap("Just finished my run");
			Phone.Tap("Open");
			Phone.Settle(1500);
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Bob\n") && s.contains("{Just finished my run}\n  {1 like}\n  {Alice: Well done}\n"));
			Phone.Back();
			Phone.Settle(500);
			Phone.Tap("Just finished my run");
			Phone.Tap("Copy");
			final ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			assertTrue(String.valueOf(clip.getText()), "Just finished my run".contentEquals(clip.getText()));
			Phone.Tap("Anyone up for lunch tomorrow?");
			Phone.Tap("Remove");
			assertTrue(Phone.Screen().contains("Remove this item?"));
			Phone.Tap("OK");
			Phone.Menu("Refresh");
			Phone.Settle(1500);
			s = Phone.Screen();
			assertTrue(s, s.contains("  - Bob |  \"Just finished my run\"\n  - Bob |  \"Back from the mountains\"") && !s.contains("lunch"));
		} finally {
			server.stop();
		}
	}
}
