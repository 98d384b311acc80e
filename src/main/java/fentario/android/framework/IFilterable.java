/*
 * Contract for objects that filter themselves by keyword.
 */
package fentario.android.framework;

public interface IFilterable {
	void FilterBy(String kw);
}
