/*
 * MoScriptException subtype; the one-argument constructor stores its text in Msg, not the parent.
 */
package fentario.android.script;

public class DuplicateIdException extends MoScriptException {

    public String Msg = "";

    public DuplicateIdException(){
        super();
    }
    public DuplicateIdException(String msg){
        Msg = msg;
    }
}
