/*
 * Contract for receiving a UI task as a code and an object.
 */
package fentario.android.framework;

public interface IUiTaskHandler {
	void handleUITask(int what,Object obj);
}
