/*
 * Puts the fetched number from str into the SMS item's recipient and hands the item to SMSProxy;
 * the item must be non-null when performed.
 */
package fentario.android.asyntask;

import fentario.android.sms.SMSItem;
import fentario.android.sms.SMSProxy;

/**
 * Fetch protocol number to send sms
 */
public class SMSFetchNumberTask extends BaseTask {
	private SMSItem item = null;

	public SMSFetchNumberTask(SMSItem item) {
		super(SMS_GET_NUMBER);
		this.item = item;
	}

	@Override
	public void perform() {
		item.to = str;
		SMSProxy.performTask(item);
	}

	@Override
	public void clear() {
		item = null;
		super.clear();
	}
}
