/*
 * Builds the splash page from up to three logo bitmaps: a centred one, plus a top and a bottom one
 * when the toplogo and btmlogo string resources equal "1". logoFlag is static, so bits set by one
 * construction stay set for later ones. A single Cancel menu entry and the right menu both lead to
 * the welcome page. clear() removes the views and recycles the bitmaps.
 */
package fentario.android.local;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class LogoPage extends RelativeLayout implements IPage {
	public static final int HAS_TOP_LOGO = 1, HAS_CENTRAL_LOGO = 2, HAS_BOTTOM_LOGO = 4;
	/**
	 * Starts with HAS_CENTRAL_LOGO; the constructor only ORs bits in and never clears them.
	 */
	private static int logoFlag = 2;
	private int flag = PageFlags.SPLASH_PAGE;
	private ArrayList<MoMenuItem> menu = null;
	private Bitmap topBmp = null;
	private Bitmap ctrBmp = null;
	private Bitmap btmBmp = null;

	public LogoPage() {
		super(StaticReg.appCtx);
		if (Util.stringEqual(StaticReg.appCtx.getString(R.string.toplogo),
				"1")) {
			logoFlag |= HAS_TOP_LOGO;
		}
		if (Util.stringEqual(StaticReg.appCtx.getString(R.string.btmlogo),
				"1")) {
			logoFlag |= HAS_BOTTOM_LOGO;
		}
		create();
	}

	/**
	 * Calling create again adds another set of views and replaces the bitmap fields and the menu.
	 */
	public void create() {
		// Each logo is decoded only when its bit is set, and its bitmap is kept in a field so
		// clear() can recycle it.
		if (HAS_CENTRAL_LOGO == (logoFlag & HAS_CENTRAL_LOGO)) {
			ImageView logoCtr = new ImageView(StaticReg.appCtx);
			ctrBmp = UIUtil.decode(R.drawable.logoctr);
			logoCtr.setImageBitmap(ctrBmp);
			RelativeLayout.LayoutParams lctr = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lctr.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(logoCtr, lctr);
		}
		if (HAS_TOP_LOGO == (logoFlag & HAS_TOP_LOGO)) {
			ImageView logoTop = new ImageView(StaticReg.appCtx);
			topBmp = UIUtil.decode(R.drawable.logotop);
			logoTop.setImageBitmap(topBmp);
			RelativeLayout.LayoutParams ltop = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ltop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(logoTop, ltop);
		}
		if (HAS_BOTTOM_LOGO == (logoFlag & HAS_BOTTOM_LOGO)) {
			ImageView logoBtm = new ImageView(StaticReg.appCtx);
			btmBmp = UIUtil.decode(R.drawable.logobtm);
			logoBtm.setImageBitmap(btmBmp);
			RelativeLayout.LayoutParams ltbm = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ltbm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(logoBtm, ltbm);
		}
		menu = new ArrayList<MoMenuItem>();
		MoMenuItem item = new MoMenuItem();
		item.action = "local:ShowWelcome";
		item.display = TSLProxy.trans("Cancel");
		item.iconId = android.R.drawable.ic_menu_close_clear_cancel;
		menu.add(item);
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return menu;
	}

	@Override
	public boolean performMenu(int menuId) {
		// The menu holds only the Cancel entry, whose action leads to the welcome page.
		MoMenuItem item = MoMenuItem.findMenuById(menu, menuId);
		CMDWrapper.executeCmds(item.action, null, 2);
		return true;
	}

	@Override
	public boolean rightMenu() {
		CMDWrapper.showWelcome(2);
		return true;
	}

	@Override
	public int getPageFlag() {
		return flag;
	}

	@Override
	public void clear() {
		// Views are removed before recycling so no ImageView still shows a recycled bitmap;
		// nulling the fields makes a second clear() skip recycling.
		this.removeAllViews();
		if (topBmp != null)
			topBmp.recycle();
		if (ctrBmp != null)
			ctrBmp.recycle();
		if (btmBmp != null)
			btmBmp.recycle();
		topBmp = null;
		ctrBmp = null;
		btmBmp = null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setPageFlag(int flag) {
		;
	}

	@Override
	public void RequestInitFocus() {
		;
	}

	@Override
	public void OnAttached() {
	}
}
