/*
 * Shows a bitmap as a pannable, zoomable view that can also serve as an overlay with its own zoom
 * and close menu. The whole transform lives in fDrawMatrix. Drags post translations to it, pinches
 * rebuild it from fBaseMatrix as captured when the second finger lands, and menu zooms scale it in
 * fixed steps. After most changes fixPos centres or clamps the image against the current view size
 * and moves the close button, so placement only matches the screen once onLayout has set that
 * size.
 */
package fentario.android.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.framework.IOverlay;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.UIHandler;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

/**
 * usage:<br>
 * using this class for diplaying a image
 */
public class ImageExtend extends View implements IOverlay {
	/**
	 * Largest scale any zoom path accepts; a step that would go past it is dropped rather than
	 * clamped.
	 */
	public static final float MAX_SCALE = 4f;

	public static final float MIN_SCALE = 1 / 4f;

	public static final int MOVE_STEP = 25;

	public static final float ZOOM_STEP = 0.2f;

	/**
	 * Image being drawn; while it is null nothing is painted and touches only move the matrix.
	 */
	Bitmap img = null;

	/**
	 * Last touch position in view coordinates. Drags move the image by the difference from it, and
	 * the close-button release test reads it too.
	 */
	float tmpX;
	float tmpY;
	/**
	 * Area used for centring; it starts at screen size and is replaced by the real bounds in
	 * onLayout.
	 */
	int fSrnWidth = SystemProxy.getScreenW();
	int fSrnHeight = SystemProxy.getScreenH();

	private static final String MENU_ZOOM_IN = ".zoomin";
	private static final String MENU_ZOOM_OUT = ".zoomout";
	private static final String MENU_CLOSE = ".Close";

	/**
	 * Finger distance when a pinch began, used as the divisor of the pinch ratio.
	 */
	private float fDistDown = 0;
	private boolean fZooming = false;
	private String fOverlayID = null;
	private Drawable fbtClose = null;
	private Drawable fBG = null;
	private ArrayList<MoMenuItem> fMenus = null;
	/**
	 * fDrawMatrix is what onDraw applies. fBaseMatrix is a snapshot taken at pinch start, so pinch
	 * scales are measured from that moment instead of compounding on every move.
	 */
	private Matrix fDrawMatrix = new Matrix();
	private Matrix fBaseMatrix = new Matrix();

	public ImageExtend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the overlay form: the close button is loaded hidden until the first gesture ends, the
	 * dimmed background is loaded, and the close item is added to the menu.
	 */
	public ImageExtend(Context c, String sID, Bitmap img) {
		super(c, null, 0);
		fOverlayID = sID;
		Resources res = c.getResources();
		fbtClose = res.getDrawable(R.drawable.cci_bt_close_bg);
		fbtClose.setVisible(false, false);
		fBG = res.getDrawable(R.drawable.transmask);
		setImg(img);
		initMenu(true);
	}

	public ImageExtend(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageExtend(Context context) {
		this(context, null);
	}

	protected void initMenu(boolean bShowClose) {
		fMenus = new ArrayList<MoMenuItem>(3);
		MoMenuItem m = new MoMenuItem();
		m.action = MENU_ZOOM_IN;
		m.display = TSLProxy.trans("Zoom in");
		m.iconId = android.R.drawable.ic_menu_zoom;
		fMenus.add(m);
		m = new MoMenuItem();
		m.action = MENU_ZOOM_OUT;
		m.display = TSLProxy.trans("Zoom out");
		m.iconId = R.drawable.ic_menu_zoomout;
		fMenus.add(m);
		if(bShowClose) {
			m=new MoMenuItem();
			m.action=MENU_CLOSE;
			m.display=TSLProxy.trans("Close");
			m.iconId=android.R.drawable.ic_menu_close_clear_cancel;
			fMenus.add(m);
		}
	}

	/**
	 * A null bitmap is ignored and the old image stays; a new one resets both matrices to identity
	 * and is then centred.
	 */
	public void setImg(Bitmap img) {
		if (img != null) {
			this.img = img;
			fDistDown = 0;
			fBaseMatrix.reset();
			fDrawMatrix.reset();
			fixPos();
		}
	}

	public void change(int dx, int dy) {
		fDrawMatrix.postTranslate(dx, dy);
	}

	/**
	 * Reads the scale (v[0]) and translation to get the drawn size, then picks a shift per axis.
	 * An image smaller than the view is centred; a larger one is pushed so no blank gap shows at
	 * an edge. E.g. a view 480 wide with a 960-wide image at cx = -600 ends at 360, so dx = 480 -
	 * 960 + 600 = 120 lines its right edge up with the view.
	 */
	public void fixPos() {
		if (img == null)
			fDrawMatrix.setTranslate(0, 0);
		else {
			float[] v = new float[9];
			fDrawMatrix.getValues(v);
			float w = img.getWidth() * v[0];
			float h = img.getHeight() * v[0];
			float cx = v[Matrix.MTRANS_X];
			float cy = v[Matrix.MTRANS_Y];
			float dx = 0;
			float dy = 0;
			Rect r = new Rect();
			// The close button sits at the image's top-right corner when the image is narrower
			// than the view, and at the view's right edge otherwise.
			if (w < fSrnWidth) {
				float blankAreaScreenX = (fSrnWidth - w) / 2f;
				dx = blankAreaScreenX - cx;
				if (fbtClose != null) {
					r.right = (int) (blankAreaScreenX + w);
					r.left = r.right - fbtClose.getIntrinsicWidth();
				}
			} else {
				if (cx >= 0)// left-> right
					dx = -cx;
				else if (cx + w < fSrnWidth) {
					dx = fSrnWidth - w - cx;
				}
				if (fbtClose != null) {
					r.left = fSrnWidth - fbtClose.getIntrinsicWidth();
					r.right = fSrnWidth;
				}
			}
			if (h < fSrnHeight) {
				float blankAreaScreenY = (fSrnHeight - h) / 2f;
				dy = blankAreaScreenY - cy;
				if (fbtClose != null) {
					r.top = (int) blankAreaScreenY;
					r.bottom = r.top + fbtClose.getIntrinsicHeight();
				}
			} else {
				if (cy >= 0)
					dy = -cy;
				else if (cy + h < fSrnHeight) {
					dy = fSrnHeight - h - cy;
				}
				if (fbtClose != null) {
					r.top = 0;
					r.bottom = fbtClose.getIntrinsicHeight();
				}
			}
			fDrawMatrix.postTranslate(dx, dy);
			if (fbtClose != null)
				fbtClose.setBounds(r);
		}
	}

	private float getScale(Matrix m) {
		float[] oldMatrix = new float[9];
		m.getValues(oldMatrix);
		return oldMatrix[0];
	}

	/**
	 * Scales by 1.2 about the origin and keeps the result only while it stays at or below
	 * MAX_SCALE; from 1 the steps go 1.2, 1.44, 1.728. fixPos then recentres, because the origin
	 * pivot shifts the image.
	 */
	public void ZoomIn() {
		Matrix m = new Matrix(fDrawMatrix);
		m.postScale(1 + ZOOM_STEP, 1 + ZOOM_STEP);
		float[] oldMatrix = new float[9];
		m.getValues(oldMatrix);
		if (oldMatrix[0] <= MAX_SCALE) {
			fDrawMatrix.set(m);
			fixPos();
			// With a close button present, the MoViewRoot root is invalidated instead of only this
			// view.
			if (this.fbtClose == null)
				invalidate();
			else
				MoViewRoot.i().invalidate();
		}
	}

	/**
	 * Mirror of ZoomIn with factor 0.8. From scale 1 the steps are 0.8, 0.64 and so on down to
	 * about 0.262; the next step, about 0.21, is under MIN_SCALE and is refused.
	 */
	public void ZoomOut() {
		Matrix m = new Matrix(fDrawMatrix);
		m.postScale(1 - ZOOM_STEP, 1 - ZOOM_STEP);
		float[] oldMatrix = new float[9];
		m.getValues(oldMatrix);
		if (oldMatrix[0] >= MIN_SCALE) {
			fDrawMatrix.set(m);
			fixPos();
			if (this.fbtClose == null)
				invalidate();
			else
				MoViewRoot.i().invalidate();
		}
	}

	/**
	 * Repeatedly halves the scale on top of fBaseMatrix until the drawn width fits, or until the
	 * next scale would not exceed MIN_SCALE. E.g. a 1000 px image at scale 1 with width 300: the
	 * first pass gives 0.5 (500 px), and the second gives 0.25, which is not above MIN_SCALE, so
	 * it stops at 0.5.
	 */
	public void ZoomOutTo(int width) {
		if (img == null)
			return;
		float[] oldMatrix = new float[9];
		fDrawMatrix.getValues(oldMatrix);
		float oldScale = oldMatrix[0];
		float oldWidth = img.getWidth();
		float w = oldWidth;
		while (w > width) {
			Matrix m = new Matrix(fBaseMatrix);
			m.postScale(1 / 2f * oldScale, 1 / 2f * oldScale);
			m.getValues(oldMatrix);
			oldScale = oldMatrix[0];
			if (oldScale > MIN_SCALE)
				fDrawMatrix.set(m);
			else
				break;
			w = oldWidth * oldScale;
		}
		fixPos();
	}

	/**
	 * Scales fBaseMatrix about the pinch midpoint. A result out of range is skipped, so the last
	 * accepted matrix stays.
	 */
	private void zoom(float scale, float x, float y) {
		Matrix m = new Matrix(this.fBaseMatrix);
		m.postScale(scale, scale, x, y);
		float targetScale = getScale(m);
		if (targetScale >= MIN_SCALE && targetScale <= MAX_SCALE) {
			fDrawMatrix.set(m);
		}
	}

	private float getDistance(float ax, float ay, float bx, float by) {
		float dx = bx - ax;
		float dy = by - ay;
		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return 25;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return 25;
	}

	/**
	 * Draws the background first, then the bitmap through the matrix, then the close button on
	 * top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (img != null) {
			if(fBG != null)
				fBG.draw(canvas);
			canvas.drawBitmap(img, fDrawMatrix, null);
			if (fbtClose != null && fbtClose.isVisible())
				fbtClose.draw(canvas);
		}
	}

	/**
	 * The layout size becomes the area fixPos works in. The background is stretched to it only
	 * when the bounds changed.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fSrnWidth = right - left;
		fSrnHeight = bottom - top;
		fixPos();
		if (changed && fBG != null)
			fBG.setBounds(0, 0, right - left, bottom - top);
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Always returns true, so the view keeps getting the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tmpX = event.getX();
				tmpY = event.getY();
				if (fbtClose != null) {
					// The close button shows as pressed only when the gesture starts inside it;
					// ACTION_UP checks that state.
					if (fbtClose.getBounds().contains((int) tmpX, (int) tmpY))
						fbtClose.setState(PRESSED_ENABLED_STATE_SET);
					else
						fbtClose.setState(EMPTY_STATE_SET);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Clears the overlay through UIHandler when the press began on the button and the
				// last recorded point is still inside it.
				if (fbtClose != null && fbtClose.getState() == PRESSED_ENABLED_STATE_SET
						&& fbtClose.getBounds().contains((int) tmpX, (int) tmpY)) {
					UIHandler.i().SetOverlay(null);
					return true;
				}
				// Once a gesture ends, the image snaps back into place and the close button
				// reappears.
				fixPos();
				if (fbtClose != null && !fbtClose.isVisible())
					fbtClose.setVisible(true, true);
				fZooming = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				fixPos();
				if (fbtClose != null && !fbtClose.isVisible())
					fbtClose.setVisible(true, true);
				fZooming = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!fZooming) {
					// Pans by the distance moved since the last event, then moves the reference
					// point so each move is incremental.
					change((int) (event.getX() - tmpX), (int) (event.getY() - tmpY));
					tmpX = event.getX();
					tmpY = event.getY();
				} else {
					float d1 = getDistance(event.getX(0), event.getY(0), event.getX(1),
							event.getY(1));
					float fMidX = (event.getX(0) + event.getX(1)) / 2;
					float fMidY = (event.getY(0) + event.getY(1)) / 2;
					// Ratio of the current finger distance to the starting one. Fingers that start
					// 200 px apart and spread to 300 px zoom the base matrix by 1.5.
					zoom(d1 / this.fDistDown, fMidX, fMidY);
				}
				// Dragging off the close button hides it until the gesture ends.
				if (fbtClose != null && fbtClose.isVisible()
						&& !fbtClose.getBounds().contains((int) tmpX, (int) tmpY))
					fbtClose.setVisible(false, false);
				break;
			case MotionEvent.ACTION_POINTER_1_DOWN:
				if (!fZooming) {
					fZooming = true;
					// Only the first extra pointer starts a pinch; later pointers do not reset the
					// base.
					this.fBaseMatrix.set(fDrawMatrix);
					fDistDown = getDistance(event.getX(0), event.getY(0), event.getX(1),
							event.getY(1));
				}
				break;
			case MotionEvent.ACTION_POINTER_1_UP:
				// With two or fewer pointers the pinch ends, and the reference point moves to the
				// first pointer so the next drag does not jump.
				if (event.getPointerCount() <= 2) {
					fZooming = false;
					tmpX = event.getX();
					tmpY = event.getY();
				}
				break;
			default:
				break;
		}
		if (this.fbtClose == null)
			invalidate();
		else
			MoViewRoot.i().invalidate();
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**return null if this is not an overlay*/
	@Override
	public String GetID() {
		return this.fOverlayID;
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return this.fMenus;
	}

	/**
	 * Finds the item by id and runs its action. An unknown id or action returns false so the
	 * caller can handle it.
	 */
	@Override
	public boolean performMenu(int menuId) {
		MoMenuItem mm = MoMenuItem.findMenuById(this.fMenus, menuId);
		boolean ret = false;
		if (mm != null) {
			if (mm.action.equals(MENU_ZOOM_IN)) {
				ZoomIn();
				ret = true;
			} else if (mm.action.equals(MENU_ZOOM_OUT)) {
				ZoomOut();
				ret = true;
			} else if (mm.action.equals(MENU_CLOSE)) {
				UIHandler.i().SetOverlay(null);
				ret = true;
			}
		}

		return ret;
	}
}
