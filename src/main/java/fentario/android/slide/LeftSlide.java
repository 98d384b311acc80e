/*
 * A horizontal ease-in-out slide over SlideProxy.durMiSec that moves from x = host to host - width
 * with y fixed at 0; host 0, width 480 gives 0 to -480.
 */
package fentario.android.slide;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class LeftSlide extends TranslateAnimation{

	public LeftSlide(int host,int width){
		super(host,host - width,0,0);
		setDuration(SlideProxy.durMiSec);
		AccelerateDecelerateInterpolator ace = new AccelerateDecelerateInterpolator();
		this.setInterpolator(ace);
	}
}
