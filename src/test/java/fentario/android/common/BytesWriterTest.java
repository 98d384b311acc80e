package fentario.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentario.android.IM.data.MonetPeer;

/**
 * BytesWriter's output read back by the client's own BytesReader parsers: a friend entry as the
 * server sends it, then the same peer as the contact cache writes it (MonetPeer.ToStream).
 */
@RunWith(RobolectricTestRunner.class)
public class BytesWriterTest {

	@Test
	public void peerWrittenIsReadBackWhole() throws Exception {
		final BytesWriter bw = new BytesWriter();
		bw.writeByte(8);
		bw.writeInt(70001);
		bw.writeVarChar("alice@chat.example");
		bw.writeByte(6);
		bw.writeByte(MonetPeer.FIELD_NICK);
		bw.writeShortString("Alicé 東京");
		bw.writeByte(MonetPeer.FIELD_PIN);
		bw.writeShortString("P1234");
		bw.writeByte(MonetPeer.FIELD_TAGLINE);
		bw.writeShortString("");
		bw.writeByte(MonetPeer.FIELD_BLOCKED);
		bw.writeShortBytes(new byte[] { 1 });
		bw.writeByte(MonetPeer.FIELD_CAPABILITY);
		bw.writeShort(4);
		bw.writeInt(0x21);
		bw.writeByte(MonetPeer.FIELD_LAST_LOGIN);
		bw.writeShort(4);
		bw.writeInt(1500000000);
		final MonetPeer sent = MonetPeer.fromByte(new BytesReader(bw.toByteArray()));

		bw.reset();
		sent.ToStream(bw);
		final BytesReader br = new BytesReader(bw.toByteArray());
		final MonetPeer cached = MonetPeer.fromByte(br);
		assertEquals(0, br.available());

		for (final MonetPeer p : new MonetPeer[] { sent, cached }) {
			assertEquals(70001, p.getIntId());
			assertEquals("Alicé 東京", p.getDisplay());
			assertEquals("P1234", p.getPin());
			assertTrue(p.isBlocked());
			assertTrue(p.supportGroupChat() && p.supportSendPicture() && !p.supportSendNudge());
			assertEquals(1500000000000L, p.GetLastLoginTime());
		}
	}
}
