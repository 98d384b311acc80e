/*
 * Base callback task for script VMs. perform forwards str and arg to ProcessMgr.asyncCall for the
 * stored VM id and address, adding obj cast to MoArray when array mode is on. It then clears the
 * task.
 */
package fentario.android.asyntask.vm;

import fentario.android.asyntask.BaseTask;
import fentario.android.script.MoArray;
import fentario.android.script.ProcessMgr;

public class VMCallbackTask extends BaseTask
{
	protected int vmId = 0;

	protected int vmIp = 0;

	/**
	 * Off by default. When it is on, obj must be null or an MoArray, or the cast in perform
	 * throws.
	 */
	private boolean arrayMode = false;

	public final boolean isArrayCallbackMode()
	{
		return arrayMode;
	}

	public final void setArrayCallBackMode(boolean f)
	{
		arrayMode = f;
	}

	public VMCallbackTask(int vId, int ip, int taskType)
	{
		super(taskType);
		vmId = vId;
		vmIp = ip;
	}


	// override function

	public void perform()
	{
		if (arrayMode)
		{
			ProcessMgr.asyncCall(vmId, vmIp, str, arg, (MoArray) obj);
		}
		else
		{
			ProcessMgr.asyncCall(vmId, vmIp, str, arg, null);
		}
		this.clear();
	}
}
