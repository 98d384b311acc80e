/*
 * Holds one progress dialog's settings and takes a fresh id from MoProgress's counter at
 * construction.
 */
package fentario.android.local.dialog;

public class ProgressWrapper {
	public int cancelTaskId = -1;
	public String title = null;
	public int progressId = 0;
	public boolean cancel = true;
	public int initProgress = 0;
	public boolean intermediate = true;

	public ProgressWrapper() {
		super();
		progressId = MoProgress.getUniqueID();
	}

	public void clear() {
		title = null;
	}
}
