/*
 * Callbacks a tab item uses to register itself, open a URL, check whether it is current, and
 * request a redraw.
 */
package fentario.android.smartview.tab;

public interface ITabItemCallbackHandler
{
	public void RegisterTabItem(long hwnd, MoTabItem ctrl);
	public void SVTabOpenUrl(MoTabItem callerTab, String url, boolean ifLock, byte[] postDat);
	public boolean IsCurrent(MoTabItem callerTab);
	public void postInvalidate();
}
