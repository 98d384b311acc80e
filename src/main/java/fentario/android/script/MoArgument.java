/*
 * Pairs a data-type byte with a value; clear drops the value but keeps the type.
 */
package fentario.android.script;

public class MoArgument {

    public MoArgument(byte dt, Object obj){
        dataType = dt;
        value = obj;
    }
    int insPtr = 0;
    byte dataType;
    Object value;
    
    public final void clear(){
        value = null;
    }
}
