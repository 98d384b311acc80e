/*
 * A non-visual item that only collects raw bytes. Values for tags 1 to 20 are joined in the order
 * they arrive, and other tags are logged. It has no view, is never visible or focusable, and does
 * nothing in layout. Clone gives the copy its own array.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoByteCode extends SVItem {
	
	private byte[] fBytes;
	protected int fIndexRank;
	private static final byte MIN_BYTE_CODE = 1;
	private static final byte MAX_BYTE_CODE = 20;
	
	@Override
	protected void DoLayout(MoLayoutAttrs aLayout) {
		
	}

	@Override
	protected void ParseSpecificAttribute(byte aTag, byte[] aValue) {
		if(aTag >= MIN_BYTE_CODE && aTag <= MAX_BYTE_CODE){
			// The first value is kept by reference. Each later value makes a new joined array,
			// e.g. [a,b] then [c] gives [a,b,c].
			if(fBytes == null){
				fBytes = aValue;
			}
			else {
				byte[] _temp = new byte[fBytes.length + aValue.length];
				System.arraycopy(fBytes, 0, _temp, 0, fBytes.length);
				System.arraycopy(aValue, 0, _temp, fBytes.length, aValue.length);
				fBytes = _temp;
			}
		}
		else {
			MoLog.i("[SmartView MoByteCode]", "unknown attribute, tag=" + aTag);
		}
	}

	
	@Override
	public View getView() {
		return null;
	}

	public boolean GetFocusable() {
	   return false;
	}
	
	public byte[] GetBytes(){
		// Null until a tag from 1 to 20 has been parsed, and again after Clear.
		return fBytes;
	}

	public void SetNaitiveViewVisable(boolean aVisable) {
		//do nothing
	}

	@Override
	protected void Clear() {
		fBytes = null;
	}
	
	@Override
	protected SVItem clone(String aURL){
		MoByteCode _clone = new MoByteCode();
		if(fBytes != null){
			_clone.fBytes = fBytes.clone();
		}
		return _clone;
	}

	@Override
	protected int GetIndexRank() {
		return fIndexRank;
	}

	@Override
	protected void SetIndexRank(int aValue) {
		fIndexRank = aValue;	
	}
	
	@Override
	public boolean IsVisable() {
		return false;
	}
}
