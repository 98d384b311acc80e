/*
 * Writes the stored string into the given text field. Any exception is swallowed and only logged
 * when debugging is enabled.
 */
package fentario.android.asyntask;

import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.smartview.items.TextFieldView;

public class PopupInputTask extends BaseTask {
	private TextFieldView view = null;
	
	public PopupInputTask(TextFieldView v) {
		super(UNSPECIFIED);
		view = v;
	}
	
	@Override
	public void perform() {
		if (view != null && str != null) {
			try {
				view.SetText(str, true);
			} catch (Exception ex) {
				if (OptionFlag.IsDebugEnabled()) 
					MoLog.e("PopupInputTask", "SetText", ex);
			}
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		view = null;
	}
}
