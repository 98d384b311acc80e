/*
 * Provides shared Android UI helpers: reversing a horizontal LinearLayout's children, decoding
 * bitmaps from bytes, files or resources, and lazily cached icons and images. The cached getters
 * and resource decoding read resources through StaticReg.appCtx, so that context must be set
 * before any of them runs. Each cached Bitmap lives in a static field and is handed out as the
 * same instance on every later call.
 */
package fentario.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;

public class UIUtil {

	/**
	 * Caches filled on first use by the getters below; null means not yet decoded.
	 */
	private static Bitmap phiImg = null, defAvatar = null;
	private static Bitmap groupOpen = null, groupClose = null,
			divider = null, check = null, uncheck = null;

	public static void reverseViews(LinearLayout ll) {
		// Orientation 1 is LinearLayout.VERTICAL, so vertical layouts are left unchanged and only
		// horizontal ones are reversed.
		if(null == ll || 1 == ll.getOrientation() )
			return;
		// Children are copied out first because removeAllViews empties what getChildAt reads;
		// re-adding from the last index turns A, B, C into C, B, A.
		int cnt = ll.getChildCount();
		View[] views = new View[cnt];
		int i = 0;
		for (; i < cnt; i++){
			views[i] = ll.getChildAt(i);
		}
		ll.removeAllViews();
		for(i = cnt-1; i >=0;i--){
			ll.addView(views[i]);
		}
	}

	/**
	 * @description 将byte[]数据解析成Bitmap
	 * @param data：byte[]数据
	 * @return 返回Bitmap类型
	 */
	public static Bitmap decode(byte[] data) {
		// Returns null both for null input and when decoding fails, since BitmapFactory returns
		// null for undecodable data and any exception is swallowed.
		Bitmap rs = null;
		if (null == data){
			return rs;
		}
		try {
			rs = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {

		}
		return rs;
	}

	public static Bitmap decode(String file){
		Bitmap rs = null;
		try {
			rs = BitmapFactory.decodeFile(file);
		} catch (Exception e) {

		}
		return rs;
	}

	/**
	 * @description 将id指定的资源文件解析成Bitmap
	 * @param id：资源文件id
	 * @return 返回Bitmap类型
	 */
	public static Bitmap decode(int id) {
		Bitmap rs = null;
		try {
			rs = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), id);
		} catch (Exception e) {

		}
		return rs;
	}

	public static Bitmap getDefAvatar() {
		if (defAvatar == null)
			defAvatar = BitmapFactory.decodeResource(
					StaticReg.appCtx.getResources(), R.drawable.avatar);
		return defAvatar;
	}

	public static Bitmap getPhiImg() {// 联系人前的菲力标志
		if (phiImg == null)
			phiImg = BitmapFactory.decodeResource(
					StaticReg.appCtx.getResources(), R.drawable.phi);
		return phiImg;
	}

	public static Bitmap getCloseImg() {// 分组关闭的标志
		if (groupClose == null)
			groupClose = BitmapFactory.decodeResource(
					StaticReg.appCtx.getResources(), R.drawable.close);
		return groupClose;
	}

	public static Bitmap getOpenImg() {// 分组展开的标志
		if (groupOpen == null)
			groupOpen = BitmapFactory.decodeResource(
					StaticReg.appCtx.getResources(), R.drawable.open);
		return groupOpen;
	}

	public static Bitmap getDivider() {// 联系人分割线
		if (divider == null)
			divider = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), android.R.drawable.divider_horizontal_bright);
		return divider;
	}

	/**
	 * Builds a throwaway ImageView only to load R.drawable.loading as its background; the cast
	 * requires that resource to be an animation drawable, and the animation is returned unstarted.
	 */
	public static AnimationDrawable getLoadingAnimation() {
		ImageView img = new ImageView(StaticReg.appCtx);
		img.setBackgroundResource(R.drawable.loading);
		return (AnimationDrawable) img.getBackground();
	}

	public static Bitmap getCheckIcon() {
		if (check == null)
			check = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), android.R.drawable.checkbox_on_background );
		return check;
	}

	public static Bitmap getUncheckIcon() {
		if (uncheck == null)
			uncheck = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), android.R.drawable.checkbox_off_background);
		return uncheck;
	}

	public static void PopupNotSupportedDlg()
	{
		CMDWrapper.showNote("Not Supported");
	}
}
