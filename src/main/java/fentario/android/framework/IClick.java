/*
 * Contract exposing a click's action, confirm text and HTML id.
 */
package fentario.android.framework;

public interface IClick {
	public String getAction();
	public String getConfrim();
	public String getHtmlId();
}
