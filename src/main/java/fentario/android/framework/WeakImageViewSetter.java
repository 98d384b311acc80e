/*
 * Sets an image on an ImageView from the UI thread while holding the view only through a
 * WeakReference, so a pending task does not keep a discarded view alive. The posted argument is a
 * two-element array of a key and an image; the image is applied only when the key is the same
 * object as fUrl, and a byte array is decoded first.
 */
package fentario.android.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class WeakImageViewSetter extends UITask {
	public String fUrl = null;
	public Bitmap fBmp = null;
	/**
	 * While true, clear keeps the URL, view and bitmap so the setter can be posted again; only the
	 * base fields are reset.
	 */
	protected boolean fSuspendClearing = true;
	
	protected WeakReference<ImageView> fView = null;
	
	public WeakImageViewSetter(ImageView view) {
		super(null, 0);
		fView = new WeakReference<ImageView>(view);
	}
	
	@Override
	public void perform() {
		if (fView == null) {
			return;
		}
		ImageView view = fView.get();
		if (view == null) {
			return;
		}
		if (Arg == null) {
			return;
		}
		Object[] objs = (Object[]) Arg;
		// Identity comparison: a result posted under a different key object is ignored.
		if (fUrl == objs[0]) {
			if (objs[1] == null) {
				fBmp = null;
			} else if (objs[1] instanceof Bitmap) {
				fBmp = (Bitmap) objs[1];
				view.setImageBitmap(fBmp);
			} else if (objs[1] instanceof byte[]) {
				byte[] data = (byte[]) objs[1];
				fBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				view.setImageBitmap(fBmp);
			}
		}
	}
	
	@Override
	public void clear() {
		if (!fSuspendClearing) {
			fUrl = null;
			if (fView != null) {
				fView.clear();
				fView = null;
			}
			fBmp = null;
		}
		super.clear();
	}
	
}
