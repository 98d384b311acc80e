/*
 * Builds the welcome menu as a list whose rows depend on profile flag bits, and acts on row taps.
 * The constructor fills map with entry ids in display order and sets cnt to how many slots are
 * used. WelcomeAdapter turns each position into a translated label and stamps the entry id on the
 * row view. onItemClick reads that view id back to pick the action: login, HTTP registration,
 * trying the service, settings or quitting. clear drops map, so the adapter must not be asked for
 * rows after it.
 */
package fentario.android.local;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.HTTPProxy;
import fentario.android.net.NetworkProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class NewWelcomePage extends MoListView implements IPage, OnItemClickListener {
	public static final int LOGIN_ID = 1;
	public static final int HTTP_REGISTER_ID = 2;
	public static final int SMS_REGISTER_ID = 3;

	public static final int RETRIEVE_PWD = 4;
	public static final int FEEL_ID = 5;
	public static final int SETTING_ID = 6;
	public static final int EXIT_ID = 7;

	/**
	 * Entry ids in display order; only the first cnt slots are filled, and seven slots hold every
	 * id at once.
	 */
	protected int[] map = null;
	protected int cnt = 0;
	private int flag = PageFlags.WELCOME_PAGE;

	public NewWelcomePage() {

		super(StaticReg.appCtx);
		map = new int[7];
		int idx = 0;
		// Login is always first and Settings and Exit always last. Example: ProfileFlags 5 sets
		// bits 1 and 4, giving map {1, 2, 5, 6, 7} and cnt 5.
		map[idx++] = LOGIN_ID;

		// Optional entries depend on the profile flag bits
		if (1 == (ConfigProxy.ProfileFlags & 1))
			map[idx++] = HTTP_REGISTER_ID;
		if (2 == (ConfigProxy.ProfileFlags & 2))
			map[idx++] = SMS_REGISTER_ID;
		// Bit 8 is tested before bit 4, so Retrieve Password is listed above Feel It when both are
		// set.
		if (8 == (ConfigProxy.ProfileFlags & 8))
			map[idx++] = RETRIEVE_PWD;
		if (4 == (ConfigProxy.ProfileFlags & 4))
			map[idx++] = FEEL_ID;

		map[idx++] = SETTING_ID;
		map[idx++] = EXIT_ID;
		cnt = idx;
		
		setAdapter(new WelcomeAdapter());
		setOnItemClickListener(this);
	}
	
	

	@Override
	public void clear() {
		map = null;

	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return flag;
	}

	@Override
	public void setPageFlag(int flag) {

	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean performMenu(int menuId) {
		return true;
	}

	@Override
	public boolean rightMenu() {
		// Finishes the main activity and reports the key as handled.
		MainActivity.i().finish();
		return true;
	}

	class WelcomeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the entry id from map, not the position.
			return map[position];

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView t;
			if (null == convertView)
				t = (TextView) SystemProxy
						.inflat(android.R.layout.simple_list_item_1,parent);
			else
				t = (TextView) convertView;
			// Colour and centring are set again on every call because a recycled view may come
			// from any row.
			t.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
			t.setGravity(Gravity.CENTER);

			int idx = map[position];
			switch (idx) {

			case LOGIN_ID:
				t.setText(TSLProxy.trans("Login"));
				break;
			case HTTP_REGISTER_ID:
				t.setText(TSLProxy.trans("Register"));
				break;
			case SMS_REGISTER_ID:
				t.setText(TSLProxy.trans("Register"));
				break;
			case FEEL_ID:
				t.setText(TSLProxy.trans("Feel It"));
				break;
			case RETRIEVE_PWD:
				t.setText(TSLProxy.trans("Retrieve Password"));
				break;
			case SETTING_ID:
				t.setText(TSLProxy.trans("Settings"));
				break;
			case EXIT_ID:
				t.setText(TSLProxy.trans("Exit"));

			default:
				break;
			}
			// onItemClick dispatches on this view id, so it must be the entry id from map.
			t.setId(idx);
			return t;
		}

	}

	@Override
	public void RequestInitFocus() {
		requestFocus(FOCUS_DOWN, null);
	}

	@Override
	public void OnAttached() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int postion, long id) {
		
		// Rows from getView are TextViews carrying their entry id; any other view is ignored.
		if( v instanceof TextView ){
			int needId = v.getId();
			switch (needId) {

			case LOGIN_ID:

				CMDWrapper.showLogin(36);
				break;
			case HTTP_REGISTER_ID:
				// An indeterminate progress dialog is shown, then a request goes to the configured
				// register address over connection type 2.
				ProgressWrapper infor = new ProgressWrapper();
				infor.title = TSLProxy.trans("Please Wait...");
				infor.intermediate = true;

				CMDWrapper.showProgress(infor, 0);
				NetworkProxy net = NetworkProxy.i();
				net.setConType((byte) 2);
				net.sendPacket(null, ConfigProxy.regAddr,
						1544);
				break;
			case FEEL_ID:
				net = NetworkProxy.i();
				net.setConType((byte) 2);
				net.sendPacket(null, ConfigProxy.getFeelAddr(), HTTPProxy.FEEL_ACTION);
				break;
			case SETTING_ID:
				CMDWrapper.executeCmds("local:Setting",
						null, 4);
				break;
			case EXIT_ID:
				CMDWrapper.quit(4128);
				break;

			// Ids with no case here, such as SMS register and Retrieve Password, do nothing when
			// tapped.
			default:
				break;
			}
			
		}

	}
}
