package fentario.android.script;

import java.io.IOException;
import java.io.StringReader;

import fentario.android.common.ParseException;
import fentario.android.common.Util;

/**
 * One entry of a MoArray: an optional key and a value whose kind is kept in type. Each setter
 * changes type and value together, which the getters rely on.
 */
public class MoArrayItem
{
	public final static byte DT_UNKOWN = 0;

	public final static byte DT_STR = 1;

	public final static byte DT_INT = 2;

	public final static byte DT_ARRAY = 3;

	private String key = null;

	private byte type = DT_UNKOWN;

	private Object value = null;

	public final byte getType()
	{
		return type;
	}

	public final String getKey()
	{
		return key;
	}

	public final boolean matchKey(String keyname)
	{
		return Util.stringEqual(keyname, key);
	}

	public final void setKey(String in_key)
	{
		key = in_key;
	}

	public final void setInt(int in_num)
	{
		type = DT_INT;
		value = new Integer(in_num);
	}

	public final void setString(String in_str)
	{
		type = DT_STR;
		value = in_str;
	}

	public final void setArray(MoArray in_ar)
	{
		type = DT_ARRAY;
		value = in_ar;
	}

	public final int getInt() throws ArrayDTMismatch
	{
		if (type != DT_INT || (!(value instanceof Integer)))
		{
			throw new ArrayDTMismatch();
		}
		return ((Integer) value).intValue();
	}

	public final String getString() throws ArrayDTMismatch
	{
		String ret = "";

		if (type != DT_STR)
		{
			throw new ArrayDTMismatch();
		}

		if (null == value)
		{
			ret = "";
		}
		else if (value instanceof String)
		{
			ret = (String) value;
		}
		else
		{
			throw new ArrayDTMismatch();
		}

		return ret;
	}

	public final MoArray getArray() throws ArrayDTMismatch
	{
		if (type != DT_ARRAY || (!(value instanceof MoArray)))
		{
			throw new ArrayDTMismatch();
		}
		return (MoArray) value;
	}

	/**
	 * type is kept, so a cleared DT_STR item reads back as "" while getInt and getArray throw.
	 */
	public final void clear()
	{
		key = null;
		value = null;
	}

	/**
	 * Bit 2 of flag drops key and colon: for value 5, flag 2 gives 5 and flag 0 puts the quoted
	 * key and a colon first. DT_UNKOWN writes no value text.
	 */
	public final String toStr(int flag) throws ArrayDTMismatch
	{
		StringBuffer buf = new StringBuffer();

		// bit 2 of the flag means value only, without key and separator
		boolean val_only = ((2 == (flag & 2)) ? true : false);

		// 1 - write key title
		if (key != null && !val_only)
		{
			buf.append('"');
			buf.append(ScriptUtil.toQuotedString(key));
			buf.append('"');
		}

		// 2 - write seperator
		if (!val_only)
		{
			// Written even with a null key, so a keyless item prints as ":5".
			buf.append(':');
		}

		// 3 - write value
		String tmp;
		MoArray ar;
		switch (type)
		{
			case DT_INT:
				buf.append(getInt());
				break;
			case DT_STR:
				buf.append('"');
				buf.append(ScriptUtil.toQuotedString(getString()));
				buf.append('"');
				break;
			case DT_ARRAY:
				ar = getArray();
				tmp = ar.toStr();
				buf.append(tmp);
				break;
				
			default:
				break;
		}

		return buf.toString();
	}

	/**
	 * flag is read and written: flag[1] of 0 expects a key and ':' before the value, and flag[0]
	 * is set to 0 whenever a closing bracket is read, telling the caller the enclosing array has
	 * ended. Only spaces are skipped; end of input throws IOException.
	 */
	public final static MoArrayItem parse(StringReader br, int[] flag) throws IOException, ParseException
	{
		MoArrayItem item = new MoArrayItem();

		int ch = -1;
		while (true)
		{
			ch = br.read();
			if (-1 == ch)
			{
				throw new IOException();
			}
			if (ch != ' ')
			{
				break;
			}
		}

		// a closing bracket ends the enclosing array, there is no item
		if (ch == '}' | ch == ']')
		{
			flag[0] = 0; // force outside operation
			item = null;
		}
		else
		{
			// if no value only, means there is the key need to be parse
			// fetch title
			if (flag[1] == 0)
			{
				// Without a leading quote the key stays null, so ":5" still gives a keyless item.
				if (ch == '"')
				{
					String key = ScriptUtil.readQuotedString(br);
					item.setKey(key);

					while (true)
					{
						ch = br.read();
						if (-1 == ch)
						{
							throw new IOException();
						}
						if (ch != ' ')
						{
							break;
						}
					}
				}
				// if not value only, and no ':' follows, means a
				// invalid key
				// just return
				if (ch != ':')
				{
					flag[0] = 0; // force outside operation
					return null;
				}
				while (true)
				{
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
					if (ch != ' ')
					{
						break;
					}
				}
			}

			// fetch value
			if (ch == '"')
			{
				// this is a string value
				String val = ScriptUtil.readQuotedString(br);
				item.setString(val);
				// Every value branch also consumes the character after the value, whether ',' or a
				// closing bracket.
				while (true)
				{
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
					if (ch != ' ')
					{
						break;
					}
				}
				// if not terminated loop flag, still need to continue
				// parsing
				if (ch == '}' | ch == ']')
				{
					flag[0] = 0;
				}
			}
			else if (ch == '{')
			{
				// this is a nested array
				MoArray ar = new MoArray();
				ar.parse(br, 0);
				item.setArray(ar);
				while (true)
				{
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
					if (ch != ' ')
					{
						break;
					}
				}
				// if not terminated loop flag, still need to continue
				// parsing
				if (ch == '}' | ch == ']')
				{
					flag[0] = 0; // force outside
									// operation
				}
			}
			else if (ch == '[')
			{
				// this is a nested array
				MoArray ar = new MoArray();
				ar.parse(br, 2);
				item.setArray(ar);
				while (true)
				{
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
					if (ch != ' ')
					{
						break;
					}
				}
				// if not terminated loop flag, still need to continue
				// parsing
				if (ch == '}' | ch == ']')
				{
					flag[0] = 0; // force outside
									// operation
				}
			}
			else if (ch == "null".charAt(0))
			{
				StringBuilder buf = new StringBuilder();
				buf.append((char) ch);

				while (true)
				{
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
					// check if we already find the porpose chars
					if (ch == ',')
					{
						break;
					}
					if (ch == '}' | ch == ']')
					{
						flag[0] = 0;
						break;
					}
					buf.append((char) ch);
				}
				String test = buf.toString();
				// Text from 'n' up to ',' or a bracket, spaces included, must equal "null"
				// ignoring case to give an empty array; anything else leaves the item DT_UNKOWN.
				if ("null".equalsIgnoreCase(test))
				{
					item.setArray(new MoArray());
				}
			}
			else
			{
				int intVal = 0;
				// this is a number
				int ratio = 1;
				// The last sign seen wins and spaces are skipped: "-12," gives 12 * -1 = -12.
				do
				{
					// check if have sign chars between terminator
					if (ch == '-')
					{
						ratio = -1;
					}
					else if (ch == '+')
					{
						ratio = 1;
					}
					else if (ch == ' ')
					{
						// just skip at this moment
					}
					// check if we already find the porpose chars
					else if (ch == ',' | ch == '}' | ch == ']')
					{
						item.setInt(intVal * ratio);
						if (ch == '}' | ch == ']')
						{
							flag[0] = 0;
						}
						return item;
					}
					else
					{
						// Any other character is taken as a digit by its offset from '0'; the int
						// wraps on overflow.
						intVal *= 10;
						intVal += (ch - '0');
					}
					ch = br.read();
					if (-1 == ch)
					{
						throw new IOException();
					}
				} while (true);
			}
		}
		return item;
	}
}
