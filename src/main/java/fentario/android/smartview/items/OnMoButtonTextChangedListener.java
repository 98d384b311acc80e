/*
 * Listener called with the MoButton whose text changed.
 */
package fentario.android.smartview.items;

public interface OnMoButtonTextChangedListener  {
	public void OnMoButtonTextChanged(MoButton button);
}
