/*
 * Switches the active carrier to the one named by the task's integer argument.
 */
package fentario.android.asyntask;

import fentario.android.carrier.Carrier;

public class SwitchCarrierTask extends BaseTask {

	public SwitchCarrierTask() {
		super(0);
	}

	@Override
	public void perform() {
		Carrier.switchCarrier(arg);
	}

}
