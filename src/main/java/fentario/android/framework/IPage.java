/*
 * Contract for a page with title, flags, focus, attach callback and menu.
 */
package fentario.android.framework;

import java.util.ArrayList;

import fentario.android.menu.MoMenuItem;

public interface IPage {
	String getTitle();
	void clear();
	boolean rightMenu();
	int getPageFlag();
	void setPageFlag(int flag);
	void RequestInitFocus();
	void OnAttached();
	ArrayList<MoMenuItem> getMenu();
	boolean performMenu(int menuId);
}
