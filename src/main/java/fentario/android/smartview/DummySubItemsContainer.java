/*
 * A stand-alone ISubItemsContainer that ignores every call. Its methods return -1 from
 * IndexOfSubItem and false from OnItem and InitFocus, and do nothing otherwise. The private
 * constructor leaves the static field i as the only instance.
 */
package fentario.android.smartview;

import android.view.View;

import fentario.android.smartview.items.MoBlock;

public class DummySubItemsContainer implements ISubItemsContainer{

	public final static DummySubItemsContainer i = new DummySubItemsContainer();
	
	private DummySubItemsContainer(){
		
	}
	
	public void AddView(View v) {
	}

	/**
	 * -1 is the result for any item, since this container holds none.
	 */
	public int IndexOfSubItem(SVItem item) {
		return -1;
	}

	public void InsertSubItem(SVItem item, int ind) {
	}

	public void ItemFocused(SVItem item) {
	}
	
	public void ItemStateChanged(SVItem item){
	}

	public void ItemUnfocused(SVItem item) {
	}

	public boolean OnItem(SVItem item, String cmd) {
		return false;
	}

	public void RemoveSubItem(SVItem item, boolean needsRepaint) {
	}

	public void RemoveView(View v) {
	}

	public void SetBlockIsOpen(MoBlock logical, boolean op, boolean closeAll) {
		
	}

	public void prepare() {
	}

	public void repaint() {
	}

	public void ItemInputFinished(SVItem item) {
	
	}
	
	public boolean InitFocus(){
		return false;
	}
}
