/*
 * Builds the outgoing group-chat request packets: each static method fills a new MonetPacket and
 * sets its msgType and its payload. Every payload starts with an id string and two fixed bytes.
 * Message-type payloads then add the session id, the caller's msgId and a list of entries. Ids
 * come from MessageId, and the send methods also parse the caller's msgId into SendMsgId. A write
 * error is printed and the packet is still returned.
 */
package fentario.android.payload;

import java.io.IOException;
import java.util.ArrayList;

import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;

public class GroupChatPayload
{
	/**
	 * The private constructor means the class is only used through its static builders.
	 */
	private GroupChatPayload()
	{}

	public final static MonetPacket genSendText(long sessionId, int serviceId, String msgId,
	        String content)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;
		try
		{
			// A numeric msgId such as "1024" becomes SendMsgId 1024. A non-numeric or null string
			// throws NumberFormatException and leaves the packet's own default.
			pkt.SendMsgId = Long.parseLong(msgId);
		} catch (NumberFormatException e)
		{
			// keep the default id
		}

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();
			// The leading id is a fresh MessageId.getNextLId value written as decimal text,
			// separate from the caller's msgId that follows the session id.
			dos.writeVarChar(String.valueOf(MessageId.getNextLId()));
			dos.writeByte(0x2e);
			dos.write(0x0);
			dos.writeInt(0);

			dos.writeLong(sessionId);
			dos.writeVarChar(msgId);
			// Text writes 0 here; image, typing and nudge write 2, 4 and 5 at the same spot and
			// share the rest of the layout.
			dos.writeByte(0);
			dos.writeByte(2); // number of entries
			dos.writeByte(0);
			// The content forms the first entry. The second entry carries the current time in
			// seconds from Util.
			dos.writeShortString(content);

			dos.writeByte(1);
			dos.writeShort(4);
			dos.writeInt(Util.getCurtimeSeconds());

			// payload is assigned only after every write succeeds, so a failed build returns the
			// packet with whatever payload its constructor left.
			pkt.payload = dos.toByteArray();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// Close is tried in every case and its own failure is ignored, because the bytes are
			// already copied out or the build has already failed.
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genSendImage(long sessionId, int serviceId, String msgId,
	        byte[] binary)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;
		try
		{
			pkt.SendMsgId = Long.parseLong(msgId);
		} catch (NumberFormatException e)
		{
			// keep the default id
		}
		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			dos.writeVarChar(String.valueOf(MessageId.getNextLId()));
			dos.writeByte(0x2e);
			dos.writeByte(0x0);
			dos.writeInt(0);

			dos.writeLong(sessionId);
			dos.writeVarChar(msgId);

			dos.writeByte(2);
			dos.writeByte(2); // number of entries
			dos.writeByte(0);
			// The image bytes take the place of the text content and are written with
			// writeShortBytes.
			dos.writeShortBytes(binary);

			dos.writeByte(1);
			dos.writeShort(4);
			dos.writeInt(Util.getCurtimeSeconds());

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genSendTyping(long sessionId, int serviceId, String msgId)
	{
		MonetPacket pkt = new MonetPacket();
		// SendMsgId is not set from msgId here, and the leading id is MessageId.getNextSId used as
		// is.
		pkt.msgType = serviceId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();
			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x2e);
			dos.writeByte(0x0);
			dos.writeInt(0);

			dos.writeLong(sessionId);
			dos.writeVarChar(msgId);

			dos.writeByte(4);
			dos.writeByte(2); // number of entries
			dos.writeByte(0);
			// Typing and nudge write the same first entry, a short 1 then a byte 1, and differ
			// only in the byte before the entry count.
			dos.writeShort(1);
			dos.writeByte(1);

			dos.writeByte(1);
			dos.writeShort(4);
			dos.writeInt(Util.getCurtimeSeconds());

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genSendNudge(long sessionId, int serviceId, String msgId)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;
		try
		{
			pkt.SendMsgId = Long.parseLong(msgId);
		} catch (NumberFormatException e)
		{
			// keep the default id
		}
		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();
			dos.writeVarChar(String.valueOf(MessageId.getNextLId()));
			dos.writeByte(0x2e);
			dos.writeByte(0x0);
			dos.writeInt(0);

			dos.writeLong(sessionId);
			dos.writeVarChar(msgId);
			
			dos.writeByte(5);
			dos.writeByte(2); // number of entries
			dos.writeByte(0);
			dos.writeShort(1);
			dos.writeByte(1);

			dos.writeByte(1);
			dos.writeShort(4);
			dos.writeInt(Util.getCurtimeSeconds());

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genACKGroupMessage(long sessionId, int serviceId, String msgId,
	        byte type)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;
		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();
			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x2e);
			dos.writeByte(0x00);
			dos.writeInt(0);

			dos.writeLong(sessionId);
			dos.writeVarChar(msgId);
			// The ACK payload ends after one zero byte that follows msgId, with no entries or
			// timestamp.
			dos.writeByte(0);

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genCreateSession(String msgId)
	{
		MonetPacket pkt = new MonetPacket();
		// Create and get-all take the service id from ConfigProxy.groupChatSvcId instead of a
		// parameter.
		pkt.msgType = ConfigProxy.groupChatSvcId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			// The caller's msgId itself is the leading id, not one from MessageId, and no session
			// id follows the fixed bytes.
			dos.writeVarChar(msgId);
			dos.writeByte(0x28);
			dos.writeByte(0x00);

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genGetAllSessions()
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.groupChatSvcId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x29);
			dos.writeByte(0x00);

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genInviteUsers(long sessionId, int serviceId,
	        ArrayList<Integer> users)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x2a);
			dos.writeByte(0x00);

			dos.writeLong(sessionId);
			// The user count comes before the ids. For example, users [7, 9] gives writeShort(2),
			// writeInt(7), writeInt(9) after the session id. A null list or null element throws
			// inside the try, is caught and printed, and leaves payload unassigned.
			dos.writeShort(users.size());

			for (Integer user : users)
			{
				dos.writeInt(user);
			}

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genGetSessionUsers(long sessionId, int serviceId)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			// Session users and leave session share this layout (fresh short id, two fixed bytes,
			// session id) and differ only in the first fixed byte, 0x2b versus 0x2c.
			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x2b);
			dos.writeByte(0x00);

			dos.writeLong(sessionId);

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}

	public final static MonetPacket genLeaveSession(long sessionId, int serviceId)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = serviceId;

		BytesWriter dos = null;
		try
		{
			dos = new BytesWriter();

			dos.writeVarChar(MessageId.getNextSId());
			dos.writeByte(0x2c);
			dos.writeByte(0x00);

			dos.writeLong(sessionId);

			pkt.payload = dos.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			} catch (IOException e)
			{
			}
		}
		return pkt;
	}
}
