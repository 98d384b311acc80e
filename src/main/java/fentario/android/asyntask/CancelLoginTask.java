/*
 * When performed, shows the login page with code 4096 unless bit 0x10 of ProfileFlags is set, then
 * unregisters itself.
 */
package fentario.android.asyntask;

import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;

public class CancelLoginTask extends BaseTask {
	public CancelLoginTask() {
		super(UNSPECIFIED);
	}

	@Override
	public void perform() {
		if ((ConfigProxy.ProfileFlags & 0x10) != 0x10)
			CMDWrapper.showLogin(4096);
		clear();
	}
}
