/*
 * Settings for ConfirmDialog; a -1 task id runs nothing, and null texts get defaults or are left
 * out.
 */
package fentario.android.local.dialog;

public class ConfirmWrapper
{
	public int okTaskId	 = -1;
	public int canTaskId = -1;
	public int neutralId = -1;
	
	public String	OKText = null;
	public String	CancelText = null;
	public String	NeutralText = null;
	public String	title = null;
	public String	message = null;
}
