/*
 * Holds one Android Bitmap decoded from raw bytes through UIUtil.decode; clear() drops it.
 */
package fentario.android.IM;

import android.graphics.Bitmap;

import fentario.android.common.UIUtil;

public class BitmapWrapper {
	public Bitmap img = null;
	public void setImg(byte[] rawImg) {
		img = UIUtil.decode(rawImg);
	}
	public void clear() {
		img = null;
	}
}
