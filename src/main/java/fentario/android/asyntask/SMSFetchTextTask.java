/*
 * Puts the fetched text from str into the SMS item, marks it as not editable, and hands it to
 * SMSProxy.
 */
package fentario.android.asyntask;

import fentario.android.sms.SMSItem;
import fentario.android.sms.SMSProxy;

/**
 * Fetch protocol text to send sms
 */
public class SMSFetchTextTask extends BaseTask {
	private SMSItem item = null;

	public SMSFetchTextTask(SMSItem item) {
		super(UNSPECIFIED);
		this.item = item;
	}

	@Override
	public void perform() {
		item.text = str;
		item.noEdit = true;
		SMSProxy.performTask(item);
	}

	@Override
	public void clear() {
		item = null;
		super.clear();
	}
}
