/*
 * Builds the network error page: a white vertical layout with a translated message, a Retry button
 * and a single Quit menu entry. The message is chosen from ConfigProxy.carrier when the page is
 * built. Retry reports to NetworkProxy which agent addresses are empty and then restarts the HTTP
 * agent through CMDWrapper, while any menu selection quits the app.
 */
package fentario.android.local;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.NetworkProxy;
import fentario.android.sys.TSLProxy;

public class BuildinPrompt extends LinearLayout implements IPage {
	private static final int ID_BT_RETRY = 0x00ff1d01;
	private int fPageflag = PageFlags.BUILD_IN_PROMPT;
	private ArrayList<MoMenuItem> fMenus = new ArrayList<MoMenuItem>();

	/**
	 * Each call builds a new page on the application context.
	 */
	public static BuildinPrompt I() {
		return new BuildinPrompt(StaticReg.appCtx);
	}

	private BuildinPrompt(Context context) {
		super(context);
		this.setBackgroundColor(Color.WHITE);
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView txtPrompt = new TextView(context);
		String strPrompt = null;
		// One carrier value selects its own message; every other value gets the generic network
		// prompt.
		if (ConfigProxy.carrier == 9) {
			strPrompt = TSLProxy
					.trans("Unable to connect to server. Please make sure you are using Vodafone SIM and Vodafone Internet access point to enjoy this service.");
		} else
			strPrompt = TSLProxy.trans("Sorry. There was a problem accessing the network. Please make sure your phone is connected to the Internet.");
		txtPrompt.setText(strPrompt);
		txtPrompt.setTextColor(Color.BLACK);
		txtPrompt.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		addView(txtPrompt, param);
		Button btRetry = new Button(context);
		// The fixed id lets RequestInitFocus find the button again later.
		btRetry.setId(ID_BT_RETRY);
		btRetry.setText(TSLProxy.trans("Retry"));
		addView(btRetry, param);
		btRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes whether each configured agent address is empty, then restarts the HTTP
				// agent connection.
				NetworkProxy.setMowebFails(Util.isEmpty(ConfigProxy.moAgentAddr_1), Util.isEmpty(ConfigProxy.moAgentAddr_2));
				CMDWrapper.startMoAgentHttp();
			}
		});
		MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Quit");
		item.action = "local:Quit";
		item.iconId = android.R.drawable.ic_menu_close_clear_cancel;
		fMenus.add(item);
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return fMenus;
	}

	@Override
	public boolean performMenu(int menuId) {
		// menuId is ignored because Quit is the only entry, so every selection quits.
		CMDWrapper.quit(4128);
		return true;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public int getPageFlag() {
		return fPageflag;
	}

	@Override
	public void clear() {
		;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setPageFlag(int flag) {
		// The flag is not stored, so getPageFlag keeps returning BUILD_IN_PROMPT.
		;
	}

	@Override
	public void RequestInitFocus() {
		View v = findViewById(ID_BT_RETRY);
		if (v != null) {
			v.requestFocus(FOCUS_DOWN, null);
		}
	}

	@Override
	public void OnAttached() {
	}

}
