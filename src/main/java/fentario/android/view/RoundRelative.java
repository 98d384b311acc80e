package fentario.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;

/**
 * Provide a round corner relative layout container
 */
public class RoundRelative extends RelativeLayout {

	/*******************************************************************************************
	 * CONSTANT
	 * *******************************************************************************************
	 */
	protected static final int ID_LICON = 0x00ff0201; // Left icon(Optional)
	protected static final int ID_TITLE = 0x00ff0202; // 1st line text(Mandatory)
	protected static final int ID_SNDTEXT = 0x00ff0203; // 2nd line text(Optional)
	protected static final int ID_RICON = 0x00ff0204; // Right icon(Optional)
	protected static final int ID_TEXTBOX = 0x00ff0205; // Container
														// LinearLayout (for latout)

	private static float LAST_DENSITY = 1f;
	
	/**
	 * Base sizes before density scaling. The constructor recomputes them from these literals, e.g.
	 * at density 1.5 V_PADDING = (int)(13 * 1.5) = 19.
	 */
	private static int V_PADDING = 0xD;
	private static int H_PADDING = 0xA;
	private static int ROUND_RADIUS = 0xC;

	/*******************************************************************************************
	 * MEMBER VARIABLES
	 * *******************************************************************************************
	 */
	private static Paint mFillPaint = null;
	/**
	 * Both paints are static and shared by every instance. The fill color is therefore set again
	 * on each draw, and a stroke color or width set here applies to all instances.
	 */
	private static Paint mStrokePaint = null;
	private boolean fIsTopRound = false;
	private boolean fIsBottomRound = false;
	private RoundRectShape fShape = null;

	private int fNormalFillColor;
	private int fFocusedFillColor;

	private ImageView fLiconView;
	private TextView fTitleView;
	private TextView fSndTextView;
	private ImageView fRiconView;

	/*******************************************************************************************
	 * PUBLIC METHOD
	 * *******************************************************************************************
	 */
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public RoundRelative(Context context) {
		super(context);
		// Rescale the dimensions when the density changed
		if (UIC.DENSITY != LAST_DENSITY) {
			// Always rescale from the unscaled literals, never from the current values, so
			// repeated density changes don't compound. LAST_DENSITY starts at 1, so at density 1
			// the literals are kept unchanged.
			LAST_DENSITY = UIC.DENSITY;
			V_PADDING = (int) (0xD * LAST_DENSITY);
			H_PADDING = (int) (0xA * LAST_DENSITY);
			ROUND_RADIUS = (int) (0xC * LAST_DENSITY);
		}
		// Default colors
		fNormalFillColor = 0xFFFFFFFF;
		fFocusedFillColor = UIC.ColorScheme2.FOCUSED;

		// Initialize graphic method
		if (null == mFillPaint) {
			mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mFillPaint.setColor(fNormalFillColor);
		}
		if (null == mStrokePaint) {
			mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setColor(UIC.ColorScheme2.ROUNDRECTVIEW_BORDER);
			// The stroke width is fixed by the density at the first construction, because this
			// block runs only once per process.
			mStrokePaint.setStrokeWidth(1 * UIC.DENSITY);
		}

		// Add left icon(Optional content)
		fLiconView = new ImageView(context);
		fLiconView.setId(ID_LICON);
		fLiconView.setPadding(0, 0, 0, 0);

		// Add title(First line)
		fTitleView = new TextView(context);
		fTitleView.setId(ID_TITLE);
		fTitleView.setPadding(0, 0, 0, 0);
		fTitleView.setTextColor(0xFF000000);
		TextPaint tp = fTitleView.getPaint();
		tp.setFakeBoldText(true);
		tp.setTextSize(UIC.NORMAL_FONT);

		// Add 2nd line text(Second line)
		fSndTextView = new TextView(context);
		fSndTextView.setId(ID_SNDTEXT);
		fSndTextView.setPadding(0, 0, 0, 0);
		fSndTextView.setTextColor(UIC.ColorScheme2.MOBLOCK_SECOND_LINE_TEXT);
		fSndTextView.getPaint().setTextSize(UIC.SMALL_FONT);
		fSndTextView.setSingleLine();
		fSndTextView.setEllipsize(TextUtils.TruncateAt.END);

		// Add right icon
		fRiconView = new ImageView(context);
		fRiconView.setId(ID_RICON);
		fRiconView.setPadding(0, 0, 0, 0);

		// Text box
		LinearLayout llt = new LinearLayout(context);
		llt.setId(ID_TEXTBOX);
		llt.setPadding(H_PADDING, V_PADDING, H_PADDING, V_PADDING);
		llt.setOrientation(LinearLayout.VERTICAL);
		llt.addView(fTitleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		llt.addView(fSndTextView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// (Optional) Icon on the left, they have no weight, cause they wont
		// grow
		{
			RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpAvatar.setMargins(H_PADDING, V_PADDING, 0, V_PADDING);
			lpAvatar.addRule(RelativeLayout.CENTER_VERTICAL);
			lpAvatar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addView(fLiconView, lpAvatar);
		}

		// (Optional) Icon on the right, no weight with margins setting
		{
			RelativeLayout.LayoutParams lpRicon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpRicon.setMargins(0, V_PADDING, H_PADDING, V_PADDING);
			lpRicon.addRule(RelativeLayout.CENTER_VERTICAL);
			lpRicon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(fRiconView, lpRicon);
		}

		// Mandatory container
		{
			RelativeLayout.LayoutParams lpLlt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpLlt.addRule(RelativeLayout.CENTER_VERTICAL);
			// These rules anchor on the icon ids, so the icons must keep ID_LICON and ID_RICON for
			// the text box to sit between them.
			lpLlt.addRule(RelativeLayout.LEFT_OF, ID_RICON);
			lpLlt.addRule(RelativeLayout.RIGHT_OF, ID_LICON);
			addView(llt, lpLlt);
		}

		// Let our container can also handle the focus state
		setFocusable(true);
	}

	/**
	 * Set the top/bottom round style
	 * 
	 * @param top
	 * @param bottom
	 */
	public void SetRoundStyle(boolean top, boolean bottom) {
		fIsTopRound = top;
		fIsBottomRound = bottom;
		// A relayout runs onLayout, which rebuilds fShape with the new corner radii.
		requestLayout();// We are going to update our appearance
	}

	/**
	 * Set the colors
	 * 
	 * @param normalFill
	 * @param focusedFill
	 * @param titleColor
	 * @param strokeColor
	 */
	public void SetColor(int normalFill, int focusedFill, int titleColor, int strokeColor) {
		fNormalFillColor = normalFill;
		fFocusedFillColor = focusedFill;
		fTitleView.setTextColor(titleColor);
		// mStrokePaint is shared, so this changes the border color of every RoundRelative, not
		// just this one.
		mStrokePaint.setColor(strokeColor);
		invalidate();
	}

	/**
	 * Set title
	 * 
	 * @param str
	 */
	public void SetTitle(String str, boolean rtl) {
		fTitleView.setText(str);
		if (rtl) {
			fTitleView.setGravity(Gravity.RIGHT);
		} else {
			fTitleView.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Set second line text
	 * 
	 * @param str
	 */
	public void SetSecondLineText(String str, boolean rtl) {
		// An empty text hides the line with GONE, so the text box shrinks to the title line. The
		// previous text stays in the view until a non-empty value is set.
		if (StringUtils.isEmpty(str)) {
			// When no second line text, make sndTextView invisible
			if (View.GONE != fSndTextView.getVisibility()) {
				fSndTextView.setVisibility(View.GONE);
			}
		} else {
			fSndTextView.setText(str);
			if (rtl) {
				fSndTextView.setGravity(Gravity.RIGHT);
			} else {
				fSndTextView.setGravity(Gravity.LEFT);

			}
			if (View.VISIBLE != fSndTextView.getVisibility()) {
				fSndTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set left Icon
	 * 
	 * @param bmp
	 */
	public void SetLeftIcon(Bitmap bmp) {
		// No bitmap hides the icon with GONE. The text box then extends toward that edge.
		if (Util.IsEmpty(bmp)) {
			// When no icon image, make image invisible
			if (View.GONE != fLiconView.getVisibility()) {
				fLiconView.setVisibility(View.GONE);
			}
		} else {
			fLiconView.setImageBitmap(bmp);
			if (View.VISIBLE != fLiconView.getVisibility()) {
				fLiconView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set right icon
	 * 
	 * @param bmp
	 */
	public void SetRightIcon(Bitmap bmp) {
		if (Util.IsEmpty(bmp)) {
			// When no icon image, make image invisible
			if (View.GONE != fRiconView.getVisibility()) {
				fRiconView.setVisibility(View.GONE);
			}
		} else {
			fRiconView.setImageBitmap(bmp);
			if (View.VISIBLE != fRiconView.getVisibility()) {
				fRiconView.setVisibility(View.VISIBLE);
			}
		}
	}

	/*******************************************************************************************
	 * PRIVATE METHOD
	 * *******************************************************************************************
	 */
	private void updateShape(int width, int height) {
		float[] outter = new float[8];
		if (fIsTopRound) {
			// RoundRectShape takes x/y radius pairs clockwise from top-left. Indices 0..3 are the
			// two top corners and 4..7 the two bottom corners.
			outter[3] = outter[2] = outter[1] = outter[0] = ROUND_RADIUS;
		}
		float shapeBottomOffset = 0;
		if (fIsBottomRound) {
			outter[7] = outter[6] = outter[5] = outter[4] = ROUND_RADIUS;
		} else {
			// Without a bottom rounding, the shape is made taller by the stroke width. Its bottom
			// border line then falls outside the view and is clipped.
			shapeBottomOffset = mStrokePaint.getStrokeWidth();
		}
		fShape = new RoundRectShape(outter, null, null);
		fShape.resize(width, height + shapeBottomOffset);
	}

	/*******************************************************************************************
	 * OVERRIDE
	 * *******************************************************************************************
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The shape always tracks the laid-out size. dispatchDraw depends on this having run at
		// least once.
		updateShape(r - l, b - t);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The fill color is picked per draw from the current state, because the paint is shared
		// among instances.
		if (isFocused() || isSelected() || isPressed()) {
			mFillPaint.setColor(fFocusedFillColor);
		} else {
			mFillPaint.setColor(fNormalFillColor);
		}
		// Fill first, then children, then the border. This keeps the border on top of any child
		// that reaches the edge.
		fShape.draw(canvas, mFillPaint);
		super.dispatchDraw(canvas);
		fShape.draw(canvas, mStrokePaint);
	}

	/** Only redraw; the fill color follows the state in dispatchDraw **/
	@Override
	public void refreshDrawableState() {
		invalidate();
	}
}
