/*
 * Custom-draws a single link row, with no child views, for a LinkItemPrincipal: a background
 * color, a large main image, a small type icon and two stacked text lines. UpdateBy binds the item
 * and prebuilds the TextLines. onMeasure sizes the row from two font lines or the avatar, and
 * onDraw lays everything out mirrored when RTL is active. performClick runs the item's URL as a
 * command. The paint, font height, widths and RTL flag are static and shared by every instance,
 * and UpdateBy must precede measuring and drawing, since both dereference fItem.
 */
package fentario.android.IM.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import fentario.android.IM.data.IGroupHeader;
import fentario.android.IM.data.LinkItemPrincipal;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.smartview.items.TextLine;

public class LinkItemView extends View {

	/**
	 * Created by the first constructor. Alignment and color are rewritten before every line is
	 * drawn, because all rows share this paint.
	 */
	private static TextPaint mTextPaint = null;
	/**
	 * Computed as ceil(descent - ascent); ascent is negative, so ascent -12.3 and descent 3.2 give
	 * ceil(15.5) = 16.
	 */
	private static int mFontHeight = 0;
	private static final int PADDING_LARGE = 10;
	/**
	 * Static, so the most recent Clear sets the direction for all rows.
	 */
	private static boolean gIsRTL = false;

	/**
	 * Stays false until the item reports all images ready, which forces onMeasure to recompute.
	 */
	private boolean fIsAllImageReady = false;
	private Bitmap fAvatarImage = null;
	private Bitmap fRightImage = null;
	private String fFirstTextStr = null;
	private String fSecondTextStr = null;
	private TextLine fFirstTextLine = null;
	private TextLine fSecondTextLine = null;
	private LinkItemPrincipal fItem = null;

	/**
	 * SCREEN_WIDTH holds the last measured width, MIN_SCR_WIDTH only ever shrinks to the smallest
	 * width seen, and RIGHT_IMAGE_WIDTH is the square size of the type icon in pixels.
	 */
	public static int SCREEN_WIDTH = 320;
	public static int MIN_SCR_WIDTH = 320;
	public static int RIGHT_IMAGE_WIDTH = 16;

	public LinkItemView() {
		super(StaticReg.appCtx);
		if (mTextPaint == null) {
			mTextPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
			mTextPaint.setColor(Color.BLACK);
			mTextPaint.bgColor = Color.TRANSPARENT;
			mFontHeight = (int) Math.ceil(mTextPaint.descent()
					- mTextPaint.ascent());
		}

		this.Clear();
	}

	/**
	 * Also re-reads the RTL setting, so a row picks up a direction change on its next bind.
	 */
	private void Clear() {
		fItem = null;
		gIsRTL = OptionFlag.layoutRTLinNativeTabs() && ConfigProxy.RTL();
		fAvatarImage = UIC.EmptyBitmap;
		fRightImage = UIC.EmptyBitmap;
		fFirstTextLine = TextLine.PLACE_HOLDER;
		fSecondTextLine = TextLine.PLACE_HOLDER;
		fFirstTextStr = "";
		fSecondTextStr = "";
		fIsAllImageReady = false;

	}

	/**
	 * Left empty because there are no child views to position.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cX = 0;
		int cHeight = this.getMeasuredHeight();
		canvas.drawColor(fItem.GetBGColor());
		
		// In RTL, the type icon sits at PADDING_LARGE+5 from the left, the avatar sits 5px in from
		// the right edge, and each one shrinks the text box by its size plus gaps.
		if (gIsRTL) {
			// RTL: type icon on the left, main image on the right, text right-aligned
			cX = PADDING_LARGE;

			int _txtWidth = getMeasuredWidth() - PADDING_LARGE;
			Bitmap _bmp = this.fItem.GetTypeIcon();

			if (!Util.IsEmpty(_bmp)) {
				final int cY = (cHeight - RIGHT_IMAGE_WIDTH) / 2;

				cX += 5;
				_txtWidth -= 5;

				canvas.drawBitmap(_bmp,
						new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight()),
						new Rect(cX, cY, cX + RIGHT_IMAGE_WIDTH, cY + RIGHT_IMAGE_WIDTH), null);

				cX += (RIGHT_IMAGE_WIDTH + 5);
				_txtWidth -= (RIGHT_IMAGE_WIDTH + 5);
			}

			_bmp = this.fItem.GetMainImage();

			if (!Util.IsEmpty(_bmp)) {
				final int iW = UIC.getBigAvatarWidth();
				final int cY = (cHeight - iW) / 2;
				final int _dx = getMeasuredWidth() - 5 - iW;

				canvas.drawBitmap(_bmp,
						new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight()),
						new Rect(_dx, cY, _dx + iW, cY + iW), null);

				_txtWidth -= 5;
				_txtWidth -= iW;
				_txtWidth -= 5;
			}

			// The first line's baseline is center minus descent, so it ends at the midline; the
			// second's is center minus ascent, so it starts there. cHeight/2 is integer division.
			final float _ch = cHeight / 2;
			// The clip cuts text that overflows the text box; restoreToCount removes the clip
			// again.
			final int _sc = canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(cX, 0, cX + _txtWidth, cHeight);

			// x is the box's right edge minus the line width, so the text ends flush right.
			drawTextLine(canvas, fFirstTextLine, mTextPaint, fFirstTextStr,
					cX + _txtWidth - fFirstTextLine.width, _ch
							- mTextPaint.descent(), fFirstTextLine.width, fItem
							.GetFirstLineColor());

			drawTextLine(canvas, fSecondTextLine, mTextPaint, fSecondTextStr,
					cX + _txtWidth - fSecondTextLine.width, _ch
							- mTextPaint.ascent(), fSecondTextLine.width, fItem
							.GetSecondLineColor());

			canvas.restoreToCount(_sc);
		} else {

			// With width 320 and avatar 48, cX becomes 5+48+10=63 and the text width
			// 315-48-10=257. An icon then removes 5+16+10 more, leaving 226, and is drawn at
			// 320-10-16=294.
			cX = 5;

			int _txtWidth = getMeasuredWidth() - 5;

			Bitmap _bmp = this.fItem.GetMainImage();

			if (!Util.IsEmpty(_bmp)) {
				final int iW = UIC.getBigAvatarWidth();
				final int cY = (cHeight - iW) / 2;

				canvas.drawBitmap(_bmp,
						new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight()),
						new Rect(cX, cY, cX + iW, cY + iW), null);

				cX += (iW + PADDING_LARGE);
				_txtWidth -= iW;
				_txtWidth -= PADDING_LARGE;
			}

			_bmp = this.fItem.GetTypeIcon();

			if (!Util.IsEmpty(_bmp)) {
				final int cY = (cHeight - RIGHT_IMAGE_WIDTH) / 2;
				final int _dx = getMeasuredWidth() - PADDING_LARGE
						- RIGHT_IMAGE_WIDTH;

				canvas.drawBitmap(_bmp,
						new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight()),
						new Rect(_dx, cY, _dx + RIGHT_IMAGE_WIDTH, cY + RIGHT_IMAGE_WIDTH), null);

				_txtWidth -= 5;
				_txtWidth -= RIGHT_IMAGE_WIDTH;
				_txtWidth -= PADDING_LARGE;
			}

			final float _ch = cHeight / 2;

			final int _sc = canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(cX, 0, cX + _txtWidth, cHeight);

			drawTextLine(canvas, fFirstTextLine, mTextPaint, fFirstTextStr, cX,
					_ch - mTextPaint.descent(), fFirstTextLine.width, fItem
							.GetFirstLineColor());

			drawTextLine(canvas, fSecondTextLine, mTextPaint, fSecondTextStr,
					cX, _ch - mTextPaint.ascent(), fSecondTextLine.width, fItem
							.GetSecondLineColor());

			canvas.restoreToCount(_sc);
		}
	}

	/**
	 * The alignment follows the line's own direction, and the color is set on the shared paint
	 * before each draw.
	 */
	private void drawTextLine(Canvas canvas, TextLine txtLine,
			TextPaint txtPaint, String full, int x, float baseY, int maxWidth,
			int color) {
		if (txtLine.isRightToLeft()) {
			txtPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			txtPaint.setTextAlign(Paint.Align.LEFT);
		}

		txtPaint.setColor(color);
		txtLine.Draw(canvas, full, x, maxWidth, baseY, txtPaint, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The font height is recomputed whenever the global text size has changed since the last
		// measure.
		if (mTextPaint.getTextSize() != UIC.DEFAULT_TEXT_SIZE) {
			mTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
			mFontHeight = (int) Math.ceil(mTextPaint.descent()
					- mTextPaint.ascent());
		}

		int docWidth = MeasureSpec.getSize(widthMeasureSpec);

		// re-measure only while images are loading or the width changed
		if (!fIsAllImageReady || (docWidth != SCREEN_WIDTH)) {
			int lastMinWidth = Math.min(docWidth, MIN_SCR_WIDTH);
			MIN_SCR_WIDTH = lastMinWidth;
			// Height is two font lines, raised to the avatar size if a main image exists, plus
			// PADDING_LARGE; font 16 and avatar 48 give max(32,48)+10 = 58.
			int thisHeight = mFontHeight << 1;

			if (!Util.IsEmpty(this.fItem.GetMainImage())) {
				thisHeight = Math.max(UIC.getBigAvatarWidth(),
						thisHeight);
			}

			thisHeight = thisHeight + PADDING_LARGE;

			fIsAllImageReady = this.fItem.AreAllImagesReady();
			SCREEN_WIDTH = docWidth;

			setMeasuredDimension(docWidth, thisHeight);
		} else {
			// Once the images are ready and the width is unchanged, the previous measured size is
			// reused.
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	/**
	 * header must be a LinkItemPrincipal because of the cast. Null images leave the EmptyBitmap
	 * placeholders from Clear, and the text lines are built here so that onDraw does not lay them
	 * out again.
	 */
	public LinkItemView UpdateBy(IGroupHeader header) {
		this.Clear();
		LinkItemPrincipal item = (LinkItemPrincipal) header;
		fItem = item;

		{
			Bitmap _bmp = item.GetMainImage();
			if (_bmp != null) {
				this.fAvatarImage = _bmp;
			}

			_bmp = item.GetTypeIcon();
			if (_bmp != null) {
				this.fRightImage = _bmp;
			}
		}

		fFirstTextStr = item.GetDisplay();
		fFirstTextLine = TextLine.CreateSingleLine(fFirstTextStr, 0, true,
				mTextPaint);

		fSecondTextStr = item.GetSecondLineText();
		fSecondTextLine = TextLine.CreateSingleLine(fSecondTextStr, 0, true,
				mTextPaint);

		return this;
	}

	/**
	 * A URL missing the prefix gets one, so "a/b" runs as "moapp:a/b". Always returns true without
	 * calling super, so click listeners do not fire.
	 */
	@Override
	public boolean performClick() {
		if (fItem != null) {
			String url = fItem.GetLinkURL();

			if (!Util.isEmpty(url)) {
				if (!url.startsWith("moapp:")) {
					url = "moapp:" + url;
				}

				CMDWrapper.executeCmds(url, null, 0);
			}
		}

		return true;
	}

	public void OnLongPress() {

	}
}
