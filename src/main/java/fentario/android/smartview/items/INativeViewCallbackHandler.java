/*
 * Declares the callbacks from native views to their items: getCallbackFlags returns a bit mask of
 * events, and OnNativeCallback receives one event with its parameters.
 */
package fentario.android.smartview.items;

public interface INativeViewCallbackHandler
{
	public static final int ON_DRAW = 0x00000001;
	public static final int ON_FOCUS_CHANGED = 0x00000002;
	public static final int ON_TEXT_CHANGED = 0x00000004;
	public static final int ON_SELECTION_CHANGED = 0x00000008;
	public static final int ON_INPUT_FINISHED = 0x00000010;

	public int getCallbackFlags();
	public void OnNativeCallback( int eventType , Object[] params );
}
