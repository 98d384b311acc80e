/*
 * Turns the path in str into a serialized array of the file's path, name, size and modification
 * time, then hands it to the VM callback; a null str sends nothing.
 */
package fentario.android.asyntask.vm;

import java.io.File;

import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;

public class FileSelectTask extends VMCallbackTask
{
	public FileSelectTask(int vm, int ip)
	{
		super(vm, ip, 16711682);
	}

	@Override
	public void perform()
	{

		if ( str != null )
		{
			File file = new File(str);
			MoArray array = new MoArray();
			array.setKeyValue("path", file.getAbsolutePath());
			array.setKeyValue("name", file.getName());
			array.setKeyValue("size", (int) file.length());
			array.setKeyValue("lastModified", Long.toString(file.lastModified()));

			try
			{
				str = array.toStr();
			}
			catch (ArrayDTMismatch e)
			{
				// If the array cannot be serialized, the callback still runs, carrying an empty
				// string.
				str = "";
			}
			array.clear();

			super.perform();
		}
		// This runs on both branches, so after a callback it clears a task the base has already
		// cleared.
		clear();
	}

}
