/*
 * Sends a result straight to a VM address through ProcessMgr.asyncCall, with an argument of zero,
 * then clears itself. It passes either the array in obj or the string in str. It extends BaseTask
 * with task type zero rather than VMCallbackTask.
 */
package fentario.android.asyntask.vm;

import fentario.android.asyntask.BaseTask;
import fentario.android.script.MoArray;
import fentario.android.script.ProcessMgr;

public class PhoneGetInfoTask extends BaseTask
{
	private int pid;
	private int ip;

	/**
	 * This is set by the constructor and never changed afterwards; it selects which payload
	 * perform sends.
	 */
	private boolean arrayMode = false;

	public final boolean isArrayMode()
	{
		return arrayMode;
	}

	public PhoneGetInfoTask(int vmId, int vmIp, boolean arrayMode)
	{
		super(0);

		this.pid = vmId;
		this.ip = vmIp;

		this.arrayMode = arrayMode;
	}

	public PhoneGetInfoTask(int vmId, int vmIp)
	{
		this(vmId, vmIp, false);
	}

	// override function

	public void perform()
	{
		if ( arrayMode )
		{
			ProcessMgr.asyncCall(pid, ip, null, 0, (MoArray) this.obj);
		}
		else
		{
			ProcessMgr.asyncCall(pid, ip, this.str, 0, null);
		}
		this.clear();
	}
}
