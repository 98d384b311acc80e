/*
 * MoScriptException subtype with no state of its own, built without arguments.
 */
package fentario.android.script;

public class ArrayNullException extends MoScriptException {

    public ArrayNullException(){
        super();
    }
}
