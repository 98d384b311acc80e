/*
 * Contract for a drawable overlay with layout, drawing, touch handling and its own menu items.
 */
package fentario.android.framework;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

import fentario.android.menu.MoMenuItem;

public interface IOverlay {
	String GetID();
	void onLayout(boolean changed, int left, int top, int right, int bottom);
	void onDraw(Canvas canvas);
	boolean onTouchEvent(MotionEvent event);
	ArrayList<MoMenuItem> getMenu();
	boolean performMenu(int option);
}
