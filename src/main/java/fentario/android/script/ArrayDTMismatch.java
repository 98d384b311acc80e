/*
 * Declared by MoArray.toStr; FriendSelectActivity catches it to cancel selection.
 */
package fentario.android.script;

public class ArrayDTMismatch extends MoScriptException {

    public ArrayDTMismatch(){
        super();
    }
}
