/*
 * Contract a container implements for its sub-items. It adds and removes their views and receives
 * focus, state and input-finished notifications. It also indexes, inserts and removes items, opens
 * or closes blocks, receives item commands, and repaints, prepares and sets the initial focus.
 */
package fentario.android.smartview;

import android.view.View;

import fentario.android.smartview.items.MoBlock;

public interface ISubItemsContainer{

	/// SVItem will call AddView to add its View to its view container
	public void AddView(View v);

	public void RemoveView(View v);

	public void ItemFocused(SVItem item);
	
	public void ItemUnfocused(SVItem item);

	public void ItemStateChanged(SVItem item);
	
	public int IndexOfSubItem(SVItem item);
	
	public void InsertSubItem(SVItem item, int ind);

	public void RemoveSubItem(SVItem item, boolean restoreRuntimeFlags);
	
	public void SetBlockIsOpen(MoBlock logical, boolean op, boolean closeAll);
	
	public boolean OnItem(SVItem item, String cmd);
	
	public void ItemInputFinished(SVItem item);

	public void repaint();
	
	public void prepare();
	
	public boolean InitFocus();
}
