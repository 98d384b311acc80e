/*
 * Decodes chatroom peers from a BytesReader in two forms. The group form is a counted list of
 * name, nick and status records followed by per-peer action menus. The single form has a name, a
 * nick and actions. Each peer owns its action items, and clear releases them.
 */
package fentario.android.IM;

import java.util.ArrayList;
import java.util.Vector;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;

public class ChtRoomPeer
{
	private static final String LOG_TAG = "[Chatroom Peer]";
	public static final byte USER_ACTIVE = 0;
	public static final byte USER_INACTIVE = 1;
	public static final byte USER_BUSY = 2;
	public static final byte USER_UNKNOWN = -1;

	public String name = null;
	public String nick = null;
	/**
	 * Only parseGroup reads a status; parseSingle leaves it USER_UNKNOWN.
	 */
	public byte status = USER_UNKNOWN;
	private Vector<MoMenuItem> actions = new Vector<MoMenuItem>();

	public Vector<MoMenuItem> getActions()
	{
		return actions;
	}

	public static ArrayList<ChtRoomPeer> parseGroup(BytesReader br)
	{
		ArrayList<ChtRoomPeer> vec = new ArrayList<ChtRoomPeer>();
		try
		{
			int i;
			int cnt = br.readShort();
			for(i = 0; i < cnt; i++)
			{
				ChtRoomPeer peer = new ChtRoomPeer();
				peer.name = br.readVarchar();
				peer.nick = br.readVarchar();
				peer.status = (byte)br.readByte();
				vec.add(peer);
			}
			// The action section count is capped at the peer count, so 5 entries for 3 peers reads
			// only 3, keeping vec.get in range.
			cnt = Math.min(br.readShort(), vec.size());
			for(i = 0; i < cnt; i++)
			{
				// The leading byte is the number of menu items for the peer at the same index.
				int stat = br.readByte();
				ChtRoomPeer peer = vec.get(i);
				for(int k = 0; k < stat; k++)
				{
					MoMenuItem item = new MoMenuItem();
					item.display = br.readVarchar();
					item.action =  br.readShortString();
					peer.actions.add(item);
				}
			}
		}
		catch(ParseException e)
		{
			// On a parse error, the peers read so far are still returned.
			MoLog.e(LOG_TAG,"Group Parsing Error",e);
		}
		return vec;
	}

	public static ChtRoomPeer parseSingle(BytesReader br)
	{
		ChtRoomPeer peer = new ChtRoomPeer();
		try
		{
			peer.name = br.readVarchar();
			peer.nick = br.readVarchar();
			int cnt = br.readByte();
			for(int i = 0; i < cnt; i++)
			{
				MoMenuItem item = new MoMenuItem();
				item.display = br.readVarchar();
				item.action =  br.readShortString();
				peer.actions.add(item);
			}
		}
		catch(ParseException e)
		{
			MoLog.e(LOG_TAG,"ChatRoomPeer Parsing Error",e);
			// Unlike parseGroup, a failure here yields null, so callers must check.
			peer = null;
		}
		return peer;
	}

	public void clear()
	{
		name = null;
		nick = null;
		for(MoMenuItem i:actions)
		{
			i.clear();
		}
		actions.clear();
		// After clear, getActions returns null.
		actions = null;
	}

	public final String getDisplay()
	{
		// The nick wins; the name is the fallback when no nick was read.
		return nick!=null ? nick: name;
	}
}
