/*
 * Callback notified when a group expands or collapses.
 */
package fentario.android.IM.data;

public interface IGroupStateListener 
{
	public void OnGroupStateChanged(boolean isExpanded);
}
