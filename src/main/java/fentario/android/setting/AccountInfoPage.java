/*
 * A placeholder Account Info page: a ScrollView that implements IPage but adds no child views. It
 * supplies only a translated title; the other page methods return empty or false defaults.
 */
package fentario.android.setting;

import android.content.Context;
import android.widget.ScrollView;

import java.util.ArrayList;

import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class AccountInfoPage extends ScrollView implements IPage {

	
	/**
	 * Only the ScrollView itself is set up; no rows are added.
	 */
	public AccountInfoPage(Context context) {
		super(context);
	}

	@Override
	public void RequestInitFocus() {
	}

	@Override
	public void clear() {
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
		// The title is passed through TSLProxy.trans, so it follows the current translation.
		return TSLProxy.trans("Account Info");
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
