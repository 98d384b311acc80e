/*
 * Sends a response string and its request id to a VM address as two arguments of type 1, then
 * clears the request id. matchId lets a caller pick out the task by its numeric message id.
 */
package fentario.android.asyntask.vm;

import java.util.LinkedList;

import fentario.android.script.MoArgument;
import fentario.android.script.ProcessMgr;

public class SendRawRequestTask extends VMCallbackTask
{
	private int msgId = 0;

	private String reqId = null;

	public final boolean matchId(int value)
	{
		return msgId == value;
	}

	public SendRawRequestTask(int vm, int ip, String reqId, int msgId)
	{
		super(vm, ip, 0);

		this.reqId = reqId;
		this.msgId = msgId;
	}

	@Override
	public void perform()
	{
		LinkedList<MoArgument> params = new LinkedList<MoArgument>();
		MoArgument a = new MoArgument((byte) 1, this.str);
		params.add(a);
		a = new MoArgument((byte) 1, this.reqId);
		params.add(a);
		// This uses the list-based asyncCall overload, so neither arg nor array mode takes part in
		// the call.
		ProcessMgr.asyncCall(vmId, vmIp, params);
		params.clear();
		this.clear();
	}

	@Override
	public void clear()
	{
		reqId = null;
		super.clear();
	}
}
