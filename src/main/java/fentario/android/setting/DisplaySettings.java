/*
 * A Display Settings page: a LinearLayout that implements IPage but builds no views. It gives a
 * translated title, and the remaining page methods return null, 0 or false.
 */
package fentario.android.setting;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class DisplaySettings extends LinearLayout implements IPage {
	
	// Global
	private static final int ID_FONT_SIZE		= 0xEEFF0301;
	private static final int ID_IMAGE_QUALITY	= 0xEEFF0302;

	/**
	 * No orientation or child views are set, so the page shows nothing beyond its title.
	 */
	public DisplaySettings(Context context) {
		super(context);
	}

	@Override
	public void RequestInitFocus() {
	}

	@Override
	public void clear() {
		// clear() only removes children, which is harmless here because none are added.
		removeAllViews();
	}

	@Override
	public void OnAttached() {
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("Display Settings");
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void setPageFlag(int flags) {
	}

}
