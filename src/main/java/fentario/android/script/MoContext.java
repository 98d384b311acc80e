/*
 * Holds the execution state of one script run: an instruction pointer plus three banks of 32
 * registers, one each for ints, strings and arrays, all indexed 0 to 31. The constructor fills
 * them with 0, empty strings and nulls. copy() snapshots the state into a fresh context, clear()
 * releases it, and dump() renders it as text for diagnostics.
 */
package fentario.android.script;

class MoContext
{
	int insPtr = 0;

	int[] vecRegInt = new int[32];

	String[] vecRegStr = new String[32];

	MoArray[] vecRegArray = new MoArray[32];

	public MoContext()
	{
		for (int i = 0; i < 32; i++)
		{
			vecRegInt[i] = 0;
			vecRegStr[i] = "";
			vecRegArray[i] = null;
		}
	}

	/**
	 * After this runs, all three register arrays are null, so a later copy() or dump() on this
	 * context throws NullPointerException.
	 */
	final void clear()
	{
		vecRegInt = null;
		for (int i = 0; i < 32; i++)
		{
			vecRegStr[i] = null;
			vecRegArray[i] = null;
		}
		vecRegStr = null;
		vecRegArray = null;
	}

	final MoContext copy()
	{
		MoContext ret = new MoContext();

		ret.insPtr = this.insPtr;
		for (int i = 0; i < 32; i++)
		{
			ret.vecRegInt[i] = this.vecRegInt[i];
			ret.vecRegStr[i] = this.vecRegStr[i];
			// Only the reference is copied, so both contexts share each MoArray and a change made
			// through one is seen by the other.
			ret.vecRegArray[i] = this.vecRegArray[i];
		}

		return ret;
	}

	final String dump()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("====Context Information====\n");

		buf.append("[Instruction Pointer] : ");
		// Prints one less than the stored pointer, so an insPtr of 5 shows as 4.
		buf.append(insPtr - 1);
		buf.append("\n");

		buf.append("[Integer Registers] :\n");
		int i;
		for (i = 0; i < 32; i++)
		{
			buf.append("\t").append(i).append(" -> ").append(vecRegInt[i]).append("\n");
		}

		buf.append("[String Registers] :\n");
		for (i = 0; i < 32; i++)
		{
			buf.append("\t").append(i).append(" -> ");
			if (null != vecRegStr[i])
			{
				buf.append(vecRegStr[i]);
			}
			else
			{
				buf.append("0x00");
			}
			buf.append("\n");
		}

		buf.append("[Array Registers] :\n");
		for (i = 0; i < 32; i++)
		{
			buf.append("\t").append(i).append(" -> ");
			if (null != vecRegArray[i])
			{
				// If rendering throws ArrayDTMismatch, that register's line keeps just its index
				// and arrow.
				try
				{
					buf.append(vecRegArray[i].toStr());
				}
				catch (ArrayDTMismatch e)
				{
				}
			}
			else
			{
				buf.append("0x00");
			}
			buf.append("\n");
		}

		return buf.toString();
	}
}
