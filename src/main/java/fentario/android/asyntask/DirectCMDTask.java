/*
 * Runs a stored command string through CMDWrapper on its page, with an optional referrer and mode.
 */
package fentario.android.asyntask;

import fentario.android.command.CMDWrapper;

public class DirectCMDTask extends BaseTask {
	private String refer = null;

	public DirectCMDTask(int pageId, String cmd) {
		super(DIRECT_CMD_TASK);
		str = cmd;
		fPageId = pageId;
	}
	
	public DirectCMDTask(int pageId, String cmd, String ref, int mode) {
		super(DIRECT_CMD_TASK);
		str = cmd;
		arg = mode;
		refer = ref;
		fPageId = pageId;
	}

	@Override
	public void perform() {
		// Bits 1 and 0x1000 are always added to the mode; for example, mode 4 becomes 0x1005. A
		// null command runs nothing, but the task is still cleared.
		if (str != null)
			CMDWrapper.executeCmds(fPageId, str, refer, arg | 1 | 0x1000);
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		refer = null;
	}
}
