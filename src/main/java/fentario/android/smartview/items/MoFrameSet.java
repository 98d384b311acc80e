/*
 * An SVItem with no native view, no layout, no attributes and nothing to clear; it only stores an
 * index rank. MoFrame holds a reference to one, and when set, skips building items and resolves
 * its icons.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoFrameSet extends SVItem {
	protected int fIndexRank;
		
	@Override
	public View getView() {
		return null; //no native view!
	}
	
	@Override
	public void SetNaitiveViewVisable(boolean v) {
		//do nothing!
	}

	@Override
	protected void Clear() {
		//do nothing
	}
	
	@Override
	protected SVItem clone(String htmlId) {
		// The copy starts with the default rank of 0.
		MoFrameSet rValue = new MoFrameSet();		
		return rValue;
	}

	@Override
	protected void DoLayout(MoLayoutAttrs layoutAttr) {
		//do nothing
	}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] value) {
		//do nothing
	}

	@Override
	protected int GetIndexRank() {
    	return fIndexRank;
    }
    
    @Override
	protected void SetIndexRank(int rank) {
    	fIndexRank = rank;
    }
}
