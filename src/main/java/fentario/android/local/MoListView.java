/*
 * Abstract base list view for pages that gives every subclass the same focus selector colour,
 * transparent cache hint and horizontal divider image.
 */
package fentario.android.local;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.widget.ListView;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.MoColor;
import fentario.android.framework.IPage;

public abstract class MoListView extends ListView implements IPage
{
	public MoListView(Context ctx)
	{
		super(ctx);
		setSelector(new PaintDrawable(MoColor.DEFAULT_FOCUS_BG_COLOR));
		// A transparent cache hint keeps the list from painting a solid colour behind rows while
		// it scrolls.
		setCacheColorHint(Color.TRANSPARENT);
		Drawable dr = ctx.getResources().getDrawable(R.drawable.divider_horizontal);
		setDivider(dr);
	} 
	
	public MoListView()
	{
		this(StaticReg.appCtx);
	}

}
