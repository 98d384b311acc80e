/*
 * Ordered list of name/value string pairs. push appends a new MoPair to the backing Vector, and
 * get and size read it by index.
 */
package fentario.android.payload;

import java.util.Vector;

public class MoPairValues {
	public Vector<MoPair> vec;
	
	public MoPairValues() {
		 vec = new Vector<MoPair>();
	}
	
	public class MoPair {
		public String name;
		public String value;
	}
	
	/**
	 * An out-of-range index throws, as Vector.get does.
	 */
	public MoPair get(int i){
		return vec.get(i);
	}
	
	public int size() {
		return vec.size();
	}
	
	public void push(String name, String val) {
		MoPair pair = new MoPair();
		pair.name = name;
		pair.value = val;
		vec.add(pair);
	}
	
}
