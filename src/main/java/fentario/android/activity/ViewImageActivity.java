/*
 * Shows one image in a pannable view. onCreate reads the intent and gets the bitmap in one of
 * three ways: from a local file path, from the image cache at the requested size, or through an
 * ImageRequest whose result comes back through SetImages. In the last case a loading page is shown
 * until handleUITask builds the view. The bitmap held in bit decides which menu items appear, is
 * replaced and recycled when a new image arrives, and is recycled on destroy. Key and touch input
 * pan the view only once normal is set and a view exists.
 */
package fentario.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.StaticReg;
import fentario.android.asyntask.im.SaveImageTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.local.LoadingPage;
import fentario.android.local.dialog.ImageSaveDialog;
import fentario.android.local.dialog.ImgSrcChooser;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

/**
 * Image viewer.
 * 
 * Handles: MENU: Save, Copy
 */
public class ViewImageActivity extends Activity implements
		ImageRequest.IImageRequestHandler, IUiTaskHandler {
	/**
	 * When TYPE_TAG carries this value, URL_TAG holds a local file path that is read directly, and
	 * Copy is never offered.
	 */
	public final static String EXTERNAL_DATA = "EXTERNAL";
	public static final String WIDTH = "WIDTH_TAG";
	public static final String HEIGHT = "HEIGHT_TAG";
	public static final String URL_TAG = "URL_TAG";
	public final static String TYPE_TAG = "TYPE_TAG";
	public final static String DEFAULT_TITLE = TSLProxy
			.trans("View Image");

	private ImageExtend view = null;
	private Bitmap bit = null;
	private String url = null;
	private String type = null;
	/**
	 * Holds {width, height} from the WIDTH and HEIGHT extras, each defaulting to 0. It is used
	 * both for the cache lookup and as the request info for url.
	 */
	private short[] fSize = null;

	/**
	 * Gates key and touch panning together with a non-null view.
	 */
	private boolean normal = false;

	private static final int MENU_ID_SAVE = 267386880;
	private static final int MENU_ID_COPY = 267386881;
	private static final int MSG_SETIMAGE = 0xEF00EF01;
	public final static int REFRESH_IMAGE = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call. While bit is null, only the items added by super
		// remain.
		menu.clear();
		if (bit != null) {
			menu.add(0, MENU_ID_SAVE, 0, TSLProxy.trans("Save"));
			if (url != null && !Util.stringEqual(type, EXTERNAL_DATA))
				menu.add(0, MENU_ID_COPY, 0, TSLProxy.trans("Copy"));

			// Items from the view keep their own ids, so choosing one falls to the default branch
			// and view.performMenu.
			ArrayList<MoMenuItem> menuItems = view.getMenu();
			if (menuItems != null) {
				for (MoMenuItem menuItem : menuItems) {
					menu.add(0, menuItem.getId(), 0, menuItem.display);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SAVE:
			if (bit != null) {
				SaveImageTask tk = new SaveImageTask(bit);
				ImageSaveDialog.getDialog(tk.getId(), ViewImageActivity.this)
						.show();
			} else {
				CMDWrapper.showNote(TSLProxy.trans(TSLProxy
						.trans("Image loading failed")));
			}

			break;
		case MENU_ID_COPY:
			if (url != null && !Util.stringEqual(type, EXTERNAL_DATA)) {
				// The copy source is the cached file under the app files directory named by
				// CacheProxy.GetFileName(url). The path is stored in ImgSrcChooser's static fields
				// only if that file exists.
				String fname = StaticReg.appCtx.getFilesDir()
						.getAbsolutePath()
						+ File.separator
						+ CacheProxy.GetFileName(url);
				File ff = new File(fname);
				if (!ff.exists()) {
					CMDWrapper.showNote(TSLProxy
							.trans("Unable to copy this picture"));
				} else {
					ImgSrcChooser.gOnClipboardFileName = fname;
					ImgSrcChooser.gCopiedImageHasHeader = true;
				}
			}
			// After a copy attempt, the id is still offered to view.performMenu and then to super.
			return view.performMenu(item.getItemId())
					|| super.onOptionsItemSelected(item);

		default:
			return view.performMenu(item.getItemId())
					|| super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the contiguous d-pad codes UP through RIGHT are handled. Each press offsets by 25
		// with the sign opposite the arrow (UP gives change(0, 25)), and fixPos follows each
		// change.
		if (normal && view != null && keyCode >= KeyEvent.KEYCODE_DPAD_UP
				&& keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				view.change(0, 25);
				view.fixPos();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				view.change(0, -25);
				view.fixPos();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				view.change(25, 0);
				view.fixPos();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				view.change(-25, 0);
				view.fixPos();
				break;
			}
		else
			return super.onKeyDown(keyCode, event);
		// A handled key redraws the view and consumes the event.
		view.invalidate();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// With no URL, only the title is set and no content view is installed.
		url = getIntent().getStringExtra(URL_TAG);

		if (url == null)
			setTitle(DEFAULT_TITLE);
		else {
			type = intent.getStringExtra(TYPE_TAG);

			if (Util.stringEqual(type, EXTERNAL_DATA)) {
				setTitle(DEFAULT_TITLE);

				try {
					// The file at url is read into a buffer sized by available(). If decoding
					// gives null or an exception occurs, there is no content view and normal stays
					// false.
					FileInputStream fis = new FileInputStream(url);
					int len = fis.available();
					byte[] data = new byte[len];
					fis.read(data, 0, len);
					fis.close();
					bit = UIUtil.decode(data);
					if (bit != null) {
						view = new ImageExtend(this);
						view.setFocusableInTouchMode(true);
						view.setImg(bit);
						view.initMenu(false);
						normal = true;
						setContentView(view);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A missing extra gives 0 for that dimension.
				fSize = new short[] {
						intent.getShortExtra(WIDTH, (short) 0),
						intent.getShortExtra(HEIGHT, (short) 0) };
				setTitle(DEFAULT_TITLE);
				// normal is set before any image exists, but view stays null until one arrives, so
				// input is still ignored.
				normal = true;

				ImageCacheItem cache = CacheProxy.readImageCache(url);
				// A cache hit at fSize returns early without any network request.
				if (cache != null) {
					bit = cache.GetImage(fSize);
					if (bit != null) {
						view = new ImageExtend(this);
						view.setFocusableInTouchMode(true);
						view.setImg(bit);
						view.initMenu(false);
						setContentView(view);
						return;
					}
				}
				// On a cache miss, this activity is the handler, and RequestInfos maps only url to
				// fSize. The result arrives in SetImages.
				ImageRequest req = new ImageRequest(this, false);
				req.PageUrl = "";// dummy, no one knows here.
				req.RequestInfos = new HashMap<String, short[]>();
				req.RequestInfos.put(url, fSize);

				CMDWrapper.fetchImgs(req, 0);
				// The loading page stays up until handleUITask replaces the content.
				showLoading();
			}
		}
	}

	public int getScreenWidth() {
		return ((WindowManager) getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	public int getScreenHeigth() {
		return ((WindowManager) getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (normal && view != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN records the start point. Each MOVE passes the delta since the last event,
				// then stores the new point: from x=100 to x=130 gives change(30, 0). UP calls
				// fixPos.
				view.tmpX = event.getX();
				view.tmpY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				view.fixPos();
				view.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				view.change((int) (event.getX() - view.tmpX),
						(int) (event.getY() - view.tmpY));
				view.tmpX = event.getX();
				view.tmpY = event.getY();
				break;
			}
			view.invalidate();
			// Even when the touch is handled, the event is still passed to super.
			return super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the bitmap's pixels when the activity ends.
		if (bit != null)
			bit.recycle();
		bit = null;
		view = null;
		super.onDestroy();
	}

	private void showLoading() {
		LoadingPage wait = LoadingPage.i();
		setTitle(wait.getTitle());
		setContentView(wait);
	}

	@Override
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
		// Removing the entry takes it out of the caller's map, so this method writes it to the
		// cache itself (with false).
		ImageCacheItem cacheItem = htUrlImages.remove(url);
		if (cacheItem != null) {
			Bitmap bmp = cacheItem.GetImage(fSize);
			if (bmp != null) {
				// View construction happens in handleUITask under MSG_SETIMAGE, with the bitmap as
				// argument.
				new UITask(this, MSG_SETIMAGE).Post(bmp);
				CacheProxy.writeImageCache(url, cacheItem, false);
			}
		}
	}

	@Override
	public void handleUITask(int msg, Object arg) {
		if (msg == MSG_SETIMAGE) {
			Bitmap bmp = (Bitmap) arg;
			view = new ImageExtend(this);
			view.setFocusableInTouchMode(true);
			view.setImg(bmp);
			// The previous bitmap is recycled only after the new one is set on the view.
			if (bit != null)
				bit.recycle();
			bit = bmp;
			view.initMenu(false);
			setContentView(view);
			setTitle(DEFAULT_TITLE);
		}
	}

}
