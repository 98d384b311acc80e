/*
 * Builds the login form from the login layout, mirroring it when ConfigProxy.RTL() is set, and
 * fills user name and password from the arguments or else from stored configuration. The form
 * remembers the password it showed (oldPwd) and whether that text is plain or the stored digest
 * bytes from getMD5Pwd turned into a string, so that OK can decide how to save it. OK stores the
 * user and password, requests login and saves the config, while Cancel and the right menu go to
 * the welcome page. The auto-login checkbox writes ConfigProxy.autoLogin directly.
 */
package fentario.android.local;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class LoginPage extends LinearLayout implements IPage {
	private int flag = PageFlags.LOGIN_PAGE;
	private Button OKBtn = null;
	private Button CLBtn = null;
	private CheckBox autoChk = null;
	private TextView autoLabel = null;
	private TextView usrLabel = null;
	private TextView pwdLabel = null;
	private EditText usrEdit = null;
	private EditText pwdEdit = null;
	private String oldPwd = null;
	private boolean plainPwd = false;

	private LoginPage(String usr, String pwd) {
		super(StaticReg.appCtx);
		genView(usr, pwd);
	}

	/**
	 * Each call builds a new page on the application context.
	 */
	public static LoginPage getPage(String usr, String pwd) {
		LoginPage page = new LoginPage(usr, pwd);
		return page;
	}

	private void genView(String usr, String pwd) {
		View view = SystemProxy.inflat(R.layout.login);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		if (ConfigProxy.RTL()) {
			LinearLayout pageLayout = (LinearLayout) view
					.findViewById(R.id.LinearLayoutLoginPage);
			pageLayout.setGravity(Gravity.RIGHT);
			LinearLayout autoCheckLayout = (LinearLayout) view
					.findViewById(R.id.LinearLayoutLoginAutoCheck);
			autoCheckLayout.setGravity(Gravity.RIGHT);
			// Reverses the child order so the checkbox row and button row read right to left.
			UIUtil.reverseViews(autoCheckLayout);
			LinearLayout buttonLayout = (LinearLayout) view
					.findViewById(R.id.LinearLayoutLoginButton);
			buttonLayout.setGravity(Gravity.RIGHT);
			UIUtil.reverseViews(buttonLayout);
		}
		addView(view, lp);
		usrLabel = (TextView) view
				.findViewById(R.id.login_window_username_label);
		pwdLabel = (TextView) view
				.findViewById(R.id.login_window_password_label);
		usrLabel.setText(TSLProxy.trans("User Name:"));
		pwdLabel.setText(TSLProxy.trans("Password:"));
		OKBtn = (Button) view.findViewById(R.id.login_window_ok_button);
		CLBtn = (Button) view.findViewById(R.id.login_window_cancel_button);
		OKBtn.setOnClickListener(btnListener);
		CLBtn.setOnClickListener(btnListener);
		OKBtn.setText(TSLProxy.trans("OK"));
		CLBtn.setText(TSLProxy.trans("Cancel"));
		autoChk = (CheckBox) view
				.findViewById(R.id.login_window_auto_login_check);
		// The box is checked before its listener is attached, so no callback fires and autoLogin
		// is set by hand to match.
		autoChk.setChecked(true);
		ConfigProxy.autoLogin = true;
		autoChk.setOnCheckedChangeListener(chkBoxListener);
		autoLabel = (TextView) view
				.findViewById(R.id.login_window_auto_login_label);
		autoLabel.setText(TSLProxy.trans("Auto Login"));

		usrEdit = (EditText) view.findViewById(R.id.login_window_username_edit);
		pwdEdit = (EditText) view.findViewById(R.id.login_window_password_edit);
		// The user field is set again just below in any case; the password field keeps this value
		// only when pwd is empty and nothing is stored.
		usrEdit.setText(usr);
		pwdEdit.setText(pwd);

		if (Util.isEmpty(usr)) {
			usrEdit.setText(ConfigProxy.getShortUsr());
		} else {
			usrEdit.setText(usr);
		}
		// Password source order: the pwd argument, then the stored plain password, then the stored
		// digest shown as a string; plainPwd records whether the shown text is plain.
		if (Util.isEmpty(pwd)) {
			oldPwd = ConfigProxy.getPlainPwd();
			if (oldPwd != null) {
				plainPwd = true;
				pwdEdit.setText(oldPwd);
			} else {
				if (ConfigProxy.getMD5Pwd() != null) {
					plainPwd = false;
					oldPwd = Util.bytesToString(ConfigProxy.getMD5Pwd());
					pwdEdit.setText(oldPwd);
				} else {
					// Nothing stored, so whatever the user types is saved as plain text.
					plainPwd = true;
				}
			}
		} else {
			plainPwd = true;
			pwdEdit.setText(pwd);
			oldPwd = pwd;
		}
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_window_ok_button:
				ConfigProxy.setUser(usrEdit.getText().toString(), 0);
				String newPwd = pwdEdit.getText().toString();
				SystemProxy
						.dismissVirtualKeyboard(0);

				// A changed password is saved as plain text; an unchanged one goes back in the
				// form it was loaded in, so an untouched digest string is turned back into bytes
				// rather than stored as a plain password.
				if (!Util.stringEqual(newPwd, oldPwd)) {
					ConfigProxy.setPlainPwd(newPwd);
				} else if (plainPwd) {
					ConfigProxy.setPlainPwd(newPwd);
				} else {
					ConfigProxy.setMD5Pwd(Util.stringToBytes(newPwd));
				}
				// The config, with the user and password just set, is saved after the login
				// command is issued.
				CMDWrapper.login(32);
				ConfigProxy.save();
				break;
			case R.id.login_window_cancel_button:
				// Cancel shares the right menu path to the welcome page.
				rightMenu();
				break;
			default:
				break;
			}
		}
	};
	private CompoundButton.OnCheckedChangeListener chkBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.login_window_auto_login_check:
				// The shared setting changes at once, before OK, and Cancel does not restore it.
				ConfigProxy.autoLogin = isChecked;
				break;
			default:
				break;
			}
		}
	};

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// No menu is offered, and performMenu reports false so no selection counts as handled.
		return null;
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		CMDWrapper.showWelcome(34);
		return true;
	}

	@Override
	public int getPageFlag() {
		return flag;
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
		;
	}

	@Override
	public void RequestInitFocus() {
		// Initial focus goes to the user name field.
		usrEdit.requestFocus(FOCUS_DOWN, null);
	}

	@Override
	public void OnAttached() {
		;
	}

}
