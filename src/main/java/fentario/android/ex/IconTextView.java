/*
 * A horizontal row, centered vertically, with an image on the left and black text on the right,
 * both built on StaticReg.appCtx so no Context is passed in. setIcon and setText only forward to
 * the public children.
 */
package fentario.android.ex;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.constant.UIC;

/**
 * A TextView that has an ImageView next to it.
 */
public class IconTextView extends LinearLayout{

	public ImageView icon = null;
	public TextView txt = null;

	public IconTextView(){
		super(StaticReg.appCtx);

		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		setPadding(5, 10, 5, 10);

		icon = new ImageView(StaticReg.appCtx);
		txt = new TextView(StaticReg.appCtx);
		txt.setPadding(10, 0, 0, 0);
		txt.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		txt.setTextColor(0xFF000000);

		addView(icon);
		addView(txt);
	}

	public void setIcon(Bitmap bmp){
		icon.setImageBitmap(bmp);
	}

	public void setText(String t){
		txt.setText(t);
	}

}
