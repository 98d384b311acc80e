/*
 * Abstract holder for an ordered Vector of tag, data-type and value triples; each subclass decides
 * how setOption adds entries.
 */
package fentario.android.payload;

import java.util.Vector;

public abstract class OptionFields {
	public Vector<OptionItem> options = null;
	
	public OptionFields() {
		options = new Vector<OptionItem>();
	}
	
	public class OptionItem {
		public byte tag;
		public byte dataType;
		public byte[] value;
	}
	
	public int size() {
		return options.size();
	}
	
	public abstract void setOption(byte tag, byte dataType, byte[] value);

}
