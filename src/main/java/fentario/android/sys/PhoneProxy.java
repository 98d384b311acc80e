/*
 * Answers a PhoneGetInfoTask with a key-value array: the screen size and device ID come from
 * system services, while the alpha, heap and battery entries are fixed strings. It then runs the
 * task and clears it.
 */
package fentario.android.sys;

import fentario.android.asyntask.vm.PhoneGetInfoTask;
import fentario.android.log.MoLog;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;

public class PhoneProxy {
	public final static void prcTask(PhoneGetInfoTask tk)
	{
		MoArray ar = new MoArray();
		ar.setKeyValue("type", "phone");
		ar.setKeyValue("screenWidth", //
				ServiceProxy.getWindowService().getDefaultDisplay().getWidth());
		ar.setKeyValue("screenHeight", //
				ServiceProxy.getWindowService().getDefaultDisplay().getHeight());
		ar.setKeyValue("alphaLevels", "0");
		ar.setKeyValue("totalHeap", "0");
		ar.setKeyValue("freeHeap", "0");
		ar.setKeyValue("batteryLevel", "50");
		ar.setKeyValue("imei", ServiceProxy.getTelephonyService().getDeviceId());

		// Array-mode tasks get the array itself; otherwise the array is serialized with toStr and
		// emptied, and a serialization error is only logged before the task runs.
		if (tk.isArrayMode()) {
			tk.setObject(ar);
		} else {
			try {
				tk.setString(ar.toStr());
				ar.clear();
			} catch (ArrayDTMismatch e) {
				MoLog.e("[PhoneProxy]", e.toString());
			}
		}
		tk.perform();
		tk.clear();
	}
}
