/*
 * Callback contract that takes an SVItem and a command string and returns a boolean.
 */
package fentario.android.smartview;

public interface ICommandHandler {
	public boolean OnItem(SVItem item, String cmd);
}
