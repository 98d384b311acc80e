/*
 * Builds the loading screen: a translated Loading banner pinned to the bottom and, on the first
 * page built while the agent runs over HTTP with the logo option on, a centred logo. A static flag
 * lets that logo appear at most once per process. The Quit menu is offered only when history
 * cannot go back. The right menu either logs out from the home stack, showing the login page first
 * when a profile bit is clear, or steps history back.
 */
package fentario.android.local;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.history.HistoryProxy;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.NetworkProxy;
import fentario.android.sys.TSLProxy;

public class LoadingPage extends RelativeLayout implements IPage {
	public static final int FIRST_MOWEB_LOADING = 1;
	private static boolean toShowLogoAt1stMoWebLoading = true;
	private int flag = PageFlags.LOADING_PAGE;
	private TextView infor;
	private ImageView logo = null;
	private ArrayList<MoMenuItem> menu = null;
	private static final int INFOR_ID = 0x0000ffe1;

	private LoadingPage(Context context, int inforType) {
		super(context);
		// The static flag is read and cleared on every construction, so only the first page
		// created can show the logo, even if that page was built while the agent was not over
		// HTTP.
		boolean toShow = toShowLogoAt1stMoWebLoading & NetworkProxy.i().isMoAgentHttp();
		toShowLogoAt1stMoWebLoading = false;
		infor = new TextView(context);
		infor.setPadding(0, 10, 0, 10);
		infor.setBackgroundColor(0x22888888);
		infor.setGravity(Gravity.CENTER);
		infor.setTextColor(0xFF1A4D80);
		infor.setTextSize(UIC.LARGE_FONT);
		infor.setText(TSLProxy.trans("Loading"));
		infor.setId(INFOR_ID);
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(infor, blp);
		if (toShow && OptionFlag.showLogoIn1stLoadingWeb()) {
			logo = new ImageView(context);
			logo.setImageResource(R.drawable.logoctr);
			logo.setAdjustViewBounds(true);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(logo, rlp);
		}
		initLoadHomeMenu();
	}

	public static LoadingPage i(int inforType) {
		LoadingPage pg = new LoadingPage(StaticReg.appCtx, inforType);
		return pg;
	}

	public static LoadingPage i() {
		LoadingPage pg = new LoadingPage(StaticReg.appCtx, 0);
		return pg;
	}

	private final void initLoadHomeMenu() {
		menu = new ArrayList<MoMenuItem>();
		MoMenuItem i = new MoMenuItem();
		i.display = TSLProxy.trans("Quit");
		i.action = "local:Quit";
		i.iconId = android.R.drawable.ic_menu_close_clear_cancel;
		menu.add(i);
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// With history to go back to no menu is offered and null is returned.
		if (!HistoryProxy.i().Backable()) {
			return menu;
		}
		return null;
	}

	@Override
	public boolean performMenu(int menuId) {
		// A visible item's action is run; an unknown id does nothing but still counts as handled.
		MoMenuItem i = MoMenuItem.findMenuById(menu, menuId);
		if (i != null && i.visible()) {
			CMDWrapper.executeCmds(i.action, null, 2);
		}
		return true;
	}

	@Override
	public boolean rightMenu() {
		if (HistoryProxy.i().IsHomeStack()) {
			// The test is true when bit 0x10 of ProfileFlags is clear, and only then is the login
			// page shown; logout runs either way.
			if ((ConfigProxy.ProfileFlags & 0x10) != 16) {
				CMDWrapper.showLogin(2);
			}
			CMDWrapper.logout(4097);
		} else {
			// Outside the home stack the right menu just steps back in history.
			CMDWrapper.historyBack(0);
		}
		return true;
	}

	@Override
	public int getPageFlag() {
		return flag;
	}

	@Override
	public void clear() {
		// Drops only the banner reference; the views stay attached.
		infor = null;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("Loading");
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
