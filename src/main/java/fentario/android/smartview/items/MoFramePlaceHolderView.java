/*
 * A view that starts hidden, draws nothing and measures 0 by 0, standing in for a MoFrame and
 * holding its index rank.
 */
package fentario.android.smartview.items;

import android.graphics.Canvas;
import android.view.View;

import fentario.android.StaticReg;

public class MoFramePlaceHolderView extends View {
	protected int fIndexRank;
	
	public MoFramePlaceHolderView() {
		super(StaticReg.appCtx);
		setVisibility(View.GONE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		//do nothing
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
