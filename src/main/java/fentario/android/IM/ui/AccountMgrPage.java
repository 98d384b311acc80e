/*
 * A list page of IM accounts backed by the shared account adapter. A footer "Add Account" row and
 * the AddAccount menu action both open the account-type chooser dialog. What an item click does
 * depends on the mode bits: without MANAGE_FLAG, the row's own account handles it. With
 * MANAGE_FLAG, a logged-in account that allows it opens a status dialog bound to a new
 * ChangeStatusTask; otherwise a note is shown. Long clicks always go to the row, and the page flag
 * and menu are held for the page framework, with clear dropping the menu.
 */
package fentario.android.IM.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.MoChatAccount;
import fentario.android.StaticReg;
import fentario.android.asyntask.im.ChangeStatusTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.MoColor;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.local.MoListView;
import fentario.android.local.dialog.StatusDialog;
import fentario.android.menu.MenuProxy;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class AccountMgrPage extends MoListView implements IPage, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener
{
	public static final int ACCOUNT_MANAGEMENT = 0x00;
	/**
	 * CHANGE_STATUS has the same bit as MANAGE_FLAG, so it turns on the status-dialog handling in
	 * onItemClick. POPUP_CHOOSE_ACCOUNT (0x02 & 0x01 = 0) behaves like ACCOUNT_MANAGEMENT for
	 * clicks.
	 */
	public static final int CHANGE_STATUS = 0x01;

	public static final int POPUP_CHOOSE_ACCOUNT = 0x02;

	public static final int MANAGE_FLAG = 0x01;

	public AccountMgrPage(int flag)
	{
		super(StaticReg.appCtx);
		menu = MenuProxy.getIMAccountMenu();
		mode = flag;
		adpt = IMAccountAdapter.i();
		TextView txt = new TextView(getContext());
		txt.setPadding(0, 10, 0, 10);
		txt.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
		txt.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		txt.setText(TSLProxy.trans("Add Account"));
		txt.setGravity(Gravity.CENTER);
		txt.setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		addFooterView(txt);
		setAdapter(adpt);
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this);
	}

	@Override
	public void clear()
	{
		menu = null;
	}

	@Override
	public ArrayList<MoMenuItem> getMenu()
	{
		return menu;
	}

	@Override
	public int getPageFlag()
	{
		return flag;
	}

	@Override
	public String getTitle()
	{
		return TSLProxy.trans("IM Accounts");
	}

	@Override
	public boolean performMenu(int menuId)
	{
		// Returns true whether or not the id matched, so every menu id is treated as consumed.
		MoMenuItem i = MoMenuItem.findMenuById(menu, menuId);
		if (i != null)
		{
			if (Util.stringEqual(i.action, "moapp:moim:AddAccount"))
			{
				ChooseTypeDialog.getDialog().show();
			}
		}
		return true;
	}

	@Override
	public boolean rightMenu()
	{
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		// The footer is a plain TextView, so this check skips it and any other row that is not an
		// account element.
		if (view instanceof AccountUIElement)
		{
			AccountUIElement p = (AccountUIElement) view;
			if ((mode & MANAGE_FLAG) == 0)
			{
				p.perClick();
			} else
			{
				AccountPrincipal act = p.getAccount();
				// status 1: logged in
				if (1 == act.getStatus())
					if (act.allowChangStatus())
					{
						// The task is created first so its id can be handed to the status dialog
						// along with the current presence.
						ChangeStatusTask tk = new ChangeStatusTask(act);
						if (OptionFlag.isHideMochatInvisible())
						{
							boolean mochat = (act instanceof MoChatAccount);
							// Passes 1 only for MoChat accounts, and only when the hide option is
							// on; every other case passes 0.
							StatusDialog.getDialog(tk.getId(), act.getPresence(), (mochat) ? 1 : 0).show();
						} else
						{
							StatusDialog.getDialog(tk.getId(), act.getPresence(), 0).show();
						}
					} else
					{
						CMDWrapper.showNote(TSLProxy.trans("Not supported operation"));
					}
				else
				{
					CMDWrapper.showNote(TSLProxy.trans("Please login first"));
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{

		if (view instanceof AccountUIElement)
		{
			AccountUIElement p = (AccountUIElement) view;
			p.perLongClick();
		}

		// Always consumes the long click, even for rows that are not accounts.
		return true;
	}

	@Override
	public void setPageFlag(int flag)
	{
		this.flag = flag;

	}

	@Override
	public void onClick(View v)
	{
		// Reached only from the footer, the single view registered with this listener.
		ChooseTypeDialog.getDialog().show();
	}

	@Override
	public void OnAttached()
	{
	}

	@Override
	public void RequestInitFocus()
	{
		requestFocus(FOCUS_DOWN, null);
	}

	private IMAccountAdapter adpt = null;
	private int flag = PageFlags.IM_ACCOUNT_PAGE;
	private ArrayList<MoMenuItem> menu = null;
	private int mode = ACCOUNT_MANAGEMENT;
	protected static final String showCMD = "moim:ShowContact?accountId=";
}
