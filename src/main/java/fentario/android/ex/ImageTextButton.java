/*
 * An empty LinearLayout subclass that only passes its context up.
 */
package fentario.android.ex;

import android.content.Context;
import android.widget.LinearLayout;

public class ImageTextButton extends LinearLayout {

	public ImageTextButton(Context context) {
		super(context);
	}

}
