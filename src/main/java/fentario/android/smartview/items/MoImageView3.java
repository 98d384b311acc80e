/*
 * Draws a main bitmap inside outer margins, either at its natural size or scaled into a region,
 * with an optional secondary bitmap stacked unscaled beneath it. Bit flags in fAttributes control
 * the loading border, the focus border and pinch-to-zoom. On a two-finger touch it can open a zoom
 * overlay; otherwise touches request focus and track a pressed state that redraws the focus frame.
 * Focus changes are passed to the registered callback handler. setRegion derives a missing side
 * from the aspect ratio only if the main image was set before it is called.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import fentario.android.StaticReg;
import fentario.android.activity.ImageExtend;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.UIHandler;

public class MoImageView3 extends View
{
	public static final int FOCUS_BORDER_WIDTH = 2;
	private static final int IMAGE_ATTRIBUTES_INLINE = 0x01; // inline
	private static final int IMAGE_ATTRIBUTES_AUTO_CENTER = 0x02;
	private static final int IMAGE_ATTRIBUTES_NONE = 0x00;
	private static final int IMAGE_ATTRIBUTES_NO_BORDER = 0x08;
	private static final int IMAGE_ATTRIBUTE_NO_MARGIN = 0x10;
	private static final int IMAGE_ATTRIBUTE_PINCH_TO_ZOOM = 0x20;

	private Bitmap fMainImage;
	private Bitmap fBottomSubImage;
	/**
	 * Region size in pixels; zero or less on an axis means that axis uses the bitmap's own size
	 * when drawing and measuring.
	 */
	private int fRegionWidth;
	private int fRegionHeight;
	private boolean fIsBlockSubItem = false;
	private INativeViewCallbackHandler fNativeViewCallbackHandler = null;
	private short fOutterMarginX = 3;
	private short fOutterMarginY = 3;
	/**
	 * An empty rect means onDraw does not clip; SetContentClip replaces this object with the one
	 * passed in.
	 */
	private Rect fContentClipRect = new Rect();
	private boolean fIsSubImage = false;
	private boolean fIsPressed = false;
	protected String fOverlayID = null;

	/**
	 * Holds any combination of the IMAGE_ATTRIBUTE(S) flags; it is read by the GetIs methods and
	 * changed bit by bit by the SetIs methods, or replaced whole by SetAttributes.
	 */
	private int fAttributes = IMAGE_ATTRIBUTES_NONE;

	private Paint fBorderPaint = new Paint();

	public MoImageView3()
	{
		super(StaticReg.appCtx);
		fBorderPaint.setStyle(Paint.Style.STROKE);
		// The image setters ignore null, so both fields start from UIC.EmptyBitmap, and readiness
		// is judged with Util.IsEmpty rather than a null check.
		fMainImage = UIC.EmptyBitmap;
		fBottomSubImage = UIC.EmptyBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// A hidden MoImage owner suppresses all drawing, including the borders.
		if (fNativeViewCallbackHandler != null && fNativeViewCallbackHandler instanceof MoImage)
		{
			if (!((MoImage) fNativeViewCallbackHandler).IsVisable())
				return;
		}
		int width = getImageWidth();
		int height = getMainImageHeight();
		if (IsMainImageReady())
		{
			// MIN_VALUE marks that no save was made, so the restore below only runs after a
			// matching save.
			int clipIndex = Integer.MIN_VALUE;
			if (!fContentClipRect.isEmpty())
			{
				clipIndex = canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(fContentClipRect);
			}
			int dx = fOutterMarginX;
			int dy = fOutterMarginY;
			int bitmapWidth = fMainImage.getWidth();
			int bitmapHeight = fMainImage.getHeight();

			// With both region sides unset, the bitmap is drawn unscaled. Otherwise the whole
			// bitmap is stretched into the destination rect: a 200x100 bitmap with region 100x0
			// and margins 3 goes to (3,3,103,103), because the unset height falls back to 100.
			if ((fRegionWidth <= 0 && fRegionHeight <= 0))
			{
				canvas.drawBitmap(fMainImage, dx, dy, null);
			} else
			{
				canvas.drawBitmap(fMainImage, new Rect(0, 0, bitmapWidth, bitmapHeight), new Rect(fOutterMarginX, fOutterMarginY, fOutterMarginX + (fRegionWidth > 0 ? fRegionWidth : bitmapWidth),
						fOutterMarginY + (fRegionHeight > 0 ? fRegionHeight : bitmapHeight)), null);
			}

			// The secondary image sits directly under the main one, at the main height, whether
			// that comes from the region or from the bitmap.
			if (IsSecondaryImageReady())
				canvas.drawBitmap(fBottomSubImage, dx, dy + height, null);
			if (clipIndex > Integer.MIN_VALUE)
				canvas.restore();
		} else
		{
			// With no main image, a placeholder outline the size of the content plus both margins
			// is drawn, unless the no-border flag is set.
			if (!GetIsNoBorder())
			{
				fBorderPaint.setColor(UIC.ColorScheme2.FOCUSED_TOP_LINE);
				canvas.drawRect(0, 0, fOutterMarginX + width + fOutterMarginX - 1, fOutterMarginY + height + fOutterMarginY - 1, fBorderPaint);
			}
		}

		// Sub images never draw the focus frame, even when they are pressed or focused.
		if (fIsSubImage)
		{

		} else if ((fIsPressed || isFocused()) && !GetIsNoBorder())
		{
			int bottomImageHeight = 0;
			if (IsSecondaryImageReady())
				bottomImageHeight = fBottomSubImage.getHeight();
			fBorderPaint.setColor(UIC.ColorScheme2.FOCUSED);
			fBorderPaint.setStyle(Paint.Style.STROKE);
			// Each pass grows the rectangle by one pixel outward around the main and secondary
			// images; with margin 3 and a width of 2, the rects start at x=3 and then x=2.
			for (int i = 0; i < FOCUS_BORDER_WIDTH; i++)
			{
				canvas.drawRect(fOutterMarginX - i, fOutterMarginY - i, fOutterMarginX + width + i - 1, fOutterMarginY + height + bottomImageHeight + i - 1, fBorderPaint);
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (fNativeViewCallbackHandler != null)
			fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED,
					new Object[] { gainFocus });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int act = event.getAction();
		boolean rValue = false;
		// With pinch enabled, the event is reported as handled even if no later branch consumes
		// it.
		if ( GetIsAllowPinchToZoom() )
		{
			if ((act&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN )
			{
				//new a pinch to zoom overlay
				if( !Util.IsEmpty(fMainImage) && (MoViewRoot.GetOverlayID() !=fOverlayID) )
				{
					ImageExtend pinch2zoom = new ImageExtend( getContext(),fOverlayID, fMainImage );
					pinch2zoom.ZoomOutTo( getWidth() );
					pinch2zoom.onTouchEvent(event);
					UIHandler.i().SetOverlay( pinch2zoom );
					return true;//Intercept
				}
			}
			rValue = true;
		}
		// Inside a block, or when the view is not focusable, the view does no focus or press
		// handling of its own.
		if (!fIsBlockSubItem && isFocusable())
		{
			// A sub image with no clip rect leaves press handling to others.
			if (fIsSubImage && fContentClipRect.isEmpty())
				return rValue;
			if (act == MotionEvent.ACTION_DOWN && isFocusable() && isFocusableInTouchMode() && !isFocused())
			{
				requestFocus();
			}
			rValue |= super.onTouchEvent(event);
			// Pressed is set on down and cleared on any later action other than move, such as up
			// or cancel; each change invalidates so the frame is redrawn.
			if (act == MotionEvent.ACTION_DOWN)
			{
				fIsPressed = true;
				invalidate();
			} else if (fIsPressed && act != MotionEvent.ACTION_MOVE)
			{
				fIsPressed = false;
				invalidate();
			}
			return rValue;
		}
		return rValue;
	}

	public void SetMainImageDataInner(byte[] mainImage)
	{
		// keep the current bitmap if decoding fails
		Bitmap bmp = UIUtil.decode(mainImage);
		if (bmp != null)
			fMainImage = bmp;
	}
	
	public boolean IsMainImageReady()
	{
		return !Util.IsEmpty(fMainImage);
	}

	public boolean IsSecondaryImageReady()
	{
		return !Util.IsEmpty(fBottomSubImage);
	}
	
	/**
	 * A null argument leaves the current bitmap in place.
	 */
	public void SetMainImageObject(Bitmap mainImage)
	{
		if( mainImage != null )
			fMainImage = mainImage;
	}
	
	public void SetSecondaryImageObject(Bitmap secondaryImage)
	{
		if( secondaryImage !=null )
			fBottomSubImage = secondaryImage;
	}
	
	public Bitmap GetMainImage()
	{
		return fMainImage;
	}

	protected void SetAttributes(int attributes)
	{
		fAttributes = attributes;
	}
	
	protected boolean GetIsAutoCenter()
	{
		return (fAttributes & IMAGE_ATTRIBUTES_AUTO_CENTER) == IMAGE_ATTRIBUTES_AUTO_CENTER;
	}

	protected void SetIsAutoCenter(boolean isAutoCenter)
	{
		if (isAutoCenter)
			fAttributes |= IMAGE_ATTRIBUTES_AUTO_CENTER;
		else
			fAttributes &= ~IMAGE_ATTRIBUTES_AUTO_CENTER;
	}

	protected boolean GetIsNoBorder()
	{
		return (fAttributes & IMAGE_ATTRIBUTES_NO_BORDER) == IMAGE_ATTRIBUTES_NO_BORDER;
	}

	protected void SetIsNoBorderInBeingLoading(boolean isNoBorderInBeingLoading)
	{
		if (isNoBorderInBeingLoading)
			fAttributes |= IMAGE_ATTRIBUTES_NO_BORDER;
		else
			fAttributes &= ~IMAGE_ATTRIBUTES_NO_BORDER;
	}

	protected boolean GetIsNoMargin()
	{
		return (fAttributes & IMAGE_ATTRIBUTE_NO_MARGIN) == IMAGE_ATTRIBUTE_NO_MARGIN;
	}

	protected boolean GetIsAllowPinchToZoom()
	{
		return (fAttributes & IMAGE_ATTRIBUTE_PINCH_TO_ZOOM) == IMAGE_ATTRIBUTE_PINCH_TO_ZOOM;
	}

	protected void SetIsInline(boolean isInline)
	{
		if (isInline)
			fAttributes |= IMAGE_ATTRIBUTES_INLINE;
		else
			fAttributes &= ~IMAGE_ATTRIBUTES_INLINE;
	}

	protected boolean GetIsInline()
	{
		return (fAttributes & IMAGE_ATTRIBUTES_INLINE) == IMAGE_ATTRIBUTES_INLINE;
	}

	protected int GetMainImageWidth()
	{
		return fMainImage.getWidth();
	}

	private int _GetMainImageHeight()
	{
		return fMainImage.getHeight();
	}

	protected int GetSecondaryImageWidth()
	{
		return fBottomSubImage.getWidth();
	}

	protected int GetSecondaryImageHeight()
	{
		return fBottomSubImage.getHeight();
	}

	/**
	 * Joining a block turns off this view's own touch handling and drops any pressed highlight.
	 */
	protected void OnAppendIntoBlock()
	{
		fIsBlockSubItem = true;
		fIsPressed = false;
	}
	
	protected void OnRemovedFromBlock()
	{
		fIsBlockSubItem = false;
	}

	protected void SetNativeViewCallback(INativeViewCallbackHandler value)
	{
		fNativeViewCallbackHandler = value;
	}

	/**
	 * Copies bitmap references, region, flags, margins and overlay ID; the clip rect, sub-image
	 * state, callback and block membership keep their own values.
	 */
	protected void CopyFrom(MoImageView3 src)
	{
		fMainImage = src.fMainImage;
		fBottomSubImage = src.fBottomSubImage;
		
		fRegionWidth = src.fRegionWidth;
		fRegionHeight = src.fRegionHeight;
		fAttributes = src.fAttributes;
		
		fOutterMarginX = src.fOutterMarginX;
		fOutterMarginY = src.fOutterMarginY;
		
		fOverlayID = src.fOverlayID;
	}
	
	protected void Clear()
	{
	}

	protected int getMainImageWidth()
	{
		// The region width wins when set; otherwise the bitmap width is used, or 0 with no image.
		return fRegionWidth > 0 ? fRegionWidth : (IsMainImageReady() ? GetMainImageWidth() : 0);
	}

	protected int getMainImageHeight()
	{
		return fRegionHeight > 0 ? fRegionHeight : (IsMainImageReady() ? _GetMainImageHeight() : 0);
	}

	/**
	 * The combined footprint is the wider of the two images by their stacked height: a 100x50 main
	 * image over an 80x20 secondary gives 100 by 70.
	 */
	protected int getImageWidth()
	{
		int secondaryImageWidth = IsSecondaryImageReady() ? GetSecondaryImageWidth() : 0;
		return Math.max(secondaryImageWidth, getMainImageWidth());
	}

	protected int getImageHeight()
	{
		int secondaryImageHeight = IsSecondaryImageReady() ? GetSecondaryImageHeight() : 0;
		return secondaryImageHeight + getMainImageHeight();
	}

	protected void SetMargin(short x, short y)
	{
		fOutterMarginX = x;
		fOutterMarginY = y;
	}

	protected short GetMarginX()
	{
		return fOutterMarginX;
	}

	protected short GetMarginY()
	{
		return fOutterMarginY;
	}

	protected void SetContentClip(Rect content_clip)
	{
		fContentClipRect = content_clip;
	}

	protected void SetIsSubImage(boolean v)
	{
		fIsSubImage = v;
		fIsPressed = false;
	}
	/**
	 * Before a main image exists, both values are stored raw and no aspect ratio is applied.
	 * Afterwards, a single positive side sets the other: a 200x100 image with (50,0) gives a
	 * height of 50*100/200 = 25. Any other combination, including negatives, is stored as given.
	 */
	protected void setRegion(int rx, int ry)
	{
		if( Util.IsEmpty(fMainImage) ) //main image is not ready
		{
			fRegionWidth = rx;
			fRegionHeight = ry;
		}
		else
		{
			//if only one dimension is set in region, scale the other dimension according to the aspect ration of the original img
			if( rx > 0 && ry == 0 )
			{
				fRegionHeight = (int) (((float)rx*fMainImage.getHeight())/((float)fMainImage.getWidth()));
				fRegionWidth = rx;
			}
			else if( ry > 0 && rx == 0 )
			{
				fRegionWidth = (int) (((float)ry*fMainImage.getWidth())/((float)fMainImage.getHeight()));
				fRegionHeight = ry;
			}
			else
			{
				fRegionWidth = rx;
				fRegionHeight = ry;
			}
		}
	}
}
