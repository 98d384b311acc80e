/*
 * Extends a push entry with flags and a parameter string. Instances are built only through Parse,
 * which reads the fields from a BytesReader.
 */
package fentario.android.push;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;

public class PushedItemEx extends PushedItem
{
	public static final int FLAGS_NORMAL = 0x0;
	public static final int FLAGS_ALERT_NOT_ALIVE_OR_NOT_LISTENED = 0x1;
	public static final int FLAGS_ALERT_NOT_ALIVE_ONLY = 0x2;
	public static final int FLAGS_ALERT_ONLY_LISTENED_AND_ALIVE = 0x3;//3 is (FLAGS_ALERT_NOT_ALIVE_OR_NOT_LISTENED | FLAGS_ALERT_NOT_ALIVE_ONLY)

	public final int PushFlags;
	public final String PushParameters;

	public String GetPort()
	{
		return port;
	}

	private PushedItemEx(String pageUrl, String pushIconUrl, String pushPort, String message, int flag, String param)
	{
		super(pageUrl, pushIconUrl, pushPort, message);
		PushFlags = flag;
		PushParameters = param;
	}

	/**
	 * Reads the port, message, icon URL, page URL, one flag byte and the parameter in that fixed
	 * order. A ParseException at any field returns null, so callers must check for it.
	 */
	public static PushedItemEx Parse(BytesReader brd)
	{
		PushedItemEx rValue = null;
		try
		{
			String pushPort = brd.readVarchar();
			String message = brd.readShortString();
			String pushIconUrl = brd.readShortString();
			String pageUrl = brd.readShortString();
			int flags = brd.readByte();
			String param = brd.readString();
			rValue = new PushedItemEx(pageUrl, pushIconUrl, pushPort, message, flags, param);
		}
		catch (ParseException e)
		{
		}
		return rValue;
	}
}
