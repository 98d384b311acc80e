/*
 * Tab icon that shows a pending, normal or alert drawable, and passes drawing, opacity and
 * intrinsic size to whichever one is current. The low four bits of flag hold the status, while the
 * ICON_NO_ALERT bit blocks alert changes. Bounds are stored so that drawables swapped in later get
 * the same bounds. The pending drawable is loaded only when a drawable is missing, and it stands
 * in for the missing one.
 */
package fentario.android.smartview.tab;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import fentario.android.R;
import fentario.android.StaticReg;

public class MoTabIconDrawable extends Drawable {
	public static final int ICON_STATUS_MASK = 0xf;
	public static final int ICON_STATUS_PENDING = 0;
	public static final int ICON_STATUS_NORMAL = 1;
	public static final int ICON_STATUS_ALERT = 2;
	public static final int ICON_NO_ALERT = 16;
	
	private int flag = ICON_STATUS_PENDING;
	private Drawable waiting = null;
	private Drawable normal = null;
	private Drawable alert = null;
	/**
	 * waiting is still null here, so the constructor sets current through setReady.
	 */
	private Drawable current = waiting;
	private int boundLeft=0, boundRight=0, boundTop=0, boundBottom=0;
	
	public MoTabIconDrawable(Drawable normalDr, Drawable alertDr) {
		this.normal = normalDr;
		this.alert = alertDr;
		if ( this.normal == null || this.alert == null )
			this.waiting = StaticReg.appCtx.getResources().getDrawable(R.drawable.ic_tab_pending);
		if ( this.normal == null) {
			this.normal = this.waiting;
			setReady(false);
		}
		else {
			setReady(true);
		}
		if ( this.alert == null ) 
			this.alert = this.waiting;
	}
	
	/**
	 * Only the status bits are cleared, so ICON_NO_ALERT survives; for example flag 18 (16 | 2)
	 * becomes 17 after setReady(true).
	 */
	private final void setReady(boolean ready) {
		if ( ready ) {
			this.flag &= ~(ICON_STATUS_MASK);
			this.flag |= ICON_STATUS_NORMAL; 
			this.current = this.normal;
		}
		else {
			this.flag &= ~(ICON_STATUS_MASK);
			this.flag |= ICON_STATUS_PENDING;
			this.current = this.waiting;
		}
	}

	/**
	 * dr must be non-null. The stored bounds are applied, then setReady(true) shows the new
	 * drawable even if the alert was showing.
	 */
	public final void updateNormal(Drawable dr) {
		this.normal = dr;
		this.normal.setBounds(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
		setReady(true);
	}

	public final void updateAlert(Drawable dr) {
		// The update is ignored while ICON_NO_ALERT is set. The new drawable becomes current only
		// if the alert status is showing.
		if ( ICON_NO_ALERT != ((flag) & ICON_NO_ALERT) ) {
			this.alert = dr;
			this.alert.setBounds(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
			if ( ICON_STATUS_ALERT == ((flag) & ICON_STATUS_MASK) )
				this.current = this.alert;
		}
	}

	public final void setAlert(boolean isAlert) {
		// Changes are ignored while ICON_NO_ALERT is set; clearing the alert restores the normal
		// drawable and status.
		if ( ICON_NO_ALERT != ((flag) & ICON_NO_ALERT) ) {
			if ( isAlert ) {
				this.flag &= ~(ICON_STATUS_MASK);
				this.flag |= ICON_STATUS_ALERT; 
				this.current = this.alert;
			}
			else {
				this.flag &= ~(ICON_STATUS_MASK);
				this.flag |= ICON_STATUS_NORMAL;
				this.current = this.normal;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		this.current.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return this.current.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		this.current.setAlpha(alpha);
		if ( this.normal != null ) this.normal.setAlpha(alpha);
		if ( this.alert != null ) this.alert.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.current.setColorFilter(colorFilter);
		if ( this.normal != null ) this.normal.setColorFilter(colorFilter);
		if ( this.alert != null ) this.alert.setColorFilter(colorFilter);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The bounds are remembered so that updateNormal and updateAlert can apply them to
		// replacement drawables.
		this.boundLeft = left;
		this.boundTop = top;
		this.boundBottom = bottom;
		this.boundRight = right;
		this.current.setBounds(left, top, right, bottom);
		if ( this.normal != null ) this.normal.setBounds(left, top, right, bottom);
		if ( this.alert != null ) this.alert.setBounds(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
	}

	@Override
	public int getIntrinsicHeight() {
		return this.current.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return this.current.getIntrinsicWidth();
	}
}
