/*
 * A horizontal search bar that holds a single-line text input and a clear button, which starts
 * hidden. SetBtClearVisible swaps the input's background between the empty and filled state-list
 * drawables and slides the button in or out. onAnimationEnd then makes the background and button
 * visibility match whether the input holds text. All of these share the stored input id, the
 * button, both backgrounds and the button width.
 */
package fentario.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fentario.android.R;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.sys.TSLProxy;

public class SearchBar extends LinearLayout implements Animation.AnimationListener {

	/*********************************************************************************
	 * MEMBER VARIABLES
	 *********************************************************************************/
	private int fID_Input = -1;
	private View fBtClear = null;
	private Drawable fTxtBGEmpty = null;
	private Drawable fTxtBGFill = null;

	/**
	 * Width of the clear button's background, used as the slide distance, so the button moves
	 * exactly its own width.
	 */
	private int fBtClearWidth = 0;

	/*********************************************************************************
	 * PUBLIC METHOD
	 *********************************************************************************/
	public SearchBar(Context context, int bar, int input, int clear, View.OnClickListener onclear) {
		super(context);

		/*
		 * This class defined the following layout hierarchy
		 * 
		 * + SearchBar (LinearLayout) +---- EditText +---- Button
		 */

		setId(bar);
		setBackgroundResource(R.drawable.search_bg);
		int _pad = (int) (5 * UIC.DENSITY);
		setPadding(_pad, 0, _pad, 0);
		// > Add a edit text
		EditText fInput = new EditText(context);
		// No field keeps the EditText, so this id is how the other methods find it again with
		// findViewById.
		fID_Input = input;
		fInput.setId(input);
		fInput.setSingleLine();
		if (ConfigProxy.RTL()) {
			fInput.setGravity(Gravity.RIGHT);
		}
		// Search bar background color state
		Resources res = context.getResources();
		Drawable _normal = res.getDrawable(R.drawable.search_input_empty);
		Drawable _focus = res.getDrawable(R.drawable.search_input_focus_empty);
		// A StateListDrawable uses the first entry whose states match. Selected, pressed and
		// focused therefore get the focus image, and the last entry catches the remaining
		// non-selected states.
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_selected }, _focus);
		sd.addState(new int[] { android.R.attr.state_pressed }, _focus);
		sd.addState(new int[] { android.R.attr.state_focused }, _focus);
		sd.addState(new int[] { -android.R.attr.state_selected }, _normal);
		fTxtBGEmpty = sd;

		_normal = res.getDrawable(R.drawable.search_input);
		_focus = res.getDrawable(R.drawable.search_input_focus);
		sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_selected }, _focus);
		sd.addState(new int[] { android.R.attr.state_pressed }, _focus);
		sd.addState(new int[] { android.R.attr.state_focused }, _focus);
		sd.addState(new int[] { -android.R.attr.state_selected }, _normal);
		fTxtBGFill = sd;

		fInput.setBackgroundDrawable(fTxtBGEmpty);

		fInput.setHint(TSLProxy.trans("Type the name of a friend"));
		// > Add a bt
		ImageButton _btClear = new ImageButton(context);
		fBtClear = _btClear;
		_btClear.setId(clear);
		_normal = res.getDrawable(R.drawable.search_button);
		_focus = res.getDrawable(R.drawable.search_button_focus);
		sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_selected }, _focus);
		sd.addState(new int[] { android.R.attr.state_pressed }, _focus);
		sd.addState(new int[] { android.R.attr.state_focused }, _focus);
		sd.addState(new int[] { -android.R.attr.state_selected }, _normal);
		// Read once the state list is built, so the slide distance comes from this button's
		// artwork.
		fBtClearWidth = sd.getIntrinsicWidth();
		_btClear.setBackgroundDrawable(sd);
		_btClear.setOnClickListener(onclear);
		// Hidden until SetBtClearVisible(true) first slides it in.
		_btClear.setVisibility(View.GONE);

		// > Lay out the children
		LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the input take whatever width the button and padding leave.
		lpInput.weight = 1;
		lpInput.setMargins(0, _pad, 0, _pad);
		addView(fInput, lpInput);
		LinearLayout.LayoutParams lpBtClear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpBtClear.setMargins(0, _pad, 0, _pad);
		addView(_btClear, lpBtClear);
		/*
		 * Keep the children from taking over the state of the SearchBar, so
		 * they handle their own focus and pressed states.
		 */
		fInput.setDuplicateParentStateEnabled(false);
		_btClear.setDuplicateParentStateEnabled(false);
	}

	public void SetBtClearVisible(boolean v) {
		if (v) {
			// A hide only starts a fill-after slide and keeps the button VISIBLE until
			// onAnimationEnd. So a button that is VISIBLE but still held off-screen by that fill
			// must be shown again too.
			if (fBtClear.getVisibility() != View.VISIBLE
					|| (fBtClear.getAnimation() != null && fBtClear.getAnimation().getFillAfter())) {
				EditText input = (EditText) findViewById(fID_Input);
				input.setBackgroundDrawable(fTxtBGFill);
				fBtClear.setVisibility(View.VISIBLE);
				fBtClear.clearAnimation();
				// Slides from fBtClearWidth pixels to the right back to its laid-out place.
				// setFillBefore applies the offset before the start, so the button does not flash
				// at its final spot.
				TranslateAnimation ani = new TranslateAnimation(fBtClearWidth, 0, 0, 0);
				ani.setFillBefore(true);
				ani.setAnimationListener(this);
				ani.setDuration(300l);
				fBtClear.startAnimation(ani);
			}
		} else {
			// The button stays VISIBLE while it slides out. setFillAfter keeps it shifted by its
			// width afterwards, and onAnimationEnd sets GONE.
			if (fBtClear.getVisibility() != View.GONE) {
				EditText input = (EditText) findViewById(fID_Input);
				input.setBackgroundDrawable(fTxtBGEmpty);
				fBtClear.clearAnimation();
				TranslateAnimation ani = new TranslateAnimation(0, fBtClearWidth, 0, 0);
				ani.setAnimationListener(this);
				ani.setDuration(300l);
				ani.setFillAfter(true);
				fBtClear.startAnimation(ani);
			}
		}

	}

	/*********************************************************************************
	 * Animation and Drawable
	 *********************************************************************************/
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Whichever animation ended, the final state comes from the text. For example, if text was
		// typed during a hide, the length is above 0, so the filled background and a visible
		// button are kept.
		EditText input = (EditText) findViewById(fID_Input);
		if (input.getText().length() > 0) {

			// Identity checks skip re-setting a drawable the input already has.
			if (input.getBackground() != fTxtBGFill) {
				input.setBackgroundDrawable(fTxtBGFill);
			}
			if (fBtClear.getVisibility() != View.VISIBLE) {
				fBtClear.setVisibility(View.VISIBLE);
			}
		} else {
			if (input.getBackground() != fTxtBGEmpty) {
				input.setBackgroundDrawable(fTxtBGEmpty);
			}
			if (fBtClear.getVisibility() != View.GONE) {
				fBtClear.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
