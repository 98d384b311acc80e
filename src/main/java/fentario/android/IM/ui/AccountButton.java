/*
 * A horizontal, centred button that shows a small indeterminate spinner followed by a bold black
 * title, both driven by an AccountAction. UpdateBy copies the action's display text and loading
 * flag into the two child views and keeps the action. performClick forwards the click to the last
 * action given, so clicks do nothing until UpdateBy has been called once.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fentario.android.IM.data.AccountAction;
import fentario.android.StaticReg;
import fentario.android.common.UIUtil;
import fentario.android.constant.UIC;

public class AccountButton extends LinearLayout
{
	public AccountButton(Context context)
	{
		super(context);
		// Replaces the field initializer's value of 8 before any padding is applied below.
		DEF_PADDING = UIC.GetDefGPHeaderPadding();
		fPgb = new ProgressBar(StaticReg.appCtx, null,
				android.R.attr.progressBarStyleSmall);
		fPgb.setIndeterminate(true);
		fPgb.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		fPgb.setVisibility(GONE);
		fTitleView = new TextView(context);
		fTitleView.setGravity(Gravity.CENTER);
		fTitleView.setPadding(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		fTitleView.setTextColor(0xFF000000);
		fTitleView.getPaint().setFakeBoldText(true);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.addView(fPgb);
		this.addView(fTitleView);
	}

	// update the title and loading indicator from the given action
	public void UpdateBy(AccountAction act)
	{
		fAction = act;
		fTitleView.setText(act.getDisplay());
		TextPaint tp = fTitleView.getPaint();
		// Resets the size on each update, so any size set elsewhere on the title paint is undone
		// here.
		if (tp.getTextSize() != UIC.NORMAL_FONT)
		{
			tp.setTextSize(UIC.NORMAL_FONT);
		}

		if (act.IsShowLoading())
		{
			// Visibility is only changed when it differs, so repeated updates with the same
			// loading flag leave the spinner as it is.
			if (fPgb.getVisibility() != VISIBLE)
				fPgb.setVisibility(VISIBLE);
		} else if (View.GONE != fPgb.getVisibility())
			fPgb.setVisibility(GONE);
	}

	@Override
	public boolean performClick()
	{
		// Reports the click as unhandled (false) while no action has been set.
		boolean ret = false;
		if (fAction != null)
		{
			fAction.click();
			ret = true;
		}

		return ret;
	}

	private AccountAction fAction = null;
	private ProgressBar fPgb = null;
	private TextView fTitleView = null;
	private int DEF_PADDING = 8;

}
