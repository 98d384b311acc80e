/*
 * Draws the native checkbox for CheckBox using a StateListDrawable icon, with platform checked and
 * unchecked images and a background that fills with the focus colour when focused or pressed. The
 * minimum size is the icon's size, and padding and icon spacing come from UIC font sizes.
 * SetAlignment sets the icon side and the text gravity. Focus changes go to the registered handler
 * only when its flags include ON_FOCUS_CHANGED.
 */
package fentario.android.smartview.items;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

import fentario.android.StaticReg;
import fentario.android.constant.UIC;

public class CheckBoxView extends CompoundButton{
	protected int fIndexRank;
	private INativeViewCallbackHandler fNativeCallbackHandler = null;
	private StateListDrawable fCheckIcon = null;

	public CheckBoxView()
	{
		super(StaticReg.appCtx );
		setTextColor( Color.BLACK );
		Resources _r = StaticReg.appCtx.getResources();
		//The Checkbox icon would update automatically. So just make two icon instance can be enough.
		fCheckIcon = new StateListDrawable();
		fCheckIcon.addState( new int[]{android.R.attr.state_checked} ,	_r.getDrawable( android.R.drawable.checkbox_on_background ) );
		// A negated state attribute matches when the view is not checked.
		fCheckIcon.addState( new int[]{-android.R.attr.state_checked} , _r.getDrawable( android.R.drawable.checkbox_off_background ) );
		ColorDrawable _focused = new ColorDrawable( UIC.ColorScheme2.FOCUSED);
		// Only the focused and pressed states have entries, so in any other state no background is
		// drawn.
		StateListDrawable fBGDrawable = new StateListDrawable();
		fBGDrawable.addState( new int[]{android.R.attr.state_focused} , _focused );
		fBGDrawable.addState( new int[]{android.R.attr.state_pressed},_focused );


		//Size
		int _w = fCheckIcon.getIntrinsicWidth();
		int _h = fCheckIcon.getIntrinsicHeight();
		// Bounds must be set by hand, because setCompoundDrawables uses the drawable's existing
		// bounds.
		fCheckIcon.setBounds( 0, 0, _w, _h );
		setMinimumWidth( _w );
		setMinimumHeight( _h );


		//Align Left
		SetAlignment( 0 );
		setCompoundDrawablePadding((int) UIC.SMALL_FONT);
		int _pad = (int)UIC.TINY_FONT;
		setPadding( _pad , _pad , _pad , _pad );
		setChecked(false);
		setBackgroundDrawable( fBGDrawable);
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onFocusChanged( boolean focused, int direction,Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// The handler's flags are tested as a bit mask, so a handler can subscribe to several
		// events at once.
		if( fNativeCallbackHandler != null && ( fNativeCallbackHandler.getCallbackFlags() & INativeViewCallbackHandler.ON_FOCUS_CHANGED ) == INativeViewCallbackHandler.ON_FOCUS_CHANGED )
			fNativeCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED,new Object[]{focused} );
	}

	public void SetNativeCallbackHandler( INativeViewCallbackHandler h )
	{
		this.fNativeCallbackHandler = h;
	}

	protected void CopyFrom( CheckBoxView src )
	{

	}

	// 0 = left, 1 = center, 2 = right
	protected void SetAlignment( int alignment )
	{
		// Values other than 0, 1 and 2 leave the drawables and gravity unchanged; centre keeps the
		// icon on the left.
		if( alignment == 0 )
		{
			setCompoundDrawables(fCheckIcon,null, null, null );
			setGravity( Gravity.LEFT );
		}
		else if( alignment == 1 )
		{
			setCompoundDrawables( fCheckIcon,null, null, null );
			setGravity( Gravity.CENTER_HORIZONTAL );
		}
		else if( alignment == 2 )
		{
			setCompoundDrawables( null, null, fCheckIcon, null );
			setGravity( Gravity.RIGHT );
		}
	}
}
