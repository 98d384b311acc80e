/*
 * Shows one feed entry as a list row built from a FeedItem. UpdateBy clears the row, then fills
 * fSVItems and the child views with title texts, a bar, inline images, a second bar and content
 * texts. onMeasure positions those items itself and computes the row height, writing the shared
 * FeedItem.MIN_SCR_WIDTH and SCREEN_WIDTH statics. onDraw paints the profile image, right-hand
 * icon and status line straight onto the canvas beneath the children. ACTION_DOWN records which
 * inline image was hit, so performClick can route to either an image callback or an item callback.
 */
package fentario.android.feeds2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.items.Bar;
import fentario.android.smartview.items.MoImage;
import fentario.android.smartview.items.MoText;
import fentario.android.smartview.items.TextLine;
import fentario.android.sys.ImgResProxy;

public class FListItemView extends ViewGroup
{
	/**
	 * Added below the vertical gap to get the top of the profile image in onDraw.
	 */
	private static final int PROFILEIMAGE_TOP_PADDING = 4;
	/**
	 * Status-line colours: TIME_COLOR is also the notice paint's starting colour; onDraw picks
	 * POSTING, FAILED or TIMEOUT only while the item shows a forced status.
	 */
	private static final int TIME_COLOR = Color.rgb(135, 135, 135);
	private static final int COMMENTS_COLOR = Color.rgb(90, 105, 120);
	private static final int POSTING_COLOR = Color.rgb(0x00, 0xBB, 0x00);
	private static final int FAILED_COLOR = Color.rgb(0xBB, 0x00, 0x00);
	private static final int TIMEOUT_COLOR = Color.rgb(0xEE, 0x77, 0x00);
	private static final int SENSITIVE_MARGIN_X = 15;
	private static final int SENSITIVE_MARGIN_Y = 20;
	/**
	 * Static, so every row shares it; it is recomputed in the constructor and in each Clear, and
	 * read by the static addTitles as well as by layout and drawing.
	 */
	private static boolean gIsRTL = false;

	/**
	 * Bitmaps and paints shared by all rows, created on first construction or first getter call.
	 */
	private static Bitmap mDefaultRightImage = null;
	private static Bitmap mTextInputImage = null;
	private static Paint mFocusedPaint = null;

	private static TextPaint mNoticeTextPaint = null;
	/**
	 * Height of one line of notice text, ceil(descent - ascent); onMeasure uses it for the status
	 * line and recomputes it when UIC.SMALL_FONT changes.
	 */
	private static int mFontHeight = 0;

	protected static Bitmap GetDefaultRightImage()
	{
		if (mDefaultRightImage == null)
			mDefaultRightImage = ImgResProxy.I().GetResImgById(R.drawable.right_arrow);
		return mDefaultRightImage;
	}

	protected static Bitmap GetTextInputImage()
	{
		if (mTextInputImage == null)
			mTextInputImage = ImgResProxy.I().GetResImgById(R.drawable.add_comment);
		return mTextInputImage;
	}

	/**
	 * Set by a full onMeasure pass once every image is present; while true and the width is
	 * unchanged, onMeasure reuses the previous size without laying out again.
	 */
	private boolean fIsAllImagesReady;
	/**
	 * Touch state: the image under the last ACTION_DOWN, and a flag that onDraw reads to ring the
	 * add-comment icon and to suppress the full-row highlight; both are reset by Clear and on
	 * every ACTION_DOWN.
	 */
	private MoImage fMouseDownOnImage = null;
	private boolean fIsMouseDownOnRight = false;

	private FeedItem fItem = null;
	/**
	 * Items in the order UpdateBy adds them; onMeasure lays them out in that same order, so the
	 * order decides placement.
	 */
	private ArrayList<SVItem> fSVItems = new ArrayList<SVItem>();
	/**
	 * UIC.EmptyBitmap marks "no image" and is compared by identity throughout.
	 */
	private Bitmap fProfileImage = UIC.EmptyBitmap;
	private Bitmap fAppIcon = UIC.EmptyBitmap;
	private Bitmap fBannerImage = UIC.EmptyBitmap;
	private String fTimeStr = "";
	private String fCommentStr = "";
	private String fLikeStr = "";
	private String fForceStatus = "";
	/**
	 * Chosen in UpdateBy; its width is reserved on the right in both layout and drawing.
	 */
	private Bitmap fRightImage;
	/**
	 * Pre-built single-line text layouts for the status line; they stay PLACE_HOLDER until
	 * UpdateBy runs.
	 */
	private TextLine fTimeStrLine;
	private TextLine fCommentStrLine;
	private TextLine fLikeStrLine;
	private TextLine fForceStrLine;

	public FListItemView()
	{
		// Built with the application context rather than a caller's context.
		super(StaticReg.appCtx);
		
		if (mDefaultRightImage == null)
		{
			mDefaultRightImage = ImgResProxy.I().GetResImgById(R.drawable.right_arrow);
		}
		if (mTextInputImage == null)
		{
			mTextInputImage = ImgResProxy.I().GetResImgById(R.drawable.add_comment);
		}
		if (mFocusedPaint == null)
		{
			mFocusedPaint = new Paint();
			mFocusedPaint.setColor(MoColor.DEFAULT_FOCUS_BG_COLOR);
			mFocusedPaint.setStyle(Paint.Style.FILL);
		}
		if (mNoticeTextPaint == null)
		{
			mNoticeTextPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
			mNoticeTextPaint.setAntiAlias(true);
			mNoticeTextPaint.setTextSize(UIC.SMALL_FONT);
			mNoticeTextPaint.setColor(TIME_COLOR);
			mNoticeTextPaint.bgColor = 0;
			// For example, ascent -9.3 and descent 2.4 give 11.7, which rounds up to 12.
			mFontHeight = (int)Math.ceil(mNoticeTextPaint.descent() - mNoticeTextPaint.ascent());
		}
		fRightImage = mDefaultRightImage;
		// Right-to-left layout applies only when both the option flag and the config agree.
		gIsRTL = OptionFlag.layoutRTLinNativeTabs() && ConfigProxy.RTL();
		fTimeStrLine = TextLine.PLACE_HOLDER;
		fCommentStrLine = TextLine.PLACE_HOLDER;
		fLikeStrLine = TextLine.PLACE_HOLDER;
		fForceStrLine = TextLine.PLACE_HOLDER;
	}

	public void UpdateBy(FeedItem item)
	{
		// Clear runs first, so items and views from a previous entry are dropped before new ones
		// are added.
		this.Clear();
		fItem = item;

		Bitmap _defaultBmp = FeedItem.GetDefaultAvatar();
		FeedsAdapter _adapter = FeedsAdapter.I();
		fProfileImage = fItem.fProfileImage;
		// Ask the adapter for a square image, profile width on each side, when the item has no
		// profile image or only the shared default avatar; the default comes back if nothing is
		// available.
		if (Util.IsEmpty(fProfileImage) || (fProfileImage == _defaultBmp))
		{
			short _imgWidth = (short) FeedItem.GetProfileImgWidth();
			short[] _size = new short[2];
			_size[0] = _imgWidth;
			_size[1] = _imgWidth;
			fProfileImage = _adapter.GetImageOrDefault(fItem.GetProfileImageUrl(), _size, _defaultBmp);
		}

		fAppIcon = fItem.fAppIcon;
		if (Util.IsEmpty(fAppIcon))
		{
			short _imgWidth = (short) FeedItem.GetAppIconWidth();
			short[] _size = new short[2];
			_size[0] = _imgWidth;
			_size[1] = _imgWidth;
			fAppIcon = _adapter.GetImageOrDefault(fItem.GetAppIconUrl(), _size, UIC.EmptyBitmap);
		}

		if (!StringUtils.isEmpty(fItem.GetBannerImageUrl()))
		{
			// The banner is requested at the full last-measured width, with 0 as the second size
			// value, as for inline images.
			short _imgWidth = (short) FeedItem.SCREEN_WIDTH;
			short[] _size = new short[2];
			_size[0] = _imgWidth;
			_size[1] = 0;
			fBannerImage = _adapter.GetImageOrDefault(fItem.GetBannerImageUrl(), _size, UIC.EmptyBitmap);
			if (fBannerImage == UIC.EmptyBitmap) {}
		}

		// Click-and-go takes precedence: it shows the arrow even when actions exist; otherwise any
		// action shows the add-comment icon; with neither, no icon is shown.
		if (fItem.IsClickAndGo())
		{
			fRightImage = mDefaultRightImage;
		}
		else if (fItem.GetActions().size() > 0)
		{
			fRightImage = mTextInputImage;
		}
		else
		{
			fRightImage = UIC.EmptyBitmap;
		}

		int _hSpace;
		short contentImgHeight = (short) FeedItem.GetContentImgHeight();

		synchronized (fSVItems)
		{
			addTitles(fItem.GetTitles(), fSVItems, this, false);

			Bar _b = new Bar(null, 5);
			fSVItems.add(_b);
			addView(_b.getView());

			ArrayList<ItemImage> _images = fItem.GetImages();
			// Same 2% gap as onMeasure and onDraw; with MIN_SCR_WIDTH 480, 9.6 rounds up to 10.
			_hSpace = (int) Math.ceil(0.02 * FeedItem.MIN_SCR_WIDTH);
			// Width already taken by the profile image, the right icon and three gaps; what is
			// left is the width image ratios apply to. Example: profile 48, icon 20, gap 10 gives
			// 98 taken, so 480 leaves 382.
			int _totalWidth = FeedItem.GetProfileImgWidth() + _hSpace + _hSpace + fRightImage.getWidth() + _hSpace;
			float _drawWidth = FeedItem.MIN_SCR_WIDTH - _totalWidth;

			for (int i = 0; i < _images.size(); i++)
			{
				ItemImage _image = _images.get(i);
				// Alignment 2 is what onMeasure treats as right-aligned.
				MoImage _moImg = new MoImage(_image.GetSrc(), "", gIsRTL ? 2 : 0);
				if (_image.fBitmap != UIC.EmptyBitmap)
				{
					_moImg.SetMainImageObject(_image.fBitmap);
					_totalWidth += _image.fBitmap.getWidth();
				}
				else
				{
					// Ratios are in ten-thousandths of _drawWidth: a ratio of 5000 with 382 gives
					// 191.
					short _w = (short) (_image.GetWidthRatio() * _drawWidth / 10000.0F);
					short[] _size = new short[2];
					_size[0] = _w;
					_size[1] = 0;
					Bitmap _bmp = _adapter.GetImageOrDefault(_moImg.GetMainImageURL(), _size, UIC.EmptyBitmap);
					if (!Util.IsEmpty(_bmp)) {}
					else 
					{
						// An image the adapter cannot supply yet is left out of this update
						// entirely, so it is neither laid out nor clickable.
						continue;
					}
					
					_moImg.SetMainImageObject2(_bmp);
					if (_bmp.getWidth() != _w)
					{
						// Keeps the aspect ratio: a 400x300 bitmap at width 191 gets height
						// 300*191/400 = 143 after integer division.
						int _h = (_bmp.getHeight() * _w) / _bmp.getWidth();
						_moImg.SetImageRegion(true, _w, _h);
					}
					else
					{
						_moImg.SetImageRegion(true, _w, _bmp.getHeight());
					}
					_totalWidth += _w;
				}
				
				// The side margin uses the same ten-thousandths scale and counts twice toward the
				// running width.
				short _mx = (short) (_image.GetPaddingRatio() * _drawWidth / 10000.0F);
				_moImg.SetOutterMargin(_mx, (short)3);
				_totalWidth += (_mx + _mx);
				// The check runs after this image's width and margins are added, so the image that
				// reaches SCREEN_WIDTH is dropped, and so is every image after it.
				if (_totalWidth >= FeedItem.SCREEN_WIDTH)
				{
					break;
				}
				// This URL is what performClick hands to OnClickImage.
				_moImg.SetURL(_image.GetUrl());
				_moImg.SetIsInline(true);
				_moImg.OnAppendIntoBlock();

				fSVItems.add(_moImg);
				View _v = _moImg.getView();
				if (_v != null)
				{
					addView(_v);
				}
			}

			Bar _b1 = new Bar(null, 5);
			fSVItems.add(_b1);
			addView(_b1.getView());

			// Content texts pass true, so a lone empty content entry adds nothing.
			addTitles(fItem.GetContentTextExs(), fSVItems, this, true);
		}

		// prepare status messages
		fTimeStr = fItem.GetTimeStr();
		// Single-line layouts are built with the notice paint's current text size.
		fTimeStrLine = TextLine.CreateSingleLine(fTimeStr, 0, true, mNoticeTextPaint);
		fCommentStr = fItem.GetCommentStr();
		fCommentStrLine = TextLine.CreateSingleLine(fCommentStr, 0, true, mNoticeTextPaint);
		fLikeStr = fItem.GetLikeStr();
		fLikeStrLine = TextLine.CreateSingleLine(fLikeStr, 0, true, mNoticeTextPaint);
		fForceStatus = fItem.GetForceStr();
		fForceStrLine = TextLine.CreateSingleLine(fForceStatus, 0, true, mNoticeTextPaint);
	}

	/**
	 * Adds one MoText per title to both the item list (for layout) and the view group (when it
	 * gives a view).
	 */
	private static void addTitles(ArrayList<ItemTitle> titles, ArrayList<SVItem> to, ViewGroup toView, boolean ignore1stEmpty)
	{
		// when ignore1stEmpty is true and the only ExContent itemTitle is empty the following part is skipped
		if (ignore1stEmpty && titles.size() == 1 && StringUtils.isEmpty(titles.get(0).GetContent()))
			return;
		
		for (int i = 0; i < titles.size(); i++)
		{
			ItemTitle _title = titles.get(i);
			// A fresh array per title, so no flag carries over from the previous title.
			boolean[] _styles = new boolean[5];
			_title.GetStyle(_styles);

			String _content;
			// Flag 4 adds a leading space; flag 3 wraps the text in quotes after a space, so Hi
			// becomes ` "Hi"`. Flag 4 wins over flag 3.
			if (_styles[4])
				_content = " " + _title.GetContent();
			else if (_styles[3])
				_content = " \"" + _title.GetContent() + "\"";
			else
				_content = _title.GetContent();
			// Flag 2 selects (byte)3 as the third argument; flag 0 sets font style 1.
			MoText _text = new MoText(_content, gIsRTL ? 2 : 0, _styles[2] ? (byte) 3 : (byte) 0);
			_text.SetForeColor(_title.GetColor());
			if (_styles[0])
				_text.SetFontStyle((byte) 1);

			_text.OnAppendIntoBlock();

			to.add(_text);
			View _v = _text.getView();
			if (_v != null)
			{
				toView.addView(_v);
			}
		}
	}

	/**
	 * Resets every per-entry field to its empty state so the row can be rebound.
	 */
	protected void Clear()
	{
		if (fItem != null)
		{
			fItem = null;
		}
		fIsMouseDownOnRight = false;
		fMouseDownOnImage = null;

		synchronized (fSVItems)
		{
			fSVItems.clear();
		}
		// Removes the children without requesting a new layout pass.
		this.removeAllViewsInLayout();
		// Forces the next onMeasure to do a full layout.
		fIsAllImagesReady = false;
		if (fProfileImage != UIC.EmptyBitmap)
		{
			fProfileImage = UIC.EmptyBitmap;
		}

		if (fAppIcon != UIC.EmptyBitmap)
		{
			fAppIcon = UIC.EmptyBitmap;
		}
		if (fBannerImage != UIC.EmptyBitmap)
		{
			fBannerImage = UIC.EmptyBitmap;
		}
		fRightImage = UIC.EmptyBitmap;
		fTimeStr = "";
		fTimeStrLine = TextLine.PLACE_HOLDER;
		fCommentStr = "";
		fCommentStrLine = TextLine.PLACE_HOLDER;
		fLikeStr = "";
		fForceStatus = "";
		fLikeStrLine = TextLine.PLACE_HOLDER;
		fForceStrLine = TextLine.PLACE_HOLDER;
		// Re-read here, so a change in the RTL settings takes effect at the next rebind.
		gIsRTL = OptionFlag.layoutRTLinNativeTabs() && ConfigProxy.RTL();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// A ViewGroup skips onDraw by default; calling it here paints the background and status
		// line first, so the children are drawn on top.
		this.onDraw(canvas);
		super.dispatchDraw(canvas);
	}

	/**
	 * Needs fItem set by UpdateBy, since it is dereferenced without a check.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Same spacing as onMeasure: with MIN_SCR_WIDTH 480, 9.6 becomes 10 and 14.4 becomes 15.
		int _hSpace = (int) Math.ceil(0.02 * FeedItem.MIN_SCR_WIDTH);
		int _vSpace = (int) Math.ceil(0.03 * FeedItem.MIN_SCR_WIDTH);

		int thisHeight = this.getMeasuredHeight();
		int startX;
		if (fItem.IsBanner())
		{
			if (!Util.IsEmpty(fBannerImage))
			{
				// A banner row draws only the banner, centred horizontally: a width of 720 with a
				// 600 bitmap gives 120 >> 1 = 60.
				startX = (FeedItem.SCREEN_WIDTH - fBannerImage.getWidth()) >> 1;
				canvas.drawBitmap(fBannerImage, startX, 0, null);
			}
		}
		else
		{
			// The whole row is highlighted when selected, or when pressed somewhere other than an
			// image or the right icon.
			if (this.isSelected() || (this.isPressed() && (fMouseDownOnImage == null) && !fIsMouseDownOnRight))
			{
				canvas.drawColor(MoColor.DEFAULT_FOCUS_BG_COLOR);
			}
			else if (fItem.GetBGColor() != Color.BLACK)
			{
				canvas.drawColor(fItem.GetBGColor());
			}

			// Right-to-left mirrors the status line: the forced status or time runs leftward from
			// near the right icon, while comments and likes run rightward from after the profile
			// image.
			if (gIsRTL)
			{
				// draw images
				int _cliconX = UIC.GetDefGPChildPadding(); 
				int _dstWidth = FeedItem.GetProfileImgWidth();
				canvas.drawBitmap(fProfileImage, 
						new Rect(0, 0, fProfileImage.getWidth(), fProfileImage.getHeight()), 
						new Rect(_cliconX, _vSpace + PROFILEIMAGE_TOP_PADDING, 
								_cliconX + _dstWidth, _vSpace + PROFILEIMAGE_TOP_PADDING + _dstWidth), 
						null);
				_cliconX += (_dstWidth + _hSpace);

				Rect src, dest;
				if (fRightImage != UIC.EmptyBitmap)
				{
					src = new Rect(0, 0, fRightImage.getWidth(), fRightImage.getHeight());
					// Anchored at the last-measured width and centred vertically: a row 100 high
					// with a 20-high icon gives y = 40.
					int _rightStartX = FeedItem.SCREEN_WIDTH - _hSpace - fRightImage.getWidth(); 
					int _rightStartY = (thisHeight - fRightImage.getHeight())/2;
					dest = new Rect(_rightStartX, _rightStartY, _rightStartX + src.width(), _rightStartY + src.height());
					// Only the add-comment icon gets a focus ring, and only while it was the touch
					// target.
					if ((fRightImage == mTextInputImage) && fIsMouseDownOnRight && (this.isSelected() || this.isPressed()))
					{
						RectF fr = new RectF(dest.left - 2, dest.top - 2, dest.right + 2, dest.bottom + 2);
						this.paintFocusedBG(canvas, fr);
					}
					canvas.drawBitmap(fRightImage, src, dest, null);
					startX = _rightStartX - _hSpace;
				}
				else
				{
					startX = getMeasuredWidth() - _hSpace;
				}

				// draw status messages (like time and comment on...)
				int _cBottom = thisHeight - _vSpace;
				int _appIconWidth = FeedItem.GetAppIconWidth();
				// paint force status if needed
				if (fItem.IsForceStatus())
				{
					// Compared by identity, so the layout is rebuilt whenever the item returns a
					// different String object after UpdateBy.
					if (fForceStatus != fItem.GetForceStr())
					{
						fForceStatus = fItem.GetForceStr();
						fForceStrLine = TextLine.CreateSingleLine(fForceStatus, 0, true, mNoticeTextPaint);
					}
					
					// Timeout is checked before failed, so a timed-out item shows the timeout
					// colour even if it also failed.
					if (fItem.IsTimeout())
						mNoticeTextPaint.setColor(TIMEOUT_COLOR);
					else if (fItem.IsFailed())
						mNoticeTextPaint.setColor(FAILED_COLOR);
					else
						mNoticeTextPaint.setColor(POSTING_COLOR);
					
					// No icon here, so an icon width of 0 is passed.
					paintIconAndTextR(canvas, null, fForceStrLine, mNoticeTextPaint, fForceStatus, true, startX, 0, _cBottom, _hSpace);
				}
				else
				{
					mNoticeTextPaint.setColor(TIME_COLOR);
					paintIconAndTextR(canvas, fItem.IsAppIconVisible() ? fAppIcon : null, 
							fItem.IsTimeTextVisible() ? fTimeStrLine : null, mNoticeTextPaint, fTimeStr, 
							true, startX, _appIconWidth, _cBottom, _hSpace);
					mNoticeTextPaint.setColor(COMMENTS_COLOR);
					if (fItem.ShowComments())
					{
						// The like entry starts where the comment entry ended; when comments are
						// hidden, it starts after the profile image.
						_cliconX = paintIconAndTextL(canvas, FeedItem.GetCommentIcon(), fCommentStrLine, mNoticeTextPaint, fCommentStr, false, 
								_cliconX, _appIconWidth, _cBottom, _hSpace);
					}
					if (fItem.ShowLike())
					{
						paintIconAndTextL(canvas, FeedItem.GetLikeIcon(), fLikeStrLine, mNoticeTextPaint, fLikeStr, false,
								_cliconX, 
								_appIconWidth, _cBottom, _hSpace);
					}
				}
			}
			else
			{
				// draw images
				startX = UIC.GetDefGPChildPadding(); 
				// Left-to-right order: the time after the profile image, then comments and likes
				// placed leftward from the right icon.
				int _dstWidth = FeedItem.GetProfileImgWidth();
				canvas.drawBitmap(fProfileImage, 
						new Rect(0, 0, fProfileImage.getWidth(), fProfileImage.getHeight()), 
						new Rect(startX, _vSpace + PROFILEIMAGE_TOP_PADDING, 
								startX + _dstWidth, _vSpace + PROFILEIMAGE_TOP_PADDING + _dstWidth), 
								null);
				startX += (_dstWidth + _hSpace);

				Rect src, dest;
				int _cliconX;
				if (fRightImage != UIC.EmptyBitmap)
				{
					src = new Rect(0, 0, fRightImage.getWidth(), fRightImage.getHeight());
					int _rightStartX = FeedItem.SCREEN_WIDTH - _hSpace - fRightImage.getWidth(); 
					int _rightStartY = (thisHeight - fRightImage.getHeight())/2;
					dest = new Rect(_rightStartX, 
							_rightStartY, 
							_rightStartX + src.width(), 
							_rightStartY + src.height());
					if ((fRightImage == mTextInputImage) && fIsMouseDownOnRight && (this.isSelected() || this.isPressed()))
					{
						RectF fr = new RectF(dest.left - 2, dest.top - 2, dest.right + 2, dest.bottom + 2);
						this.paintFocusedBG(canvas, fr);
					}
					canvas.drawBitmap(fRightImage, src, dest, null);
					_cliconX = _rightStartX - _hSpace;
				}
				else
				{
					_cliconX = getMeasuredWidth() - _hSpace;
				}

				// draw status messages (like time and comment on...)
				int _cBottom = thisHeight - _vSpace;
				int _appIconWidth = FeedItem.GetAppIconWidth();
				// paint force status if needed
				if (fItem.IsForceStatus()) 
				{
					if (fForceStatus != fItem.GetForceStr())
					{
						fForceStatus = fItem.GetForceStr();
						fForceStrLine = TextLine.CreateSingleLine(fForceStatus, 0, true, mNoticeTextPaint);
					}
					
					if (fItem.IsTimeout())
						mNoticeTextPaint.setColor(TIMEOUT_COLOR);
					else if (fItem.IsFailed())
						mNoticeTextPaint.setColor(FAILED_COLOR);
					else
						mNoticeTextPaint.setColor(POSTING_COLOR);
					
					paintIconAndTextL(canvas, null, fForceStrLine, mNoticeTextPaint, fForceStatus, true, startX, 0, _cBottom, _hSpace);
				}
				else
				{
					mNoticeTextPaint.setColor(TIME_COLOR);
					paintIconAndTextL(canvas, fItem.IsAppIconVisible() ? fAppIcon : null, 
							fItem.IsTimeTextVisible() ? fTimeStrLine : null, mNoticeTextPaint, fTimeStr, 
							true, startX, _appIconWidth, _cBottom, _hSpace);
					mNoticeTextPaint.setColor(COMMENTS_COLOR);
					if (fItem.ShowComments())
					{
						_cliconX = paintIconAndTextR(canvas, FeedItem.GetCommentIcon(), fCommentStrLine, mNoticeTextPaint, fCommentStr, 
								false, _cliconX, _appIconWidth, _cBottom, _hSpace);
					}
					if (fItem.ShowLike())
					{
						paintIconAndTextR(canvas, FeedItem.GetLikeIcon(), fLikeStrLine, mNoticeTextPaint, fLikeStr,
								false, _cliconX, 
									_appIconWidth, _cBottom, _hSpace);
					}
				}
			}

			// check if needed to paint focus bg for image
			MoImage img = fMouseDownOnImage;
			// Rings the pressed inline image using its laid-out coordinates, but only while
			// pressed and not selected.
			if ((img != null) && !this.isSelected() && this.isPressed())
			{
				RectF fr = new RectF(img.GetX() - 2, img.GetY() - 2, img.GetX() + img.GetWidth() + 2, img.GetY()
						+ img.GetHeight() + 2);
				this.paintFocusedBG(canvas, fr);
			}
		}
	}

	/**
	 * paintIconAndTextR
	 * @param iconInRight : true for icon in right
	 * @param startX : should be right bound X for.
	 * @return the X left of the painted content
	 */
	private int paintIconAndTextR(Canvas canvas, Bitmap icon, TextLine strLine, TextPaint paint, String fullText, boolean iconInRight, int startX, int iconWidth, int bottom, int space)
	{
		// Sets alignment on the shared paint from the line's direction; it stays set for later
		// draws that use the paint.
		if (strLine != null)
		{
			if (strLine.isRightToLeft())
				paint.setTextAlign(Paint.Align.RIGHT);
			else
				paint.setTextAlign(Paint.Align.LEFT);
		}
		// Both branches move startX leftward past whatever they draw, plus a gap, so the caller
		// can chain another entry to the left.
		if (iconInRight)
		{
			// draw icon in right
			if ((icon != null) && (icon != UIC.EmptyBitmap))
			{
				canvas.drawBitmap(icon,
						new Rect(0, 0, icon.getWidth(), icon.getHeight()),
						new Rect(startX - iconWidth, bottom - iconWidth, startX, bottom),
						null);
				startX = startX - iconWidth - space;
				// Raises the text baseline by half the gap between icon size and text height,
				// centring the text against the icon. Example: bottom 200, icon 24, text 12 gives
				// 194.
				bottom = (int)Math.ceil(bottom - ((iconWidth - (paint.descent() - paint.ascent()))/2));
			}
			// draw text to its left
			if (strLine != null)
			{
				startX -= strLine.width;
				strLine.Draw(canvas, fullText, startX, Integer.MAX_VALUE, bottom - paint.descent(), paint, null);
				startX -= space;
			}
		}
		else
		{
			// draw text in the right
			if (strLine != null)
			{
				// The same centring applies here, but only to the text; the icon keeps the
				// original bottom.
				float _txtBottom = bottom;
				if ((icon != null) && (icon != UIC.EmptyBitmap))
					_txtBottom = bottom - ((iconWidth - (paint.descent() - paint.ascent()))/2);
				startX -= strLine.width;
				strLine.Draw(canvas, fullText, startX, Integer.MAX_VALUE, _txtBottom - paint.descent(), paint, null);
				startX -= space;
			}
			// draw icon to its left
			if ((icon != null) && (icon != UIC.EmptyBitmap))
			{
				canvas.drawBitmap(icon,
						new Rect(0, 0, icon.getWidth(), icon.getHeight()),
						new Rect(startX - iconWidth, bottom - iconWidth, startX, bottom),
						null);
				startX = startX - iconWidth - space;
				int iconY = (int)Math.ceil(bottom - ((iconWidth - (paint.descent() - paint.ascent()))/2));
			}
		}
		return startX;
	}

	/**
	 * paintIconAndTextL
	 * @param iconInLeft: true for icon in left 
	 * @return the X right of the painted content
	 */
	private int paintIconAndTextL(Canvas canvas, Bitmap icon, TextLine strLine, TextPaint paint, String fullText, boolean iconInLeft, int startX, int iconWidth, int bottom, int space)
	{
		// Mirror of paintIconAndTextR: startX is the left bound, and the result is the x just
		// right of the drawn content plus a gap.
		if (strLine != null)
		{
			if (strLine.isRightToLeft())
				paint.setTextAlign(Paint.Align.RIGHT);
			else
				paint.setTextAlign(Paint.Align.LEFT);
		}
		if (iconInLeft)
		{
			// draw icon in left
			if ((icon != null) && (icon != UIC.EmptyBitmap))
			{
				canvas.drawBitmap(icon,
						new Rect(0, 0, icon.getWidth(), icon.getHeight()),
						new Rect(startX, bottom - iconWidth, startX + iconWidth, bottom),
						null);
				startX = startX + iconWidth + space;
				// Text baseline centred against the icon, as in paintIconAndTextR.
				bottom = (int)Math.ceil(bottom - ((iconWidth - (paint.descent() - paint.ascent()))/2));
			}
			// draw text to its right 
			if (strLine != null)
			{
				strLine.Draw(canvas, fullText, startX, Integer.MAX_VALUE, bottom - paint.descent(), paint, null);
				startX += strLine.width + space;
			}
		}
		else
		{
			// draw text in the left
			if (strLine != null)
			{
				float _txtBottom = bottom;
				if ((icon != null) && (icon != UIC.EmptyBitmap))
					_txtBottom = bottom - ((iconWidth - (paint.descent() - paint.ascent()))/2);
				strLine.Draw(canvas, fullText, startX, Integer.MAX_VALUE, _txtBottom - paint.descent(), paint, null);
				startX += strLine.width + space;
			}
			// draw icon to its right
			if ((icon != null) && (icon != UIC.EmptyBitmap))
			{
				canvas.drawBitmap(icon,
						new Rect(0, 0, icon.getWidth(), icon.getHeight()),
						new Rect(startX, bottom - iconWidth, startX + iconWidth, bottom),
						null);
				startX = startX + iconWidth + space;
			}
		}
		return startX;
	}
	
	private void paintFocusedBG(Canvas canvas, RectF rect)
	{
		// Fills a rectangle with 2-pixel rounded corners in the shared focus colour.
		canvas.drawRoundRect(rect, 2, 2, mFocusedPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Keeps the notice paint and mFontHeight in step with the current small font size.
		if (mNoticeTextPaint.getTextSize() != UIC.SMALL_FONT)
		{
			mNoticeTextPaint.setTextSize(UIC.SMALL_FONT);
			mFontHeight = (int) Math.ceil(mNoticeTextPaint.descent() - mNoticeTextPaint.ascent());
		}
		
		int docWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Fast path: all images are loaded and the width is unchanged, so the previous measured
		// size is kept.
		if (fIsAllImagesReady && (docWidth == FeedItem.SCREEN_WIDTH)) 
		{
			this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight());
		}
		else 
		{
			// MIN_SCR_WIDTH is shared by all rows and can only shrink, so it holds the smallest
			// width measured so far.
			int lastMinWidth = Math.min(docWidth, FeedItem.MIN_SCR_WIDTH);
			FeedItem.MIN_SCR_WIDTH = lastMinWidth;
			
			if ((fItem != null) && fItem.IsBanner())
			{
				// A banner row is 0 high until its bitmap exists, then exactly as high as the
				// bitmap.
				fIsAllImagesReady = !Util.IsEmpty(fBannerImage);
				setMeasuredDimension(docWidth, fIsAllImagesReady ? fBannerImage.getHeight() : 0);
			}
			else
			{
				boolean _imgsReady = true;
				int _hSpace = (int) Math.ceil(0.02 * lastMinWidth);
				int _vSpace = (int) Math.ceil(0.03 * lastMinWidth);
				int __profileImgW = FeedItem.GetProfileImgWidth();
				// Text starts after the padding, the profile image and one gap; right-to-left
				// drops that gap.
				int startX = UIC.GetDefGPChildPadding() + __profileImgW + _hSpace;
				if (gIsRTL)
				{
					startX -= _hSpace;
				}
				int startY = _vSpace;
				int startXRight = startX;
				int newLineX = startX;
				int newLineY = startY;
				int thisHeight = _vSpace;

				// Line width left after the right icon and a gap: width 480 with startX 66 and
				// icon 20 gives 480-66-10-20 = 384; right-to-left removes one more gap.
				int __fullLineWidth = docWidth - startX - _hSpace - fRightImage.getWidth();
				if (gIsRTL)
					__fullLineWidth -= _hSpace;
				int fullLineWidth = __fullLineWidth;
				int firstLineWidth = fullLineWidth;

				MoLayoutAttrs _attrs = new MoLayoutAttrs();
				for (int i = 0; i < fSVItems.size(); i++)
				{
					SVItem item = fSVItems.get(i);
					boolean bRightAligned = false;
					if (item.GetAlignment() == 2)
						bRightAligned = true;

					// New-line values 1 and 3 move the cursors to the start of a fresh line with
					// the full width.
					if ((item.GetNewLine() == 1) || (item.GetNewLine() == 3))
					{
						startXRight = startX = newLineX; // to change line
						startY = newLineY;
						firstLineWidth = fullLineWidth;
					}
					_attrs.StartY = startY;
					_attrs.NewLineX = newLineX;
					_attrs.NewLineY = newLineY;
					_attrs.Width = fullLineWidth;
					// The three MoText branches differ only in which cursor supplies the start x.
					if (item instanceof MoText)
					{
						MoText thisText = (MoText) item;
						if (bRightAligned)
						{
							_attrs.StartX = startXRight;
							thisText.DoLayout(_attrs, firstLineWidth, -1);
						}
						else if (item.GetAlignment() == 0)
						{
							_attrs.StartX = startX;
							thisText.DoLayout(_attrs, firstLineWidth, -1);
						}
						else
						{
							_attrs.StartX = startX;
							thisText.DoLayout(_attrs, firstLineWidth, -1);
						}
					}
					else
					{
						_attrs.StartX = bRightAligned ? startXRight : startX;
						item.moLayout(_attrs);
					}

					// Right-aligned items advance their own cursor, so they do not push
					// left-aligned items along.
					if (bRightAligned)
						startXRight = _attrs.NextItemX;
					else
						startX = _attrs.NextItemX;
					// Room left on the current line, measured from the line end: newLineX 66,
					// width 384 and next x 200 leave 250.
					firstLineWidth = newLineX + fullLineWidth - _attrs.NextItemX;
					startY = _attrs.NextItemY;
					newLineY = _attrs.NextNewLineY;
					// Height follows the lowest bottom edge of any item.
					thisHeight = Math.max(thisHeight, (item.GetY() + item.GetHeight()));
					
					if (item instanceof IImageUrlable )
					{
						IImageUrlable _i = (IImageUrlable) item;
						// Readiness is ANDed over every image-bearing item, so any image not yet
						// loaded keeps it false.
						_imgsReady &= _i.IsReady();
					}
				}
				// add appIcon height, comment height and the paddings
				int _statusLineHeight = Math.max(FeedItem.GetAppIconWidth(), mFontHeight);
				thisHeight = thisHeight + _hSpace + _statusLineHeight + _vSpace;
				setMeasuredDimension(docWidth, Math.max(thisHeight, _vSpace + __profileImgW + _vSpace));
				// Stores this width for the fast path, the banner size, the right-icon position
				// and image limits.
				FeedItem.SCREEN_WIDTH = docWidth;

				// Ready only when inline images, profile image and app icon are all present; until
				// then every measure does a full layout.
				boolean allReady = _imgsReady & (fProfileImage != UIC.EmptyBitmap); 
				fIsAllImagesReady = allReady & (fAppIcon != UIC.EmptyBitmap);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// do nothing because moLayout()/layout() will be done in onMeasure()
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN updates the touch target; every event still goes to super, which
		// handles pressed state and the click that calls performClick.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			try
			{
				float tx = event.getX();
				float ty = event.getY();
				boolean handled = false;

				fMouseDownOnImage = null;
				// Hit-tests inline images in list order; the first image that captures the point
				// wins.
				for (int i = 0; i < fSVItems.size(); i++)
				{
					SVItem _curItem = fSVItems.get(i);
					if (_curItem instanceof MoImage)
					{
						if (((MoImage) _curItem).IsCaptured(tx, ty))
						{
							fMouseDownOnImage = (MoImage) _curItem;
							fIsMouseDownOnRight = false;
							handled = true;
							break;
						}
					}
				}
				if (!handled)
				{
					fMouseDownOnImage = null;
					fIsMouseDownOnRight = false;
				}
			}
			catch (Exception ex)
			{
				// Errors are logged, and the event still goes to super.
				MoLog.e("FListItemView", "onTouchEvent", ex);
			}
		}
		boolean result = super.onTouchEvent(event);
		return result;
	}

	@Override
	public boolean performClick()
	{
		try
		{
			// A press on an image opens that image's URL; otherwise the item is clicked with its
			// actions, plus the failed actions only when it failed or timed out.
			if (fMouseDownOnImage != null)
			{
				FeedsAdapter.I().OnClickImage(fMouseDownOnImage.GetURL());
			}
			else
			{
				FeedsAdapter
						.I()
						.OnClickOnItem(fItem, fItem.GetActions(), (fItem.IsFailed() || fItem.IsTimeout()) ? fItem.GetFailedActions() : null);
			}
		}
		catch (Exception ex)
		{
			MoLog.e("FListItemView", "error while performClick", ex);
		}
		// Runs even after a logged error, so the base click behaviour still happens.
		return super.performClick();
	}

	/**
	 * Reports the flag from the last full onMeasure pass.
	 */
	public boolean IsImagesReady()
	{
		return fIsAllImagesReady;
	}
}
