package fentario.android.smartview.tab;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Alert Drawable
 */
public class AlertDrawable extends Drawable implements Runnable
{
	
	private boolean alert = false;
	private Drawable drNormal = null;
	private Drawable drAlert = null;
	private Drawable current = null;
	private View view = null;
	
	/**
	 * create a AlertDrawable to alert the user
	 * @param normal normal display
	 * @param draw alert display
	 */
	public AlertDrawable (Drawable normal, Drawable draw, View v)
	{
		this.drNormal = normal;
		this.drAlert = draw;
		this.current = normal;
		this.view = v;
	}
	
	/**
	 * Set an alert status
	 * @param isAlert
	 */
	public void setAlert (boolean isAlert)
	{
		this.alert = isAlert;
		if (this.alert)
		{
			this.current = this.drAlert;
		}
		else
			this.current = this.drNormal;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		this.current.draw(canvas);
	}

	@Override
	public int getOpacity()
	{
		return this.current.getOpacity();
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.drNormal.setAlpha(alpha);
		this.drAlert.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		this.drNormal.setColorFilter(colorFilter);
		this.drAlert.setColorFilter(colorFilter);
	}


	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		this.drNormal.setBounds(left, top, right, bottom);
		this.drAlert.setBounds(left, top, right, bottom);
		// Both drawables get the new bounds so either can be shown.
		super.setBounds(left, top, right, bottom);
	}
	
	/**
	 * Toggles the alert status every 5 seconds until interrupted
	 */
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				// This loops until interrupted and sleeps between toggles, so it must run on its
				// own thread, never the UI thread.
				Thread.sleep(5000);
				this.setAlert(!this.alert);
				// postInvalidate is used because this runs off the UI thread.
				this.view.postInvalidate();
			}
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}		
	}
	
}
