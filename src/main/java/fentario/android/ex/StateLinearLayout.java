package fentario.android.ex;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import fentario.android.config.MoColor;

/**
 * This class is a custom view derived from LinearLayout. It's used to change
 * the background color while the user's finger is touching the layout or while
 * it has focus.
 */
public class StateLinearLayout extends LinearLayout {

	public StateLinearLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getAction();
		// The highlight stays on only while the finger is down or moving; UP and CANCEL set it
		// back to transparent.
		boolean set = (act == MotionEvent.ACTION_DOWN | act == MotionEvent.ACTION_MOVE);

		setBackgroundColor((set) ? MoColor.DEFAULT_FOCUS_BG_COLOR : 0x00000000);
		invalidate();

		// The background is changed first, then super still handles clicks and gives the result.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// Losing focus clears the colour. A touch release also clears it, even while focus is
		// kept.
		setBackgroundColor((gainFocus) ? MoColor.DEFAULT_FOCUS_BG_COLOR
				: 0x00000000);
		invalidate();

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

}
