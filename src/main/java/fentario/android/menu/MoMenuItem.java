/*
 * One menu entry with a label, action, icon, optional submenus and an optional bound button. Each
 * construction takes the next id from a static counter starting at 0x0F0000FF, and findMenuById
 * searches a list and its submenus for that id.
 */
package fentario.android.menu;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.smartview.items.MoButton;

public class MoMenuItem {
	public static final int VISIBLE = 0;
	public static final int INVISIBLE = 1;

	private static int curId = 0x0F0000FF;
	public int priority;

	private int flag;

	public String display;
	public String action;
	public int iconId;

	public int fPageID;

	// sub menu items
	public ArrayList<MoMenuItem> SubMenus;

	private int itemId;

	public MoButton BindedButton;

	public MoMenuItem() {
		flag = 0;

		display = null;
		action = null;
		iconId = MenuProxy.DEFAULT_ICON;

		fPageID = 0;

		BindedButton = null;
		itemId = curId++;

		SubMenus = null;
	}

	/**
	 * INVISIBLE is bit 1 and VISIBLE is 0, so show only clears the bit, and visible is true when
	 * the bit is clear.
	 */
	public void hide(){
		flag |= INVISIBLE;
	}

	public void show(){
		flag &= ~INVISIBLE;
		flag |= VISIBLE;
	}

	public boolean visible(){
		return (flag & INVISIBLE) == VISIBLE;
	}

	public int getId() {
		return itemId;
	}

	public MoMenuItem(int pageId, MoButton bt) {
		this();

		this.fPageID = pageId;
		this.display = bt.GetValue(); // to support more
		this.action = bt.GetURL(); // to support more
		if (this.action != null && this.action.endsWith(".reload()")) {
			this.iconId = R.drawable.refresh;
		}

		this.BindedButton = bt;
	}

	/**
	 * Clears submenus depth first and unlinks the bound button from its parent before dropping it.
	 */
	public void clear() {
		display = null;
		action = null;
		fPageID = 0;

		if (SubMenus != null) {
			for (MoMenuItem item : SubMenus) {
				item.clear();
			}
			SubMenus.clear();
			SubMenus = null;
		}

		if (BindedButton != null) {
			BindedButton.SetParent(null);
			BindedButton = null;
		}
	}

	/**
	 * Checks every item at this level before recursing into submenus in order, and returns the
	 * first match or null.
	 */
	public static MoMenuItem findMenuById(ArrayList<MoMenuItem> menu, int id) {
		if (menu != null) {
			for (MoMenuItem mmi : menu) {
				if (mmi.getId() == id) {
					return mmi;
				}
			}

			for (MoMenuItem mmi : menu) {
				if (mmi.SubMenus == null)
					continue;
				MoMenuItem res = MoMenuItem.findMenuById(mmi.SubMenus, id);
				if (res != null) {
					return res;
				}
			}
		}

		return null;
	}

}
