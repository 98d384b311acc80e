/*
 * Declares a MoScriptException subtype that adds no fields or methods.
 */
package fentario.android.script;

public class StringNullException extends MoScriptException {
	
}
