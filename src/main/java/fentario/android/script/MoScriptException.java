/*
 * Declares a checked exception type for script errors that adds no fields or methods.
 */
package fentario.android.script;

public class MoScriptException extends Exception {

}
