/*
 * Builds a screen for adding a friend by mobile number. The top row holds a phone-type text field
 * and an Add button. Beneath them sit a progress spinner, which starts hidden, and a status text,
 * then two rounded rows that request recommendations or open the PIN page. The first Add click
 * creates an AddFriendByNumber worker holding this page, and later clicks reuse it. handleUITask
 * takes message codes that toggle the inputs, show or hide the spinner, or set the status text.
 * clear tears the page down by dropping the views, detaching click listeners and clearing the
 * worker.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;
import fentario.android.view.RoundRelative;

public class AddFriendByNumberPage extends RelativeLayout implements IPage, View.OnClickListener, IUiTaskHandler
{
	/**
	 * Fixed view ids let the RelativeLayout rules below anchor views to each other, and let
	 * onClick tell the clicked view apart by getId.
	 */
	private static final int ID_NUMBER = 16712705;
	private static final int ID_BT_ADD = 16712706;
	private static final int ID_BT_PIN = 16712707;
	private static final int ID_PGB = 16712708;
	private static final int ID_TXT_STATUS = 16712709;
	private static final int ID_BT_RCM = 16712710;
	/**
	 * Created on the first Add click and reused afterwards; null before that and again after
	 * clear.
	 */
	private AddFriendByNumber fWorker = null;
	private EditText fTxtNumber;
	private Button fBtAdd;
	private ProgressBar fPgb;
	private TextView fTxtStatus;
	private RoundRelative fBtRecommend, fBtByPin;

	public AddFriendByNumberPage(Context context)
	{
		super(context);

		// Twenty density-independent pixels converted to screen pixels and truncated by the cast,
		// so density 1.5 gives 30 px; used for margins and the Add button's side padding.
		final int DEF_PADDING = (int) (20.f * UIC.DENSITY);
		final boolean _rtl = ConfigProxy.RTL();
		fTxtNumber = new EditText(context);
		fTxtNumber.setId(ID_NUMBER);
		fTxtNumber.setHint(TSLProxy.trans("Mobile Number"));
		fTxtNumber.setInputType(InputType.TYPE_CLASS_PHONE);

		fBtAdd = new Button(context);
		fBtAdd.setId(ID_BT_ADD);
		fBtAdd.setText(TSLProxy.trans("Add"));
		fBtAdd.setPadding(DEF_PADDING, fBtAdd.getPaddingTop(), DEF_PADDING, fBtAdd.getPaddingBottom());
		fBtAdd.setOnClickListener(this);

		// Built on the application context rather than the page's context, and starts GONE so
		// nothing spins until handleUITask shows it.
		fPgb = new ProgressBar(StaticReg.appCtx, null, android.R.attr.progressBarStyleSmall);
		fPgb.setId(ID_PGB);
		fPgb.setIndeterminate(true);
		fPgb.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		fPgb.setVisibility(View.GONE);
		fTxtStatus = new TextView(context);
		fTxtStatus.setId(ID_TXT_STATUS);
		fTxtStatus.setTextColor(Color.BLACK);

		fBtRecommend = new RoundRelative(context);
		fBtRecommend.setId(ID_BT_RCM);
		fBtRecommend.SetTitle(TSLProxy.trans("Friends You May Know"), _rtl);
		fBtRecommend.SetSecondLineText(null, _rtl);
		fBtRecommend.SetLeftIcon(null);
		fBtRecommend.SetRightIcon(null);
		fBtRecommend.SetRoundStyle(true, true);
		fBtRecommend.SetColor(Color.WHITE, UIC.ColorScheme2.FOCUSED, Color.GRAY,
				UIC.ColorScheme2.ROUNDRECTVIEW_BORDER);
		fBtRecommend.setOnClickListener(this);

		fBtByPin = new RoundRelative(context);
		fBtByPin.setId(ID_BT_PIN);
		fBtByPin.SetTitle(TSLProxy.trans("Add Friend by PIN"), _rtl);
		fBtByPin.SetSecondLineText(null, _rtl);
		fBtByPin.SetLeftIcon(null);
		fBtByPin.SetRightIcon(null);
		fBtByPin.SetRoundStyle(true, true);
		fBtByPin.SetColor(Color.WHITE, UIC.ColorScheme2.FOCUSED, Color.GRAY,
				UIC.ColorScheme2.ROUNDRECTVIEW_BORDER);
		fBtByPin.setOnClickListener(this);

		// Add is pinned top-right first so the number field can be laid out LEFT_OF it and take
		// the remaining width of the row.
		LayoutParams lpBtAdd = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpBtAdd.setMargins(0, DEF_PADDING, DEF_PADDING, 0);
		lpBtAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpBtAdd.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(fBtAdd, lpBtAdd);

		LayoutParams lpTxt = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpTxt.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, 0);
		lpTxt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpTxt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpTxt.addRule(RelativeLayout.LEFT_OF, ID_BT_ADD);
		addView(fTxtNumber, lpTxt);

		LayoutParams lpPgb = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpPgb.setMargins(DEF_PADDING, 0, 0, DEF_PADDING);
		lpPgb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Spinner and status share the row under the number field, with the status text placed to
		// the right of the spinner.
		lpPgb.addRule(RelativeLayout.BELOW, ID_NUMBER);
		addView(fPgb, lpPgb);

		LayoutParams lpStatus = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpStatus.setMargins(DEF_PADDING, 0, DEF_PADDING, DEF_PADDING);
		lpStatus.addRule(RelativeLayout.RIGHT_OF, ID_PGB);
		lpStatus.addRule(RelativeLayout.BELOW, ID_NUMBER);
		addView(fTxtStatus, lpStatus);
		
		LayoutParams lpRCM = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpRCM.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		lpRCM.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Recommendations row goes under the status text and the PIN row under it, so the rows
		// stack in that order.
		lpRCM.addRule(RelativeLayout.BELOW, ID_TXT_STATUS);
		addView(fBtRecommend, lpRCM);
		
		LayoutParams lpByPin = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpByPin.setMargins(DEF_PADDING, 0, DEF_PADDING, DEF_PADDING);
		lpByPin.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpByPin.addRule(RelativeLayout.BELOW, ID_BT_RCM);
		addView(fBtByPin, lpByPin);
	}

	@Override
	public void setPageFlag(int flag)
	{
	}

	@Override
	public int getPageFlag()
	{
		return 0;
	}

	@Override
	public void clear()
	{
		// Removes children first, then detaches the button listeners so they no longer call back
		// into this page, drops the references, and clears the worker before releasing it.
		this.removeAllViews();

		if (fTxtNumber != null)
		{
			fTxtNumber = null;
		}
		if (fBtAdd != null)
		{
			fBtAdd.setOnClickListener(null);
			fBtAdd = null;
		}
		if(fBtByPin != null)
		{
			fBtByPin.setOnClickListener(null);
			fBtByPin = null;
		}
		if(fBtRecommend != null)
		{
			fBtRecommend.setOnClickListener(null);
			fBtRecommend = null;
		}
		if (fWorker != null)
		{
			fWorker.Clear();
			fWorker = null;
		}
	}

	@Override
	public ArrayList<MoMenuItem> getMenu()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return TSLProxy.trans("Add Friend by Number");
	}

	@Override
	public boolean rightMenu()
	{
		return false;
	}

	@Override
	public boolean performMenu(int menuId)
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		switch (id)
		{
			case ID_BT_ADD:
				// The worker is given this page; the field text is passed as typed, with no empty
				// check at this point.
				if (fWorker == null)
					fWorker = new AddFriendByNumber(this);
				fWorker.Request(fTxtNumber.getText().toString());
				break;
			case ID_BT_PIN:
				// Replaces this page with a fresh AddPinPage built on the application context.
				CMDWrapper.switchView(new AddPinPage(StaticReg.appCtx), 2052);
				break;
			case ID_BT_RCM:
				// Runs the recommendations request as a command string rather than opening a page
				// directly.
				CMDWrapper.executeCmds(0, "req:Recommendations", null, 16388);
				break;
		}
	}

	/**
	 * Toggles the number field, the Add button and the PIN row together; the recommendations row
	 * is left as it is.
	 */
	private void setViewEnabled(boolean v)
	{
		fTxtNumber.setEnabled(v);
		fBtAdd.setEnabled(v);
		fBtByPin.setEnabled(v);
	}

	@Override
	public void handleUITask(int msg, Object arg)
	{
		switch (msg)
		{
			// enable or disable the input views
			case 16712720:
				// arg must be a non-null Boolean here, or the cast or unboxing throws.
				setViewEnabled(((Boolean) arg).booleanValue());
				break;
			// show or hide the progress bar
			case 16712721:
				// arg must be a Boolean: true shows the spinner, and false hides it with GONE so
				// it gives up its space in the row.
				if (fPgb != null)
					fPgb.setVisibility(((Boolean) arg).booleanValue() ? View.VISIBLE : View.GONE);
				break;
			// show a status text
			case 16712722:
				// arg is cast to String, so any other type throws ClassCastException.
				if (fTxtStatus != null)
					fTxtStatus.setText((String) arg);
				break;
		}
	}

	@Override
	public void OnAttached()
	{
		
	}

	@Override
	public void RequestInitFocus()
	{
		// Gives the number field focus when the page asks for it; skipped once clear has nulled
		// the field.
		if(fTxtNumber != null)
		{
			fTxtNumber.requestFocus(View.FOCUS_DOWN, null);
		}
	}
}
