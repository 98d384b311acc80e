/*
 * A centered list row that asks FeedsAdapter for more items when clicked. It uses AbsListView
 * layout params so it can sit in a ListView, colors its text by state, and paints the focus
 * background while pressed or selected.
 */
package fentario.android.feeds2;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.config.MoColor;
import fentario.android.constant.UIC;

public class FMoreView extends TextView {

	public FMoreView() {
		super(StaticReg.appCtx);
		this.getPaint().setTextSize(UIC.NORMAL_FONT);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(p);

		setPadding(0, (int) UIC.NORMAL_FONT, 0, (int) UIC.NORMAL_FONT);
		setGravity(Gravity.CENTER);
		// States are matched in order, so pressed or selected gives white, and the empty set
		// catches every other state with dark gray.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_selected},
				new int[]{}
		};
		int[] colors = new int[]{
				Color.WHITE,
				Color.WHITE,
				Color.DKGRAY
		};

		ColorStateList csl = new ColorStateList(states, colors);
		this.setTextColor(csl);
	}

	@Override
	public boolean performClick() {
		FeedsAdapter.I().ViewMore();
		return super.performClick();
	}

	/**
	 * The background is painted before super.onDraw so the text is drawn on top of it.
	 */
	protected void onDraw (Canvas canvas) {
		if (this.isSelected() || this.isPressed()) {
			// Highlight the background while selected or pressed
			canvas.drawColor(MoColor.DEFAULT_FOCUS_BG_COLOR);
		}

		super.onDraw(canvas);
	}
}
