package fentario.android.IM.ui;

/**
 * A list section's key and its start position. The constructor always sets both.
 */
public class SectionMeta {
    public String key = null;       //section key
    public int posStart = -1;//start position of the section
    public SectionMeta(String k, int pos){
        key = k;
        posStart = pos;
    }
}
