/*
 * When performed, marks the wrapped task as cancelled; a null target makes this do nothing.
 */
package fentario.android.asyntask;

public class GeneralCancelTask extends BaseTask {
	private BaseTask task = null;
	public GeneralCancelTask(BaseTask tk) {
		super(UNSPECIFIED);
		task = tk;
	}
	
	@Override
	public void perform() {
		if (task != null)
			task.cancel();
	}
}
