/*
 * Contract for objects that can be cleared.
 */
package fentario.android.framework;

public interface IClearable {
	void Clear();
}
