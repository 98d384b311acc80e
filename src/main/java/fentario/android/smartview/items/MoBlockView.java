/*
 * Draws one list block as a ViewGroup: a divider line, a flat or gradient background, an optional
 * checkbox, a main image with a secondary badge, a text area and a right-side image. Callers set
 * text, colors, attribute flags and images, then call DoLayout. DoLayout rebuilds the inner
 * DocPart from generated MoText items followed by the appended sub-items, sizes it with
 * updateDocPartBox and sets this block's measured size. onDraw, reached through dispatchDraw,
 * paints the background and images around the DocPart using the widths DoLayout stored, and the
 * child views then draw on top. Sub-item lists are guarded by synchronized blocks, while the
 * Paint, TextPaint, divider and arrow bitmap are static and shared by every instance.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.cache.ImageCacheItem;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.smartview.DummySubItemsContainer;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.ISubItemsContainer;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.SVPage;
import fentario.android.sys.ImgResProxy;

public class MoBlockView extends ViewGroup implements IImageUrlable
{
	/**
	 * Single-bit flags tested against fAttributes by the Is... methods below, so several can be
	 * combined; for example BIGBUTTON | GROUPSTART is 0x0006.
	 */
	protected static final int	CLICKTODISMISS							= 0x0001;

	protected static final int	BIGBUTTON								= 0x0002;

	protected static final int	GROUPSTART								= 0x0004;

	protected static final int	ENABLESMILEYS							= 0x0008;

	/**
	 * Values for fCheckStatus and fTickInd; fCheckStatus also uses -1, which IsCheckBoxVisible
	 * treats as no checkbox.
	 */
	protected static final byte	TICK_CHECKED							= 1;
	protected static final byte	TICK_UNCHECKED							= 2;
	protected static final byte	TICK_UNSPECIFIED						= 0;

	protected static final int	SHOW_TICK_AT_RIGHT_SIDE					= 0x0080;
	protected static final int	DO_NOT_SHOW_ARROW_AT_RIGHT_SIDE			= 0x0100;
	protected static final int	IMAGE_TOP_ALIGNED						= 0x0200;
	protected static final int	VERTICALLY_CENTERED						= 0x0010;
	protected static final int	SUB_ITEM_START							= 0x0020;
	/**
	 * Handed as parent to every generated MoText, and copied as-is by CopyFrom.
	 */
	private ISubItemsContainer	fParentContainer;

	/**
	 * Items appended by callers; DoLayout adds them to the DocPart after the generated text items,
	 * so they follow the title and text lines.
	 */
	private ArrayList<SVItem>	fSubItems;

	/* Graphics Data */
	private String				fTitle;
	/**
	 * Holds only 0, 1 or 2, because SetTitleAlignment ignores anything else; DocPart treats 2 as
	 * right-aligned.
	 */
	private byte				fTitleAlignment;

	private String				fMainImageUrl;
	/**
	 * Kept as UIC.EmptyBitmap rather than null when absent; SetMainImageObject maps null to it.
	 */
	private Bitmap				fMainImage;
	private Bitmap				fSecondaryImage;

	private String				fSecondaryImageUrl;
	private String				fRightSideText;

	private int					fAttributes;
	/**
	 * Left inset of the background in pixels; DoLayout also subtracts it twice from the available
	 * width.
	 */
	private byte				fXMargin								= 5;

	/**
	 * Forced draw size of the main image; 0 means the bitmap's own size is used (see
	 * getImageWidth).
	 */
	private short				fForceImageWidth;
	private short				fForceImageHeight;
	private boolean				fIsRoundBottom							= false;
	private boolean				fIsRoundTop								= false;
	private int					fBGColor;
	private int					fTitleColor;

	private int					fBorderColor;
	private Bitmap				fGroupImage;
	private Bitmap				fGroupImage_Opened;
	private Bitmap				fGroupImage_Closed;

	private String				fFullText;

	private String				fFirstLineText;
	private int					fFirstLineColor;
	
	private String				fSecondLineText;
	private int					fSecondLineAndFullTextColor;

	/**
	 * X where the right image begins, computed by DoLayout and used to derive the DocPart width.
	 */
	private int					fRightImage_StartX;

	/**
	 * -1 hides the checkbox; DoLayout resets it to -1 for big buttons.
	 */
	private byte				fCheckStatus							= -1;
	private String				fValue;

	/**
	 * Size used to draw fRightImage, set together with it in DoLayout and onDraw; 0 when no right
	 * image is shown.
	 */
	private int					fRImageWidth;
	private int					fRImageHeight;
	private int					fRightSideTextColor;
	private Bitmap				fRightImage;
	private int					fAlignment;
	/**
	 * Focus/press gradient, created lazily in onDraw and rebuilt in onLayout only once it exists.
	 */
	private Shader				fFocusedBGShader						= null;

	private int					fBGGradientStart;
	private int					fBGGradientEnd;
	/**
	 * Background gradient chosen by onGradienBGChanged; null means a flat fBGColor fill.
	 */
	private Shader				fGradient								= null;
	/**
	 * 127 is treated as no limit: DoLayout adds a line per text only when fMaxLines is below it.
	 */
	private byte				fMaxLines;
	private byte				fMinLines;

	/**
	 * appendTextItemToSubItemToDisplay appends text only while this is null.
	 */
	private Object				fSmileyDetector							= null;

	private DocPart				fDocPart								= null;

	private String				fURL;

	/**
	 * AND of the readiness of all sub-items and images; adding any item that is not ready clears
	 * it until DoLayout recomputes it.
	 */
	private boolean				fIsAllItemImagesReady					= true;
	/**
	 * Set when the right-side text is a settings lookup; makes IsReady report false.
	 */
	private boolean				fForceLayout							= false;
	/**
	 * True from ACTION_DOWN until the next action other than a move; selects the focused
	 * background.
	 */
	private boolean				fIsPressed								= false;

	private INativeViewCallbackHandler	fNativeViewCallbackHandler				= null;
	protected int				fIndexRank;

	/**
	 * Requested right image size; values below 1 are replaced by the arrow size in DoLayout.
	 */
	private short				fRightImageWidth;
	private short				fRightImageHeight;

	private String				fRightImageUrl;
	private Bitmap				fServerSpecifiedRightImage;

	private static final int	IMAGE_SPACING							= 3;
	private static final int	INNER_MARGIN							= 1;

	/**
	 * Vertical padding above and below the content, scaled from the default text size; at a text
	 * size of 16 these are 16 and 8 pixels.
	 */
	private static final int	Y_OUTTER_MARGIN_BIGBUTTON				= (int) (UIC.DEFAULT_TEXT_SIZE * 1);
	private static final int	Y_OUTTER_MARGIN_NORMAL					= (int) (UIC.DEFAULT_TEXT_SIZE * 0.5);
	protected static final int	X_OUTTER_MARGIN							= Y_OUTTER_MARGIN_NORMAL;

	/**
	 * Shared by all instances; every draw path sets style, shader and color before use, since
	 * another block may have changed them.
	 */
	private static Paint		gPaint									= new Paint(UIC.BASE_TEXT_PAINT);
	private static Drawable		gHorizontalDevider						= null;
	/**
	 * Divider thickness in pixels and the top offset of the background: INNER_MARGIN times density
	 * rounded up, e.g. 1 * 1.5 gives 2.
	 */
	private static int			gHDeviderHeight = INNER_MARGIN;
	/**
	 * Shared paint used only to measure line height for fMinLines; reset to the default size on
	 * construction and in DoLayout.
	 */
	private static TextPaint	fTextPaint								= new TextPaint();
	private static Bitmap		fRIGHT_ARROW_IMAGE						= null;

	/**
	 * Creates an empty block whose only direct child is the DocPart. Images start as
	 * UIC.EmptyBitmap and fCheckStatus as -1, so nothing but the background shows until fields are
	 * set and DoLayout runs.
	 */
	public MoBlockView()
	{
		super(StaticReg.appCtx);
		fDocPart = new DocPart();
		fSubItems = new ArrayList<SVItem>();
		fBGColor = 0;
		fTitleColor = 0;

		fTextPaint.setAntiAlias(true);
		fTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		
		// The divider drawable and its height are loaded once and then shared.
		if (gHorizontalDevider == null)
		{
			gHorizontalDevider = StaticReg.appCtx.getResources().getDrawable(R.drawable.divider_horizontal);
			gHDeviderHeight = (int) Math.ceil(INNER_MARGIN * UIC.DENSITY);
		}
		
		fBorderColor = UIC.ColorScheme2.MOBLOCK_BORDER;
		fGroupImage_Opened = ImgResProxy.I().GetResImgById(R.drawable.open);
		fGroupImage_Closed = ImgResProxy.I().GetResImgById(R.drawable.close);
		fGroupImage = fGroupImage_Opened;
		fMainImage = UIC.EmptyBitmap;
		fSecondaryImage = UIC.EmptyBitmap;

		fFirstLineColor = Color.BLACK;

		fSecondLineAndFullTextColor = UIC.ColorScheme2.MOBLOCK_SECOND_LINE_TEXT;
		fRightSideTextColor = UIC.ColorScheme2.MOBLOCK_RIGHT_TEXT;

		fRightImage = UIC.EmptyBitmap;
		fBGGradientEnd = 0;
		fBGGradientStart = 0;
		// Start with no line limit.
		fMaxLines = 127;
		fServerSpecifiedRightImage = UIC.EmptyBitmap;

		addView(fDocPart);
	}

	/**
	 * Keeps the color for this class's own painting instead of the View background, and rebuilds
	 * the gradient because it may be derived from fBGColor.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		fBGColor = color;
		onGradienBGChanged();
	}

	/**
	 * Tracks pressed state for painting: ACTION_DOWN sets it, and any later action other than
	 * ACTION_MOVE, such as up or cancel, clears it. A block that is not focusable reports events
	 * as unhandled and never shows as pressed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled;
		if (!isFocusable())
		{
			handled = false;
		}
		else
		{
			handled = super.onTouchEvent(event);

			int act = event.getAction();
			if (act == MotionEvent.ACTION_DOWN)
			{
				fIsPressed = true;
				invalidate();
			}
			else if (fIsPressed && (act != MotionEvent.ACTION_MOVE))
			{
				fIsPressed = false;
				invalidate();
			}
		}
		return handled;
	}

	/**
	 * Forwards focus changes to the native callback handler only if its flags include
	 * ON_FOCUS_CHANGED, passing the new focus state as the single argument.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if ((fNativeViewCallbackHandler != null) && 
				((fNativeViewCallbackHandler.getCallbackFlags() & INativeViewCallbackHandler.ON_FOCUS_CHANGED) == INativeViewCallbackHandler.ON_FOCUS_CHANGED)) 
		{
			fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, new Object[] {
					gainFocus });
		}
	}
	/**
	 * Does not position children, because the DocPart is placed in DoLayout. When the size
	 * changes, both shaders are rebuilt because their gradients span the measured height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int _height = b - t;
		if (changed) {
			if (fFocusedBGShader != null)
			{
				fFocusedBGShader = new LinearGradient(0, 0, 0, _height, UIC.ColorScheme2.FOCUSED_BG_START,
						UIC.ColorScheme2.FOCUSED_BG_END, Shader.TileMode.CLAMP);
			}
			onGradienBGChanged();
		}
	}
	/**
	 * Paints this block before its children, so the background shows even though ViewGroups
	 * normally skip onDraw; the DocPart's views then draw over it.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		onDraw(canvas);
		super.dispatchDraw(canvas);
	}

	/**
	 * Paints left to right while advancing cX: background and divider, checkbox, main image, then
	 * skips the DocPart width to place the right image. The widths come from DoLayout, so it must
	 * have run first.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		int cX = fXMargin;
		// The background starts below the divider, which occupies y 0 up to gHDeviderHeight.
		int cY = gHDeviderHeight;
		int cWidth = getMeasuredWidth();
		int cBottom = getMeasuredHeight();

		// Refreshing the group icon here lets SetIsOpened show without a new DoLayout.
		if (IsGroupStart()) {
			fRightImage = fGroupImage;
			fRImageWidth = fGroupImage.getWidth();
			fRImageHeight = fGroupImage.getHeight();
		}

		// Pressed or focused blocks get the focus gradient and always the divider. Otherwise a
		// gradient background adds a border only for big buttons and a divider only for group
		// starts, while a flat fill always adds the divider.
		if (fIsPressed || isFocused())
		{
			if (fFocusedBGShader == null)
			{
				fFocusedBGShader = new LinearGradient(0, 0, 0, cBottom,
                        UIC.ColorScheme2.FOCUSED_BG_START, UIC.ColorScheme2.FOCUSED_BG_END, Shader.TileMode.CLAMP);
			}
			gPaint.setStyle(Style.FILL);
            gPaint.setShader(fFocusedBGShader);
            
            canvas.drawRect(cX, cY, cX + cWidth, cBottom, gPaint);
            
            drawTopLine(canvas, cX, 0, cWidth);
		}
		else
		{
			if (fGradient != null)
			{
				gPaint.setStyle(Style.FILL);
				gPaint.setShader(fGradient);
				canvas.drawRect(cX, cY, cX + cWidth, cBottom, gPaint);
				if (IsBigButton())
				{
					drawBorder(canvas, cX, cY, cWidth, cBottom);
				}
                else if (IsGroupStart())
                {
                    drawTopLine(canvas, cX, 0, cWidth);
                }
			}
			else
			{
				gPaint.setStyle(Style.FILL);
				gPaint.setShader(null);
                gPaint.setColor(fBGColor);
				canvas.drawRect(cX, cY, cX + cWidth, cBottom, gPaint);
				
                drawTopLine(canvas, cX, 0, cWidth);
			}
		}
		cX += X_OUTTER_MARGIN;
		// TICKER
		if (IsCheckBoxVisible())
		{
			Bitmap bitmap = (GetIsChecked()) ? MoListItemView.GetIconChecked() : MoListItemView.GetIconUnChecked();
			// Centered vertically; >> 1 halves, e.g. (60 - 20) >> 1 = 20.
			int iY = (cBottom - bitmap.getHeight()) >> 1;
			canvas.drawBitmap(bitmap, cX, iY, null);
			cX += bitmap.getWidth() + IMAGE_SPACING;

		}
		// Main Image
		if (IsMainImageReady())
		{
			int imageHeight = getImageHeight();
			int imageWidth = getImageWidth();

			// Image Position
			int imageBaseX = cX;
			// A top-aligned image sits one normal margin below the divider; otherwise it is
			// centered in the full height, e.g. (68 - 40) / 2 = 14 plus cY.
			int imageBaseY = cY + (ImageTopAligned() ? Y_OUTTER_MARGIN_NORMAL : ((cBottom - imageHeight) / 2));
			
			// Scales the whole bitmap into the forced size when one is set.
			canvas.drawBitmap(fMainImage, new Rect(0, 0, fMainImage.getWidth(), fMainImage.getHeight()), new Rect(
					imageBaseX, imageBaseY, imageBaseX + imageWidth, imageBaseY + imageHeight), null);
			
			// Offset our left boundary by the width of main image
			cX += imageWidth + IMAGE_SPACING;
			// Secondary image at the bottom right corner of the main image
			
			if (IsSecondaryImageReady()) {
				// The secondary image keeps its own size, and its bottom-right corner lines up
				// with the main image's.
				int secImageWidth = fSecondaryImage.getWidth();
				int secImageHeight = fSecondaryImage.getHeight();
				canvas.drawBitmap(fSecondaryImage, imageBaseX + imageWidth - secImageWidth, imageBaseY + imageHeight - secImageHeight, null);
			}
		}

		int fDocPartBoxWidth = fDocPart.getMeasuredWidth();

		// The right image begins after the DocPart box and a 1-pixel gap, matching
		// fRightImage_StartX in DoLayout.
		cX += fDocPartBoxWidth + INNER_MARGIN;
		if (!Util.IsEmpty(fRightImage))
		{
			int iY = cY + ((cBottom - fRImageHeight) / 2);
			canvas.drawBitmap(fRightImage, new Rect(0, 0, fRightImage.getWidth(), fRightImage.getHeight()), new Rect(
					cX, iY, cX + fRImageWidth, iY + fRImageHeight), null);
		}

		// Tells each MoText whether to draw as focused along with the block; this is set before
		// super.dispatchDraw draws them in the same pass.
		boolean _f = fIsPressed || isFocused();
		for (SVItem item : fDocPart.fSubItemsToDisplay)
		{
			if (item instanceof MoText)
			{
				item = (MoText) item;
				((MoText) item).SetForcedDrawAsFocused(_f);
			}
		}
	}
	
	/**
	 * The stroke rectangle is inset by one pixel on the right and bottom so the line falls inside
	 * the drawn area.
	 */
	private void drawBorder(Canvas canvas, int cX, int cY, int cWidth, int cBottom)
	{
		gPaint.setShader(null);
		gPaint.setColor(fBorderColor);
		gPaint.setStyle(Style.STROKE);
		canvas.drawRect(cX, cY, cX + cWidth - 1, cBottom - 1, gPaint);
	}

	/**
	 * The divider spans the given width and is gHDeviderHeight tall starting at cY.
	 */
	private void drawTopLine(Canvas canvas, int cX, int cY, int cWidth) {
		gHorizontalDevider.setBounds(cX, cY, cX + cWidth, gHDeviderHeight + cY);
		gHorizontalDevider.draw(canvas);
	}
	public String GetTitle()
	{
		return fTitle;
	}

	public void SetTitle(String value)
	{
		fTitle = value;
	}

	public void SetTitleColor(int value)
	{
		fTitleColor = value;
	}

	/**
	 * Out-of-range values keep the previous alignment.
	 */
	public void SetTitleAlignment(byte value)
	{
		if (value < 0 || value > 2)
			return;
		fTitleAlignment = value;
	}

	public void SetFirstLineColor(int value)
	{
		fFirstLineColor = value;
	}
	
	public void SetMinLines(byte value)
	{
		fMinLines = value;
	}
	
	protected byte GetMinLines()
	{
		return fMinLines;
	}

	public void SetXMargin(byte value)
	{
		fXMargin = value;
	}

	public byte GetXMargin()
	{
		return fXMargin;
	}

	public void SetBGGradientStart(int value)
	{
		fBGGradientStart = value;
		onGradienBGChanged();
	}

	public void SetBGGradientEnd(int value)
	{
		fBGGradientEnd = value;
		onGradienBGChanged();
	}

	public void SetSecondLineAndFullTextColor(int value)
	{
		fSecondLineAndFullTextColor = value;
	}

	public void SetRightSideTextColor(int value)
	{
		fRightSideTextColor = value;
	}

	public void SetBorderColor(int value)
	{
		fBorderColor = value;
	}

	public void SetForceImageWidth(short value)
	{
		fForceImageWidth = value;
	}

	public void SetForceImageHeight(short value)
	{
		fForceImageHeight = value;
	}

	public short GetForceImageWidth()
	{
		return fForceImageWidth;
	}

	public short GetForceImageHeight()
	{
		return fForceImageHeight;
	}

	protected void SetAlignment(int value)
	{
		fAlignment = value;
	}

	public boolean GetIsOpened()
	{
		return (fGroupImage == fGroupImage_Opened);
	}

	/**
	 * Only switches the icon, which onDraw picks up on the next draw; GetIsOpened compares against
	 * the opened bitmap by reference.
	 */
	public void SetIsOpened(boolean value)
	{
		fGroupImage = (value) ? fGroupImage_Opened : fGroupImage_Closed;
	}

	public void SetIsRoundBottom(boolean value)
	{

		fIsRoundBottom = value;
	}

	public void SetIsRoundTop(boolean value)
	{
		fIsRoundTop = value;
	}

	/**
	 * Only group-start or big-button blocks rebuild the gradient here, because those flags decide
	 * the default gradient.
	 */
	public void SetAttributes(int value)
	{
		fAttributes = value;
		if (IsGroupStart() || IsBigButton())
			onGradienBGChanged();
	}

	protected int GetAttributes()
	{
		return fAttributes;
	}

	/**
	 * Calls the item's OnAppendIntoBlock before storing it; the item shows only after the next
	 * DoLayout copies fSubItems into the DocPart.
	 */
	protected synchronized void AppendSubItem(SVItem item)
	{
		synchronized (fSubItems)
		{
			item.OnAppendIntoBlock();
			fSubItems.add(item);
			if (item instanceof IImageUrlable)
			{
				IImageUrlable _i = (IImageUrlable) item;
				fIsAllItemImagesReady &= _i.IsReady();
			}
		}
	}

	public void SetParentContainer(ISubItemsContainer value)
	{
		fParentContainer = value;
	}

	public void SetMaxLines(byte value)
	{
		fMaxLines = value;
	}

	protected byte GetMaxLines()
	{
		return fMaxLines;
	}

	public void SetFullText(String value)
	{
		fFullText = value;
	}

	protected String GetFullText()
	{
		return fFullText;
	}

	public void SetFirstLineText(String value)
	{
		fFirstLineText = value;
	}

	public void SetSecondLineText(String value)
	{
		fSecondLineText = value;
	}

	public void SetRightSideText(String value)
	{
		fRightSideText = value;
	}

	protected String GetRightSideText()
	{
		return fRightSideText;
	}

	public boolean GetIsChecked()
	{
		return fCheckStatus == TICK_CHECKED;
	}

	/**
	 * False stores TICK_UNSPECIFIED (0), which IsCheckBoxVisible still counts as visible, so the
	 * unchecked icon is drawn; only SetCheckStatus(-1) hides the checkbox.
	 */
	public void SetIsChecked(boolean value)
	{
		if (value)
		{
			fCheckStatus = TICK_CHECKED;
		}
		else
		{
			fCheckStatus = TICK_UNSPECIFIED;
		}
		invalidate();
	}

	public void SetMainImageURL(String value)
	{
		fMainImageUrl = value;
	}

	public void SetSecondaryImageURL(String value)
	{
		fSecondaryImageUrl = value;
	}

	protected void SetURL(String value)
	{
		fURL = value;
	}

	protected void SetNativeCallbackHandler(INativeViewCallbackHandler value)
	{
		fNativeViewCallbackHandler = value;
	}
	
	// this method is to simply append the MoText item without hearing smileys
	private void _appendTextItemToSubItemsToDisplay(String text, int align, int txtColor, byte newLineStyle, boolean bold) {
		MoText textItem = new MoText(text, align, newLineStyle);
		textItem.SetParent(fParentContainer);
		textItem.SetForeColor(txtColor);
		if (bold)
			textItem.SetFontStyle((byte) 1);
		textItem.OnAppendIntoBlock();
		fDocPart.Add(textItem);
	}

	/**
	 * Appends only while fSmileyDetector is null.
	 */
	private void appendTextItemToSubItemToDisplay(String text, int align, int txtColor, byte newLineStyle, boolean bold)
	{
		if (fSmileyDetector == null)
			_appendTextItemToSubItemsToDisplay(text, align, txtColor, newLineStyle, bold);
	}

	/**
	 * Rebuilds and measures the block for the width in attrs, which it changes: StartX moves right
	 * past the margins, checkbox and main image, and Width loses twice fXMargin. It clears the
	 * DocPart, adds generated text items and then fSubItems, picks the right image, sizes and
	 * places the DocPart and sets the measured size. Returns true only when a settings lookup
	 * hands back the same string object.
	 */
	protected boolean DoLayout(MoLayoutAttrs attrs)
	{
		boolean rValue = false;

		fDocPart.Clear();

		// setting up fdocPart
		attrs.StartX += fXMargin + X_OUTTER_MARGIN;
		attrs.Width -= (fXMargin << 1);

		// The TextPaint is static, so another caller may have changed its size.
		if (fTextPaint.getTextSize() != UIC.DEFAULT_TEXT_SIZE)
		{
			fTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		}

		// A local copy, so the line budget can grow per text line without changing fMaxLines.
		byte _maxLines = fMaxLines;

		// Big buttons show only a bold centered title; the main image, right image and checkbox
		// are cleared.
		if (IsBigButton())
		{
			fMainImage = UIC.EmptyBitmap;
			fRightImage = UIC.EmptyBitmap;
			fRImageWidth = fRImageHeight = 0;
			fCheckStatus = -1;
			if (!StringUtils.isEmpty(fTitle))
			{
				appendTextItemToSubItemToDisplay(fTitle, 1,
						(fTitleColor == 0) ? fFirstLineColor : fTitleColor, (byte) 0, true);
			}
			// No right image width is subtracted here because big buttons have none.
			fRightImage_StartX = attrs.NewLineX + fXMargin + attrs.Width - X_OUTTER_MARGIN;
			if (fBGColor == 0)
				fBGColor = UIC.ColorScheme2.MOBLOCK_BIGBUTTON_BG_HIGHLIGHT;
		}
		else
		{
			// fTickInd is derived afresh on each layout from the right-side text.
			fTickInd = TICK_UNSPECIFIED;

			if (!StringUtils.isEmpty(fRightSideText))
			{
				String _rText = fRightSideText;
				// Text starting with $: is looked up through ConfigProxy.GetSettingsString; the
				// reference comparison sets rValue only when the very same object comes back.
				if (_rText.startsWith("$:")) {
					_rText = ConfigProxy.GetSettingsString(fRightSideText);
					rValue |= (_rText == fRightSideText);
					fForceLayout = true;
					// Two specific setting values become a checked or an unchecked tick image
					// instead of text, leaving an empty text item.
					if ("\u2713".equals(_rText))
					{
						fTickInd = TICK_CHECKED;
						_rText = "";
					}
					else if ("\u25FB".equals(_rText))
					{
						fTickInd = TICK_UNCHECKED;
						_rText = "";
					}
				}
				// Right-side text aligns right (2), or left (0) under right-to-left settings.
				appendTextItemToSubItemToDisplay(_rText, ConfigProxy.RTL() ? 0 : 2, fRightSideTextColor,
						(byte) 0, false);
			}
			if (IsGroupStart())
			{
				fRightImage = fGroupImage;
				fRImageWidth = fGroupImage.getWidth();
				fRImageHeight = fGroupImage.getHeight();
				if (fBGColor == 0)
					fBGColor = UIC.ColorScheme2.MOBLOCK_GROUPSTART_BG;
				if (fTitleColor == 0)
					fTitleColor = Color.BLACK;
			}
			else
			{
				if (fBGColor == 0)
					fBGColor = UIC.ColorScheme2.MOGROUP_BG;
				// The right image is chosen in order: a loaded server image, then the unchecked or
				// checked setting icon, then nothing when there is no URL or arrows are turned
				// off, and otherwise the arrow.
				if (!StringUtils.isEmpty(fRightImageUrl) && fServerSpecifiedRightImage != UIC.EmptyBitmap)
				{
					fRightImage = fServerSpecifiedRightImage;
					if (fRightImageWidth < 1)
						fRightImageWidth = (short) getRightArrow().getWidth();
					if (fRightImageHeight < 1)
						fRightImageHeight = (short) getRightArrow().getHeight();
					fRImageWidth = fRightImageWidth;
					fRImageHeight = fRightImageHeight;
				}
				else if (fTickInd == TICK_UNCHECKED) {
					fRightImage = ImgResProxy.I().GetResImgById(R.drawable.settingsoff);
					fRImageWidth = fRightImage.getWidth();
					fRImageHeight = fRightImage.getHeight();
				} else if (ShowTickAtRightSide() || (fTickInd == TICK_CHECKED)) {
					fRightImage = ImgResProxy.I().GetResImgById(R.drawable.settingson);
					fRImageWidth = fRightImage.getWidth();
					fRImageHeight = fRightImage.getHeight();
				}
				else if ((StringUtils.isEmpty(fURL)) || (DoNotShowArrowAtRightSide()))
				{
					fRightImage = UIC.EmptyBitmap;
					fRImageWidth = fRImageHeight = 0;
				}
				else
				{
					fRightImage = getRightArrow();
					fRImageWidth = fRightImage.getWidth();
					fRImageHeight = fRightImage.getHeight();
				}
			}

			// appending all texts to fSubItemsToDisplay
			if (!StringUtils.isEmpty(fTitle))
			{
				// Each text line raises the budget by one unless it is unlimited, e.g. fMaxLines 2
				// with a title and a first line gives 4.
				_maxLines += (fMaxLines < 127) ? 1 : 0;
				appendTextItemToSubItemToDisplay(fTitle, fTitleAlignment, (fTitleColor == 0) ? fFirstLineColor
						: fTitleColor, (byte) 2, IsGroupStart());
			}
			if (!StringUtils.isEmpty(fFirstLineText))
			{
				_maxLines += (fMaxLines < 127) ? 1 : 0;
				appendTextItemToSubItemToDisplay(fFirstLineText, fAlignment, fFirstLineColor, (byte) 2, false);
			}
			if (!StringUtils.isEmpty(fSecondLineText))
			{
				_maxLines += (fMaxLines < 127) ? 1 : 0;
				appendTextItemToSubItemToDisplay(fSecondLineText, fAlignment, fSecondLineAndFullTextColor,
						(byte) 2, false);
			}

			if (!StringUtils.isEmpty(fFullText))
			{
				// The full text adds no extra line to the budget.
				appendTextItemToSubItemToDisplay(fFullText, fAlignment, fSecondLineAndFullTextColor, (byte) 2,
						false);
			}

			// adding the sub items into the fDocPart
			fDocPart.AddAll(fSubItems);

			// Moves the DocPart start past the checkbox and the main image, mirroring how onDraw
			// advances.
			if (IsCheckBoxVisible())
			{
				Bitmap image_checkBox = MoListItemView.GetIconChecked();
				attrs.StartX += image_checkBox.getWidth() + IMAGE_SPACING;
			}
			if (IsMainImageReady())
			{
				attrs.StartX += getImageWidth() + IMAGE_SPACING;
			}
			// Right edge minus the outer margin and the right image, e.g. 0 + 5 + 310 - 8 - 20 =
			// 287.
			fRightImage_StartX = attrs.NewLineX + fXMargin + attrs.Width - X_OUTTER_MARGIN - fRImageWidth;

		}

		// updateDocPartBox() will update the fDocPart
		int fDocPartBoxWidth = fRightImage_StartX - INNER_MARGIN - attrs.StartX;
		
		// The DocPart width is the gap between the text start and the right image, less 1, e.g.
		// 287 - 1 - 56 = 230. Readiness is recomputed from scratch: every DocPart item must be
		// ready, and each image must be either loaded or without a URL.
		this.fIsAllItemImagesReady = true;
		this.fIsAllItemImagesReady &= fDocPart.updateDocPartBox(fDocPartBoxWidth, _maxLines);
		this.fIsAllItemImagesReady &= IsMainImageReady() || StringUtils.isEmpty(fMainImageUrl);
		this.fIsAllItemImagesReady &= IsSecondaryImageReady() || StringUtils.isEmpty(fSecondaryImageUrl);
		
		int fDocPartBoxHeight = fDocPart.getMeasuredHeight();
		int _docPart_X = attrs.StartX - attrs.NewLineX;
		int _docPart_Y = 0;
		int _minDocPartHeight = fDocPartBoxHeight;

		int _outter_Y;
		if (IsBigButton()) {
			_outter_Y = Y_OUTTER_MARGIN_BIGBUTTON;
		} else {
			_outter_Y = Y_OUTTER_MARGIN_NORMAL;
			// For vertical centering or a minimum line count, the DocPart is offset by half the
			// spare space, first against fMinLines lines of text and then against a taller main
			// image.
			if ( (IsVerticallyCentered()) || (fMinLines > 0))
			{
				float normalLineHeight = ( fTextPaint.descent() - fTextPaint.ascent() );
				// E.g. a line height of 19 and fMinLines 3 give 57; a 38-pixel DocPart moves down
				// 9, and an 80-pixel image adds (80 - 57) / 2 = 11.
				_minDocPartHeight = (int) (fMinLines * normalLineHeight);
	
				if (_minDocPartHeight > fDocPartBoxHeight)
					_docPart_Y += ((_minDocPartHeight - fDocPartBoxHeight) / 2);
				else
					_minDocPartHeight = fDocPartBoxHeight;
	
				int i = (getImageHeight() - _minDocPartHeight) / 2;
				if (i > 0)
					_docPart_Y += i;
			}
		}
		_docPart_Y += _outter_Y;
		fDocPart.layout(_docPart_X, _docPart_Y, _docPart_X + fDocPartBoxWidth, _docPart_Y + fDocPartBoxHeight);

		// The height covers the divider, the taller of text and image, and the margins above and
		// below, e.g. 2 + max(50, 40) + 16 = 68.
		int _thisHeight = gHDeviderHeight + Math.max(_minDocPartHeight, getImageHeight()) + (_outter_Y << 1);

		// The width is the already-reduced attrs.Width.
		setMeasuredDimension(attrs.Width, _thisHeight);
		
		return rValue;
	}

	private void PaintDocPartBox(Canvas canvas, Rect clipRect)
	{
	}

	/**
	 * Returns the forced size, which may be 0 in either dimension.
	 */
	public short[] GetImageSize()
	{
		return new short[] { fForceImageWidth, fForceImageHeight };
	}

	public void GetImageURLs(boolean fetchImagesFromServerRequested, HashMap<String, ImageCacheItem> imageObjectCache,
			HashMap<String, short[]> tobeFetcheds)
	{

	}

	public String GetMainImageURL()
	{
		return fMainImageUrl;
	}

	public String GetSecondaryImageURL()
	{
		return fSecondaryImageUrl;
	}

	public boolean IsMainImageReady()
	{
		return (!Util.IsEmpty(fMainImage));
	}

	public boolean IsSecondaryImageReady()
	{
		return (!Util.IsEmpty(fSecondaryImage));
	}

	public void SetImagesWith_URL_Imagebytes_HashTable(HashMap<String, ImageCacheItem> htURLImages, HashMap<String, ImageCacheItem> imageObjectCache)
	{
	}
	
	/**
	 * Makes the forced box square when only one side is set, e.g. width 0 and height 48 become 48
	 * by 48; with both at 0 the bitmap's own size is used.
	 */
	private void fixMainImageClip()
	{
		if (fForceImageWidth == 0 )
        {
            if (fForceImageHeight != 0)
                fForceImageWidth = fForceImageHeight;
        }
        else if (fForceImageHeight == 0)
            fForceImageHeight = fForceImageWidth;
	}
	
	/**
	 * Null resets to the empty bitmap; a real bitmap also squares the forced size.
	 */
	public void SetMainImageObject(Bitmap bmp)
	{
		if (bmp == null)
			fMainImage = UIC.EmptyBitmap;
		else
		{			
			fMainImage = bmp;
			fixMainImageClip();
		}
	}

	public void SetSecondaryImageObject(Bitmap bmp)
	{
		if (bmp == null)
			fSecondaryImage = UIC.EmptyBitmap;
		else
			fSecondaryImage = bmp;
	}

    /**
     * Decodes through UIUtil.decode; a null result leaves the current image in place and is
     * returned so the caller can tell.
     */
    public Bitmap SetMainImageData(byte[] data)
	{
    	
		Bitmap bmp = UIUtil.decode(data);
		if (bmp != null)
		{
			fMainImage = bmp;			
			fixMainImageClip();
		}
		return bmp;
	}

	public Bitmap SetSecondaryImageData(byte[] data)
	{
		Bitmap bmp = UIUtil.decode(data);
		if (bmp != null)
			fSecondaryImage = bmp;
		return bmp;
	}

	/**
	 * -1 hides the checkbox; 0, 1 and 2 show it.
	 */
	public boolean IsCheckBoxVisible()
	{
		return fCheckStatus > -1;
	}

	protected void SetCheckStatus(byte value)
	{
		fCheckStatus = value;
	}

	protected byte GetCheckStatus()
	{
		return fCheckStatus;
	}

	public boolean IsBigButton()
	{
		return ((fAttributes & BIGBUTTON) == BIGBUTTON);
	}

	public boolean IsGroupStart()
	{
		return ((fAttributes & GROUPSTART) == GROUPSTART);
	}

	public boolean IsEnableSmileys()
	{
		return ((fAttributes & ENABLESMILEYS) == ENABLESMILEYS);
	}
	public boolean IsVerticallyCentered()
	{
		return ((fAttributes & VERTICALLY_CENTERED) == VERTICALLY_CENTERED);
	}
	public boolean ShowTickAtRightSide() {
		return ((fAttributes & SHOW_TICK_AT_RIGHT_SIDE) == SHOW_TICK_AT_RIGHT_SIDE);
	}
	public boolean DoNotShowArrowAtRightSide() {
		return ((fAttributes & DO_NOT_SHOW_ARROW_AT_RIGHT_SIDE) == DO_NOT_SHOW_ARROW_AT_RIGHT_SIDE);
	}
	public boolean ImageTopAligned() {
		return ((fAttributes & IMAGE_TOP_ALIGNED) == IMAGE_TOP_ALIGNED);
	}
	public boolean IsClickToDismiss()
	{
		return ((fAttributes & CLICKTODISMISS) == CLICKTODISMISS);
	}

	public boolean IsSubItemStart()
	{
		return ((fAttributes & SUB_ITEM_START) == SUB_ITEM_START);
	}

	/**
	 * The forced width when positive, otherwise the bitmap's width.
	 */
	protected int getImageWidth()
	{
		return (fForceImageWidth > 0) ? fForceImageWidth : fMainImage.getWidth();
	}

	protected int getImageHeight()
	{
		return (fForceImageHeight > 0) ? fForceImageHeight : fMainImage.getHeight();
	}

	/**
	 * Reports false after a settings-based layout, or while any image or sub-item is pending.
	 */
	public boolean IsReady()
	{		
		return (!fForceLayout && fIsAllItemImagesReady);
	}

	/**
	 * Unlike IsReady, this walks fSubItems and asks each item, rather than using the cached flag.
	 */
	protected boolean GetAreAllImagesReady()
	{
		boolean rValue = ((IsMainImageReady() || StringUtils.isEmpty(fMainImageUrl)) && 
				(IsSecondaryImageReady() || StringUtils.isEmpty(fSecondaryImageUrl)));
		synchronized (fSubItems)
		{			
			for (SVItem item : fSubItems)
			{
				rValue &= item.GetAreAllImagesReady();				
			}
		}
		return rValue;
	}

	/**
	 * Detaches sub-items by pointing them at the shared dummy container, then drops the DocPart
	 * and the shaders. fDocPart is null afterwards, so DoLayout, drawing, RemoveSubItem and
	 * InitFocus must not run on a cleared block.
	 */
	protected void Clear()
	{
		synchronized (fSubItems)
		{
			for (SVItem item : fSubItems)
			{
				item.SetParent(DummySubItemsContainer.i);
			}
			fSubItems.clear();
		}
		if (fDocPart != null)
		{
			fDocPart.Clear();
			fDocPart = null;
		}
		if (fGradient != null)
		{
			fGradient = null;
		}
		if (fFocusedBGShader != null)
		{
			fFocusedBGShader = null;
		}
	}

	/**
	 * Copies settings and shares bitmaps by reference, while sub-items are cloned through
	 * page.CloneItem with ids like b7_sub_0 for newId b7, or empty ids when newId is empty. The
	 * gradient is rebuilt last because it depends on the copied colors and flags.
	 */
	protected void CopyFrom(MoBlockView src, SVPage page, String newId)
	{
		fIsRoundBottom = src.fIsRoundBottom;
		fIsRoundTop = src.fIsRoundTop;
		fTitle = src.fTitle;
		fTitleColor = src.fTitleColor;
		fFirstLineColor = src.fFirstLineColor;
		fSecondLineAndFullTextColor = src.fSecondLineAndFullTextColor;
		fRightSideTextColor = src.fRightSideTextColor;
		fFirstLineText = src.fFirstLineText;
		fSecondLineText = src.fSecondLineText;
		fFullText = src.fFullText;
		fRightSideText = src.fRightSideText;
		fCheckStatus = src.fCheckStatus;
		fValue = src.fValue;
		fForceImageWidth = src.fForceImageWidth;
		fForceImageHeight = src.fForceImageHeight;
		fBGColor = src.fBGColor;
		fTitleAlignment = src.fTitleAlignment;
		fBorderColor = src.fBorderColor;
		fMinLines = src.fMinLines;
		fMaxLines = src.fMaxLines;

		synchronized (src.fSubItems)
		{
			fSubItems.clear();
			for (int i = 0; i < src.fSubItems.size(); i++)
			{
				SVItem _newItem = page.CloneItem(src.fSubItems.get(i), StringUtils.isEmpty(newId) ? "" : newId
						+ "_sub_" + String.valueOf(i), false);
				fSubItems.add(_newItem);
			}
		}
		fGroupImage = src.fGroupImage;
		fMainImage = src.fMainImage;
		fSecondaryImage = src.fSecondaryImage;
		fMainImageUrl = src.fMainImageUrl;
		fSecondaryImageUrl = src.fSecondaryImageUrl;
		fXMargin = src.fXMargin;
		fBGGradientStart = src.fBGGradientStart;
		fBGGradientEnd = src.fBGGradientEnd;
		fAttributes = src.fAttributes;
		fParentContainer = src.fParentContainer;
		fURL = src.fURL;
		fAlignment = src.fAlignment;
		fIsAllItemImagesReady = src.fIsAllItemImagesReady;
		fRightImageUrl = src.fRightImageUrl;
		fRightImage = src.fRightImage;
		fRImageWidth = src.fRImageWidth;
		fRImageHeight = src.fRImageHeight;
		fServerSpecifiedRightImage = src.fServerSpecifiedRightImage;
		// These setters apply the arrow-size fallback, e.g. a stored width of 0 becomes the arrow
		// width.
		SetRightImageWidth(src.fRightImageWidth);
		SetRightImageHeight(src.fRightImageHeight);

		onGradienBGChanged();
	}

	protected int IndexOfSubItem(SVItem item)
	{
		synchronized (fSubItems)
		{
			return fSubItems.indexOf(item);
		}
	}
	
	/**
	 * The index is clamped: past the end appends and negative inserts first, e.g. index 7 in a
	 * list of 3 appends.
	 */
	protected void InsertSubItem(SVItem itemToAdd, int index) 
	{
		synchronized (fSubItems)
		{
			itemToAdd.OnAppendIntoBlock();
			if (index >= fSubItems.size())
			{
				fSubItems.add(itemToAdd);
			}
			else if (index < 0)
			{
				fSubItems.add(0, itemToAdd);
			}
			else
			{
				fSubItems.add(index, itemToAdd);
			}
			if (itemToAdd instanceof IImageUrlable)
			{
				fIsAllItemImagesReady &= ((IImageUrlable) itemToAdd).IsReady();
			}
		}
	}
	
	/**
	 * Finds the item by reference, removes it from the DocPart list and from fSubItems, and
	 * notifies it. Its view stays attached; the returned view is for the caller to pass to
	 * RemoveSubItemView. Returns null if the item is not found or has no view.
	 */
	protected View RemoveSubItem(SVItem item)
	{
		View rValue = null;
		synchronized (fSubItems)
		{
			for (int i = 0; i < fSubItems.size(); i++)
			{
				SVItem _subItem = fSubItems.get(i);

				if (_subItem == item)
				{
					rValue = fDocPart.Remove(_subItem);
					fSubItems.remove(i);
					_subItem.OnRemovedFromBlock();
					break;
				}
			}
			return rValue;
		}
	}
	protected void RemoveSubItemView(View v) {
		fDocPart.RemoveView(v);
	}
	
	/**
	 * Ready when no server right image is requested or one has arrived.
	 */
	protected boolean IsRightImageReady()
	{
		return (StringUtils.isEmpty(fRightImageUrl) || (fServerSpecifiedRightImage != UIC.EmptyBitmap));
	}

	protected String GetRightImageUrl()
	{
		return fRightImageUrl;
	}

	protected void SetRightImageUrl(String value)
	{
		fRightImageUrl = value;
	}

	/**
	 * Null keeps the current image.
	 */
	protected void SetRightImageObject(Bitmap bmp)
	{
		if (bmp != null) {
			fServerSpecifiedRightImage = bmp;
		}
	}

	protected Bitmap SetRightImageData(byte[] data)
	{
		Bitmap bmp = UIUtil.decode(data);
		if (bmp != null) {
			fServerSpecifiedRightImage = bmp;
		}
		return bmp;
	}

	/**
	 * Both sides must be positive; otherwise the arrow's size is used for both.
	 */
	protected short[] GetRightImageSize()
	{
		short _w = fRightImageWidth, _h = fRightImageHeight; 
		short[] ss;
		if ((_w > 0) && (_h > 0))
			ss = new short[] { _w, _h };
		else {
			Bitmap bmp = getRightArrow();
			ss = new short[] { (short) bmp.getWidth(), (short) bmp.getHeight() };
		}
		return ss;
	}

	protected int GetRightImageWidth()
	{
		return fRightImageWidth;
	}
	
	/**
	 * A width of zero or below falls back to the arrow width.
	 */
	protected void SetRightImageWidth(short value)
	{
		fRightImageWidth = (value <= 0) ? (short) getRightArrow().getWidth() : value;
	}

	protected int GetRightImageHeight()
	{
		return fRightImageHeight;
	}

	/**
	 * A negative height falls back to the arrow height.
	 */
	protected void SetRightImageHeight(short value)
	{
		fRightImageHeight = (value < 0) ? (short) getRightArrow().getHeight() : value;
	}
	
	/**
	 * Loads the arrow once and caches it for all blocks.
	 */
	public static Bitmap getRightArrow(){
		if (fRIGHT_ARROW_IMAGE == null)
			fRIGHT_ARROW_IMAGE = ImgResProxy.I().GetResImgById(R.drawable.right_arrow);
		return fRIGHT_ARROW_IMAGE;
	}
	
	/**
	 * Passes focus down to whichever DocPart child holds focus; returns true if there was one.
	 */
	protected boolean InitFocus() {
		boolean rValue = false;
		View v = fDocPart.getFocusedChild();
		if (v != null)
		{
			v.requestFocus(View.FOCUS_DOWN, null);
			rValue = true;
		}
		return rValue;
	}
    
    /**
     * Tick state found in the settings-based right-side text during DoLayout; it chooses the right
     * image.
     */
    private byte fTickInd;
	
    /**
     * Picks the background shader. With no gradient colors, big buttons and group starts get a
     * half-height fade of fBGColor passed through Util.TransparentizeColor with 128 and 60, and
     * other blocks get none. Equal colors give the same fade of that color, and different colors
     * give a full-height gradient. The height is read now, so before measurement it is 0; onLayout
     * calls this again when the size changes.
     */
    private void onGradienBGChanged()
    {
    	if (fBGGradientStart == 0 && fBGGradientEnd == 0)
    	{
    		if (IsBigButton() || IsGroupStart())
    		{
	    		fGradient = new LinearGradient(0, 0, 0, getMeasuredHeight()/2,
	    				Util.TransparentizeColor(128, fBGColor), Util.TransparentizeColor(60, fBGColor),
	    				Shader.TileMode.CLAMP);
    		}
    		else
    		{
    			fGradient = null;
    		}
    	}
    	else if (fBGGradientStart == fBGGradientEnd)
    	{
    		fGradient = new LinearGradient(0, 0, 0, getMeasuredHeight()/2,
    				Util.TransparentizeColor(128, fBGGradientStart), Util.TransparentizeColor(60, fBGGradientStart),
    				Shader.TileMode.CLAMP);
    	}
    	else
    	{
    		fGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), fBGGradientStart, fBGGradientEnd,
					Shader.TileMode.CLAMP);
    	}
    }
    
	/**
	 * Inner ViewGroup for the text area: it keeps the display list of items, hosts their views and
	 * measures itself in updateDocPartBox. It is neither focusable nor clickable, so touches and
	 * focus go to the block or to the item views.
	 */
	protected class DocPart extends ViewGroup
	{
		private ArrayList<SVItem>	fSubItemsToDisplay;

		public DocPart()
		{
			super(StaticReg.appCtx);
			fSubItemsToDisplay = new ArrayList<SVItem>();

			setFocusable(false);
			setClickable(false);
		}

	/**
	 * Child views are not positioned here.
	 */
	@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{}

		/**
		 * Adds the item to the display list and, if it has a view, adds that view as a child.
		 */
		public void Add(SVItem item)
		{
			synchronized (fSubItemsToDisplay)
			{
				fSubItemsToDisplay.add(item);
				View _v = item.getView();
				if (_v != null)
					addView(_v);
			}
		}
		/**
		 * Removes the item from the display list only; returns its view without detaching it.
		 */
		public View Remove(SVItem item) {
			View rValue = null;
			synchronized (fSubItemsToDisplay)
			{
				fSubItemsToDisplay.remove(item);
				View _v = item.getView();
				if (_v != null)
					rValue = _v;
			}
			return rValue;
		}
		public void RemoveView(View v) {
			removeView(v);
		}
		
		public void AddAll(ArrayList<SVItem> items)
		{
			synchronized (fSubItemsToDisplay)
			{
				for (int i = 0; i < items.size(); i++)
				{
					SVItem item = items.get(i);
					fSubItemsToDisplay.add(item);
					View _v = item.getView();
					if (_v != null)
						addView(_v);
				}
			}
		}

		/**
		 * Empties the display list and detaches all child views without requesting a new layout.
		 */
		public void Clear()
		{
			synchronized (fSubItems)
			{
				fSubItemsToDisplay.clear();
			}
			removeAllViewsInLayout();
		}

		/**
		 * Lays out visible items in a box inset 1 pixel inside fDocPartBoxWidth, tracking separate
		 * x cursors for left and right alignment, then sets its own measured size. lineCount is
		 * the text line budget from DoLayout. Returns false if any image-bearing item is not
		 * ready, and an empty list measures height 0.
		 */
		public boolean updateDocPartBox(int fDocPartBoxWidth, int lineCount)
		{
			boolean _allItemImagesReady = true;

			if (fSubItemsToDisplay.size() == 0)
				setMeasuredDimension(fDocPartBoxWidth, 0);
			else
			{
				int startX = 1;
				int startXRight = startX;
				int startY = 1;
				int newLineX = startX;
				int newLineY = startY;

				int docHeight = 1;
				int fullLineWidth = fDocPartBoxWidth - 2;
				int docWidth = fullLineWidth;
				int firstLineWidth = fullLineWidth;

				MoLayoutAttrs _attrs = new MoLayoutAttrs();

				for (int i = 0; i < fSubItemsToDisplay.size(); i++)
				{
					SVItem item = fSubItemsToDisplay.get(i);
					if (item.IsVisable())
					{
						boolean bRightAligned = item.GetAlignment() == 2;

						// New-line styles 1 and 3 reset both cursors to the start of the line and
						// restore the full width.
						if (item.GetNewLine() == 1 || item.GetNewLine() == 3)
						{
							startX = startXRight = newLineX;
							startY = newLineY;
							firstLineWidth = fullLineWidth;
						}

						_attrs.StartY = startY;
						_attrs.NewLineX = newLineX;
						_attrs.NewLineY = newLineY;
						_attrs.Width = docWidth;

						if (item instanceof MoText)
						{

							MoText thisText = (MoText) item;
							if (bRightAligned)
							{
								_attrs.StartX = startXRight;
								thisText.DoLayout(_attrs, firstLineWidth, lineCount);
							}
							else if (item.GetAlignment() == 0)
							{
								_attrs.StartX = startX;
								thisText.DoLayout(_attrs, firstLineWidth, lineCount);
							}
							else
							{
								_attrs.StartX = startX;
								thisText.DoLayout(_attrs, firstLineWidth, lineCount);
							}
							// stop counting lines once the line budget is used up
							if (lineCount >= 0)
								if (_attrs.NextItemY > startY)
								{
									lineCount -= thisText.GetLinesCount();
									if (lineCount < 0)
									{
										lineCount = 0;
										if (docHeight == 1)
											docHeight = item.GetY() + item.GetHeight();
										continue;
									}
								}
						}
						else
						{
							_attrs.StartX = (bRightAligned) ? startXRight : startX;
							item.moLayout(_attrs);
						}
						if (bRightAligned)
							startXRight = _attrs.NextItemX;
						else
							startX = _attrs.NextItemX;

						// The width left on the current line from the cursor, e.g. docWidth 228
						// and NextItemX 101 give 128.
						firstLineWidth = docWidth + 1 - _attrs.NextItemX;
						startY = _attrs.NextItemY;
						newLineY = _attrs.NextNewLineY;

						docHeight = Math.max(docHeight, item.GetY() + item.GetHeight());

						if (item instanceof IImageUrlable)
						{
							IImageUrlable _i = (IImageUrlable) item;
							_allItemImagesReady &= _i.IsReady();
						}
					}
				}

				// Bottom inset matching the 1-pixel top inset.
				docHeight += 1;

				setMeasuredDimension(fDocPartBoxWidth, docHeight);
			}
			return _allItemImagesReady;
		}
	}
}
