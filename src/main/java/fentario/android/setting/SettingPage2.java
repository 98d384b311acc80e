/*
 * Builds a scrolling settings menu of eight tappable rows in three rounded groups and turns each
 * tap into a command. The constructor creates every row through addButton, which makes this page
 * each row's click listener. onClick maps the row id to a web address or a setting: command and
 * hands it to CMDWrapper.executeCmds. RequestInitFocus uses the same ids to put focus on the first
 * row.
 */
package fentario.android.setting;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.smartview.items.MoBlockView;
import fentario.android.sys.TSLProxy;
import fentario.android.view.RoundRelative;

public class SettingPage2 extends ScrollView implements IPage, View.OnClickListener{

	/**
	 * Row view ids; onClick and RequestInitFocus find rows by these values, so each must stay
	 * distinct.
	 */
	private static final int ID_ABOUT = 0x00FF0401;
	private static final int ID_CHANGE_PASSWORD = 0x00FF0402;
	private static final int ID_LOGIN = 0x00FF0403;
	private static final int ID_ACCOUNT_INFO = 0x00FF0404;
	private static final int ID_CREATE_ACCOUNT = 0x00FF0405;
	private static final int ID_SEND_ME = 0x00FF0406;
	private static final int ID_GRID_HOMEPAGE = 0x00FF0407;
	private static final int ID_PRIVACY_SETTINGS = 0x00FF0408;

	
	public SettingPage2(Context ctx){
		super(ctx);
		final int DEF_PADDING = UIC.GetDefGPHeaderPadding();
		final boolean _rtl = ConfigProxy.RTL();
		LinearLayout llContent = new LinearLayout(ctx);
		llContent.setOrientation(LinearLayout.VERTICAL);
		
		// In a group the first row gets the top margin and rounded top corners, and the last gets
		// the bottom margin and rounded bottom corners. Middle rows get neither: About is top,
		// Change_password is middle, Login_2 is bottom.
		addButton(ctx, llContent, ID_ABOUT, TSLProxy.trans("About"), DEF_PADDING, DEF_PADDING, 0, true, false, _rtl);
		addButton(ctx, llContent, ID_CHANGE_PASSWORD, TSLProxy.trans("Change_password"), 0, DEF_PADDING, 0, false, false, _rtl);
		addButton(ctx, llContent, ID_LOGIN, TSLProxy.trans("Login_2"), 0, DEF_PADDING, DEF_PADDING, false, true, _rtl);
	
		addButton(ctx, llContent, ID_ACCOUNT_INFO, TSLProxy.trans("Account Info"), DEF_PADDING, DEF_PADDING, 0, true, false, _rtl);
		addButton(ctx, llContent, ID_CREATE_ACCOUNT, TSLProxy.trans("Create_account"), 0, DEF_PADDING, 0, false, false, _rtl);
		addButton(ctx, llContent, ID_SEND_ME, TSLProxy.trans("Send_me"), 0, DEF_PADDING, DEF_PADDING, false, true, _rtl);
		
		// This group has only two rows, so the first is top-rounded and the second bottom-rounded,
		// with no middle row.
		addButton(ctx, llContent, ID_GRID_HOMEPAGE, TSLProxy.trans("Grid_Homepage"), DEF_PADDING, DEF_PADDING, 0, true, false, _rtl);
		addButton(ctx, llContent, ID_PRIVACY_SETTINGS, TSLProxy.trans("Privacy Settings"), 0, DEF_PADDING, 0, false, true, _rtl);
		
		this.setBackgroundColor(UIC.ColorScheme2.ACTION_LIST_BG);
		
		addView(llContent);
	}

	private void addButton(Context ctx, LinearLayout llContent, int id, String title, int mT, int mLR, int mB, boolean rT, boolean rB, boolean rtl){
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// setMargins takes left, top, right, bottom, so mLR sets both side margins, e.g. (pad,
		// pad, pad, 0) for a group's first row.
		lParam.setMargins(mLR, mT, mLR, mB);
		RoundRelative rv = new RoundRelative(ctx);
		rv.setId(id);
		rv.SetTitle(title, rtl);
		// Every row has no second line and no left icon, only a right arrow.
		rv.SetSecondLineText(null, rtl);
		rv.SetLeftIcon(null);
		rv.SetRightIcon(MoBlockView.getRightArrow());
		rv.SetRoundStyle(rT, rB);
		rv.setOnClickListener(this);
		llContent.addView(rv, lParam);
	}
	
	/**
	 * Removes every row, and nothing in this class adds them back.
	 */
	public void clear() {
		removeAllViews();
	}

	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	public int getPageFlag() {
		return 0;
	}

	public String getTitle() {
		return TSLProxy.trans("Settings");
	}

	public boolean performMenu(int menuId) {
		return false;
	}

	public boolean rightMenu() {
		return false;
	}

	public void setPageFlag(int flag) {
	}

	public void OnAttached() {
	}

	public void onClick(View v) {
		String url = null;
		switch(v.getId()){
		case ID_GRID_HOMEPAGE:
			url = "http://portal.example/MobileWeb/GridHomepage";
			break;
		case ID_PRIVACY_SETTINGS:
			url = "setting:PrivacySettings";
			break;
		case ID_ACCOUNT_INFO:
			url = "setting:AccountInfo";
			break;
		case ID_CREATE_ACCOUNT:
			url = "http://account.example/create_account.aspx";
			break;
		case ID_SEND_ME:
			url = "http://social.example/mobile_4tab_msgBox.aspx?action=reply_text_msg&to=11623025&origID=0";
			break;
		case ID_ABOUT:
			url = "setting:AboutPage";
			break;
		case ID_CHANGE_PASSWORD:
			url = "http://social.example/change_password.aspx";
			break;
		case ID_LOGIN:
			url = "http://account.example/login.aspx";
			break;
		}
		// An id with no case leaves url null, so the tap does nothing.
		if(url != null){
			// The same flag value is passed for every row, whether url is a web address or a
			// setting: command.
			CMDWrapper.executeCmds(0, url, null, 16388);
		}
	}

	public void RequestInitFocus() {
		// Focus moves only when no child already holds it, so an existing focus is kept; otherwise
		// the About row is focused.
		View v = getFocusedChild();
		if(v==null){
			v = findViewById(ID_ABOUT);
			if(v!=null){
				v.requestFocus(FOCUS_DOWN, null);
			}
		}
	}

}
