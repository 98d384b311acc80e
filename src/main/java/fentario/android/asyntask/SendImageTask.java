/*
 * Abstract base that tags image-sending tasks with the SEND_IMAGE_TASK type.
 */
package fentario.android.asyntask;

public abstract class SendImageTask extends BaseTask {
	public SendImageTask() {
		super(SEND_IMAGE_TASK);
	}
}
