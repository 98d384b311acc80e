/*
 * Shows one image item as a native image view that can hold nested sub-images. Tagged binary
 * attributes fill its fields and bitmaps. DoLayout places a top-level image in the page flow, or
 * at absolute coordinates, with margins, wrapping and alignment. It then hands its bounds to
 * LayoutSubImage, which positions each sub-image recursively and clips it to what the parent
 * shows. Field-by-name accessors change geometry, source or parent, and call fParent.prepare() to
 * relay out. The fSubImages list is guarded by synchronizing on itself, and URL and visibility
 * changes are applied to the view through posted UITasks.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.cache.ImageCacheItem;
import fentario.android.common.BytesReader;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.ISubmissionToggler;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;
import fentario.android.smartview.SVPage;

public class MoImage extends SVItem implements IImageUrlable,
		ISubmissionToggler, View.OnClickListener, INativeViewCallbackHandler {

	/**
	 * Default gap added on each side of the image in DoLayout, unless the image spans the full
	 * layout width or the native view reports no margin.
	 */
	public static final byte OUTTER_MARGIN = 3;

	/**
	 * Open() does nothing for URLs that start with this prefix.
	 */
	public final String TAG_MOSNAPSHOT = "mosnapshot:";

	private MoImageView3 fNativeView = null;
	private String fText;
	private String fValue;
	private String fSubmissionMethod;
	private String fImageURL;
	private String fBottomSubImageUrl;

	/**
	 * Short.MIN_VALUE marks an unset offset from the parent image's top-left corner; AddSubImage
	 * and tag 15 parsing replace it with 0.
	 */
	private short fPositionX = Short.MIN_VALUE;
	private short fPositionY = Short.MIN_VALUE;
	private short fOutterMarginX = OUTTER_MARGIN;
	private short fOutterMarginY = OUTTER_MARGIN;
	/**
	 * Region size comes from tags 5 and 6, SetImageRegion or the width/height fields; the image's
	 * real size is read from the native view in getImageWidth/getImageHeight.
	 */
	private int fImgWidth = 0;
	private int fImgHeight = 0;
	/**
	 * Child images drawn inside this one; fParentImage is the back-link, and null means this is a
	 * top-level image.
	 */
	private ArrayList<MoImage> fSubImages;
	private MoImage fParentImage;

	protected int fIndexRank;

	/**
	 * The native view starts non-focusable and non-clickable; afterSetURL enables input later.
	 * Registering this as the callback routes focus changes to OnNativeCallback.
	 */
	public MoImage() {
		super();
		fNativeView = new MoImageView3();
		fNativeView.setFocusable(false);
		fNativeView.setFocusableInTouchMode(false);
		fNativeView.setClickable(false);
		fNativeView.SetNativeViewCallback(this);
		fSubImages = new ArrayList<MoImage>();
		fParentImage = null;
	}

	public MoImage(String mainImageUrl, String bottomImageUrl, int align) {
		this();
		fImageURL = mainImageUrl;
		fNativeView.fOverlayID = mainImageUrl;
		fBottomSubImageUrl = bottomImageUrl;
		fAlignment = align;
	}

	/**
	 * Calls afterSetURL directly, so click and focus wiring happens at once on the calling thread,
	 * not through the posted task that SetURL uses.
	 */
	public MoImage(Bitmap mainImage, String url, String tip) {
		this();
		fNativeView.SetMainImageObject(mainImage);
		fURL = url;
		afterSetURL();
		fMoTip = tip;
	}

	public MoImage(Bitmap mainImage, String tip, byte align) {
		this();
		fNativeView.SetMainImageObject(mainImage);
		fMoTip = tip;
		fAlignment = align;
	}

	public MoImage(Bitmap mainImage, String tip, byte align, byte newlineStyle) {
		this();
		fNativeView.SetMainImageObject(mainImage);
		fMoTip = tip;
		fAlignment = align;
		fNewLine = newlineStyle;
	}

	/**
	 * Only top-level images take part in flow layout; a sub-image is placed by its parent's
	 * LayoutSubImage. Example: a 100x50 image in a 320-wide area with margin 3 takes 106x56.
	 */
	@Override
	protected void DoLayout(MoLayoutAttrs attrs) {
		if (fParentImage == null) {			
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			short mx = fOutterMarginX;
			short my = fOutterMarginY;
			if (imageWidth == attrs.Width) {
				mx = 0;
				my = 0;
			}
			if (fNativeView.GetIsNoMargin()) {
				mx = 0;
				my = 0;
			}

			int thisWidth = mx + imageWidth + mx;
			int thisHeight = my + imageHeight + my;

			fNativeView.SetMargin(mx, my);
			
			SetWidth(thisWidth);
			SetHeight(thisHeight);

			fNativeView.measure(View.MeasureSpec.makeMeasureSpec(thisWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(thisHeight, View.MeasureSpec.EXACTLY));
			
			// Wraps to the next line when the item would pass the right edge, e.g. StartX 250 +
			// 106 > NewLineX 0 + Width 320.
			if (attrs.StartX + thisWidth > attrs.NewLineX + attrs.Width) {
				attrs.StartX = attrs.NewLineX;
				attrs.StartY = attrs.NewLineY;
			}
			attrs.NextItemY = attrs.StartY;
			
			// 2 = right, 1 = center, otherwise left
			if (fAlignment == 2) {
				attrs.NextItemX = attrs.StartX + thisWidth;
				attrs.StartX = attrs.NewLineX + attrs.Width
						- (attrs.StartX - attrs.NewLineX) - thisWidth;
			} else if (fAlignment == 1) {
				// Centering example: (320 - 106) / 2 = 107.
				attrs.StartX = attrs.NewLineX + (attrs.Width - thisWidth) / 2;
				attrs.NextItemX = attrs.StartX + thisWidth;
			} else
				attrs.NextItemX = attrs.StartX + thisWidth;
			// The line's bottom is the greater of NewLineY and this item's bottom.
			attrs.NextNewLineY = Math.max(attrs.NewLineY, attrs.StartY
					+ thisHeight);
			
			int _x;
			int _y;
			int _right;
			int _bottom;
			
			// Absolute-XY mode adds SVScrollY, so the item is placed relative to the scrolled
			// viewport. UseAbsolutePosition uses the raw absolute coordinates, and otherwise the
			// flow position is used.
			if (fAbsoluteXYMode) {
				_x = attrs.AbsoluteX;
				_y = attrs.SVScrollY + attrs.AbsoluteY;
				
				_right = attrs.AbsoluteX + thisWidth;
				_bottom = attrs.SVScrollY + attrs.AbsoluteY + thisHeight;
			} else if (attrs.UseAbsolutePosition) {
				_x = attrs.AbsoluteX;
				_y = attrs.AbsoluteY;
				_right = attrs.AbsoluteX + thisWidth;
				_bottom = attrs.AbsoluteY + thisHeight;
			} else {
				_x = attrs.StartX;
				_y = attrs.StartY;
				_right = attrs.StartX + thisWidth;
				_bottom = attrs.StartY + thisHeight;
			}
			
			SetX(_x);
			SetY(_y);
			
			fNativeView.layout(_x, _y, _right, _bottom);
			// Children get this image's full rectangle and the same margins, so their offsets are
			// measured from its outer top-left corner.
			synchronized (fSubImages) {				
				if (fSubImages.size() > 0) {
					for (int i = 0; i < fSubImages.size(); i++) {
						MoImage _si = fSubImages.get(i);
						_si.LayoutSubImage(_x, _y, _right, _bottom, mx, my);
					}
				}
			}
			
			// Newline styles 2 and 3 force the next item onto a new line.
			if (fNewLine == 2 || fNewLine == 3) {
				attrs.NextItemX = attrs.NewLineX;
				attrs.NextItemY = attrs.NextNewLineY;
			}
		}
	}
	
	/**
	 * px..pb is the part of the parent that can be seen. Rect.intersect shrinks _rect to the
	 * overlap in place. Example: parent (0,0,100,100), offset (80,10), size 40x30 gives myRect
	 * (80,10,120,40), overlap (80,10,100,40) and clip (0,0,20,30).
	 */
	protected void LayoutSubImage(int px, int py, int pr, int pb, short mx, short my) {
		int thisWidth = getImageWidth() + mx + mx;
		int thisHeight = getImageHeight() + my + my;
		fNativeView.SetMargin(mx, my);
		Rect _rect = new Rect(px, py, pr, pb);
		Rect _myRect = new Rect(fPositionX + px, fPositionY + py, fPositionX + px + thisWidth, fPositionY + py + thisHeight);
		Rect _contentClip;
		if (_rect.intersect(_myRect)) {
			SetX(_myRect.left);
			SetY(_myRect.top);
			SetWidth(thisWidth);
			SetHeight(thisHeight);
			
			fNativeView.measure(View.MeasureSpec.makeMeasureSpec(thisWidth, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(thisHeight, View.MeasureSpec.EXACTLY));
			
			fNativeView.layout(_myRect.left, _myRect.top, _myRect.right, _myRect.bottom);
			
						
			// Because _rect already holds the overlap, the clip is expressed in this view's own
			// coordinates.
			_contentClip = new Rect (
					_rect.left - _myRect.left, 
					_rect.top - _myRect.top, 
					Math.min(_rect.right, _myRect.right) - _myRect.left, 
					Math.min(_rect.bottom, _myRect.bottom) - _myRect.top
					);
			
			fNativeView.SetContentClip(_contentClip);
		} else {			
			SetX(-1);
			SetY(-1);
			SetWidth(-1);
			SetHeight(-1);
			
			fNativeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));			
			fNativeView.layout(-1, -1, -1, -1);
			
			
			_contentClip = new Rect ();
			fNativeView.SetContentClip(_contentClip);
		}
		
		// Children are clipped to the visible part of this image, not its full rectangle. An empty
		// clip gives them a zero-width rectangle, which Rect.intersect rejects, so they are hidden
		// too.
		int _cx = _myRect.left + _contentClip.left;
		int _ctop = _myRect.top + _contentClip.top;
		int _cright = _myRect.left + _contentClip.right;
		int _cbottom = _myRect.top + _contentClip.bottom;
		
		synchronized (fSubImages) {				
			if (fSubImages.size() > 0) {
				for (int i = 0; i < fSubImages.size(); i++) {
					MoImage _si = fSubImages.get(i);
					_si.LayoutSubImage(_cx, _ctop, _cright, _cbottom, mx, my);
				}
			}
		}
	}

	/**
	 * A sub-image takes its parent's absolute origin plus its own offset and keeps the width and
	 * height from its last layout, without clipping. A top-level image uses the base placement and
	 * gives fAbsoluteX/Y-based origins to its children.
	 */
	@Override
	public void LayoutAbsoluteXYMode (int l, int t) {
		
		int absX;
		int absY;
		
		if (fParentImage != null) {
			absX = l + fPositionX;
			absY = t + fPositionY;
			
			View v = this.getView();
			if (v != null){
				SetX(absX);
				SetY(absY);
				v.layout(absX, absY, absX + this.GetWidth(), absY + this.GetHeight());
			}
			
		} else {
			super.LayoutAbsoluteXYMode(l, t);
			absX = l + fAbsoluteX;
			absY = t + fAbsoluteY;
		}
		synchronized (fSubImages) {
			if (fSubImages.size() > 0) {
				for (int i = 0; i < fSubImages.size(); i++) {
					MoImage _si = fSubImages.get(i);
					_si.LayoutAbsoluteXYMode(absX, absY);
				}
			}
		}
	}
	
	/**
	 * Bounds are inclusive on all four sides and use the values from the last layout.
	 */
	public boolean IsCaptured(float x, float y) {
		int tx = GetX();
		int ty = GetY();
		int w = GetWidth();
		int h = GetHeight();
		
		return (x >= tx && x <= tx + w && y >= ty && y <= ty + h);
	}

	
	/**
	 * Tags 5 and 6 apply the region only once both sizes are positive, so their order does not
	 * matter. Tag 2 is read and ignored, and unknown tags are only logged.
	 */
	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] data) {
		switch (tag) {
		case 1:
			fText = StringUtils.FromUTF8(data);
			break;
		case 2:
			break;
		case 5:
			fImgWidth = Util.toShort(data);
			if (fImgWidth > 0 && fImgHeight > 0)
				fNativeView.setRegion(fImgWidth, fImgHeight);
			break;
		case 6:
			fImgHeight = Util.toShort(data);
			if (fImgWidth > 0 && fImgHeight > 0)
				fNativeView.setRegion(fImgWidth, fImgHeight);
			break;
		case 7:
			if (data.length > 0)
				fNativeView.SetMainImageDataInner(data);
			break;
		case 8:
			fName = StringUtils.FromUTF8(data);
			break;
		case 9:
			fValue = StringUtils.FromUTF8(data);
			break;
		case 10:
			fSubmissionMethod = StringUtils.FromUTF8(data);
			break;
		case 11:
			fImageURL = StringUtils.FromUTF8(data);
			fNativeView.fOverlayID = fImageURL;
			break;
		case 12:
			fNativeView.SetAttributes(Util.toInt(data));
			break;
		case 13:
			if (data.length > 0) {
				SetSecondaryImageData(data);
			}
			break;
		case 14:
			fBottomSubImageUrl = StringUtils.FromUTF8(data);
			break;
		// The payload is a short count followed by that many serialized items. Items that are not
		// MoImage are read and dropped. An exception ends the loop, but children already added
		// stay.
		case 15:
			fSubImages.clear();
			BytesReader reader = null;
			try {
				reader = new BytesReader(data);
				int _subImagesCount = (int) reader.readShort();
				for (int i = 0; i < _subImagesCount; i++) {
					SVItem _svitem = getRootPage().parseSVItem(reader);
					if (_svitem != null && _svitem instanceof MoImage) {
						MoImage _i = (MoImage) _svitem;
						_i.fParentImage = this;
						if (_i.fPositionX == Short.MIN_VALUE)
							_i.fPositionX = 0;
						if (_i.fPositionY == Short.MIN_VALUE)
							_i.fPositionY = 0;
						fSubImages.add(_i);
					}
				}
			} catch (Exception e) {
				// keep the sub images parsed so far
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			break;
		case 16:
			
			fPositionX = Util.toShort(data, 0);
			fPositionY = Util.toShort(data, 2);
			
			break;
		default:
			MoLog.i("[SmartView MoImage]", "unknown attribute, tag=" + tag);
			break;
		}
	}

	@Override
	public View getView() {
		return fNativeView;
	}

	@Override
	public byte[] GetOutputValue() {
		// The explicit value from tag 9 wins over the base item's output.
		return (fValue != null ? StringUtils.toBytes(fValue) : super.GetOutputValue());
	}
	
	public ArrayList<MoImage> GetSubImages(){
		return fSubImages;
	}

	/**
	 * 
	 * @return width and height, both 0 when pinch to zoom is allowed
	 */
	@Override
	public short[] GetImageSize() {
		return fNativeView.GetIsAllowPinchToZoom() ? new short[] { 0, 0 }
				: new short[] { (short) fImgWidth, (short) fImgHeight };
	}

	@Override
	public void GetImageURLs(boolean fetchImagesFromServerRequested,
			HashMap<String, ImageCacheItem> imageObjectCache,
			HashMap<String, short[]> tobeFetcheds) {
	}

	@Override
	public String GetMainImageURL() {
		return fImageURL;
	}

	@Override
	public String GetSecondaryImageURL() {
		return fBottomSubImageUrl;
	}

	@Override
	public boolean IsMainImageReady() {
		return fNativeView.IsMainImageReady();
	}

	@Override
	public boolean IsSecondaryImageReady() {
		return fNativeView.IsSecondaryImageReady();
	}

	@Override
	public void SetImagesWith_URL_Imagebytes_HashTable(
			HashMap<String, ImageCacheItem> htURLImages,
			HashMap<String, ImageCacheItem> imageObjectCache) {
	}

	/**
	 * Sets the bitmap only. Unlike SetMainImageObject, it does not reapply the region or ask the
	 * parent to relay out.
	 */
	public void SetMainImageObject2(Bitmap bmp) {
		if (!Util.IsEmpty(bmp))
			fNativeView.SetMainImageObject(bmp);
	}

	/**
	 * The region is reapplied after the bitmap changes, then the parent is told to prepare so the
	 * layout picks up the new size. Bitmaps that Util.IsEmpty rejects are ignored.
	 */
	@Override
	public void SetMainImageObject(Bitmap bmp) {
		if (!Util.IsEmpty(bmp)){
			fNativeView.SetMainImageObject(bmp);
			fNativeView.setRegion(fImgWidth, fImgHeight);
			
			if (fParent != null) {
				if (fParent instanceof MoBlock)
					((MoBlock) fParent).OnSubItemImageChanged();
				
				fParent.prepare();
			}
		}
	}

	/**
	 * Decodes the bytes, hands the result to the native view and returns it to the caller.
	 */
	public Bitmap SetSecondaryImageData(byte[] data) {
		Bitmap bmp = UIUtil.decode(data);
		fNativeView.SetSecondaryImageObject(bmp);
		return bmp;
	}

	@Override
	public void SetSecondaryImageObject(Bitmap bmp) {
		fNativeView.SetSecondaryImageObject(bmp);
	}

	@Override
	public String GetSubmissionMethod() {
		return fSubmissionMethod;
	}

	@Override
	public boolean IsSubmittable() {
		// Submission needs both a URL and a submission method.
		return !(Util.isEmpty(fURL) || Util.isEmpty(fSubmissionMethod));
	}

	@Override
	protected boolean IsAbsoluteXYMode() {
		if (fParentImage == null)
			return fAbsoluteXYMode;
		else {
			MoImage _i = fParentImage;
			while (_i != null && _i != this)
				_i = _i.fParentImage;
			
			return fAbsoluteXYMode;
		}
	}

	/**
	 * Visible only when this flag and every ancestor's flag are set; the walk stops if the chain
	 * loops back to this image.
	 */
	@Override
	public boolean IsVisable() {
		if (fVisable && fParentImage != null){
			MoImage _i = fParentImage;
			while(_i != null && _i != this){
				if (!_i.fVisable)
					return false;
				else
					_i = _i.fParentImage;				
			}
			return fVisable;
		}else
			return fVisable;
	}
	
	@Override
	public void onClick(View v) {
		Open();
	}

	/**
	 * Passes the click to the parent item; this needs fParent to be non-null.
	 */
	@Override
	protected void Open() {
		if (!Util.isEmpty(fURL) && !fURL.startsWith(TAG_MOSNAPSHOT)) {
			fParent.OnItem(this, null);
		}
	}

	@Override
	public void SetURL(String url) {
		fURL = url;
		// The URL is stored now, but focus and click settings are applied later on the UI thread
		// through MSG_SET_URL.
		new UITask(this, MSG_SET_URL).Post(url);
	}

	/**
	 * A non-focusable item also loses its click listener, so taps do nothing.
	 */
	private void afterSetURL() {
		if (GetFocusable()) {
			fNativeView.setFocusable(true);
			fNativeView.setFocusableInTouchMode(true);
			fNativeView.setClickable(true);
			fNativeView.setOnClickListener(this);
		} else {
			fNativeView.setFocusable(false);
			fNativeView.setFocusableInTouchMode(false);
			fNativeView.setOnClickListener(null);
			fNativeView.setClickable(false);
		}
	}

	/**
	 * Inside a block, the view gives up focus and clicks; removal makes it clickable again and
	 * restores focus only when GetFocusable() is true.
	 */
	@Override
	public void OnAppendIntoBlock() {
		super.OnAppendIntoBlock();
		fNativeView.OnAppendIntoBlock();
		fNativeView.setFocusable(false);
		fNativeView.setFocusableInTouchMode(false);
		fNativeView.setClickable(false);
	}

	@Override
	public void OnRemovedFromBlock() {
		super.OnRemovedFromBlock();
		fNativeView.OnRemovedFromBlock();
		fNativeView.setClickable(true);
		if (GetFocusable()) {
			fNativeView.setFocusable(true);
			fNativeView.setFocusableInTouchMode(true);
		}
	}

	protected void SetIsAutoCenter(boolean value) {
		fNativeView.SetIsAutoCenter(value);
	}

	public void SetImageRegion(boolean useRegion, int regionWidth,
			int regionHeight) {
		fImgWidth = regionWidth;
		fImgHeight = regionHeight;
		fNativeView.setRegion(regionWidth, regionHeight);
	}

	public int GetRegionWidth() {
		return fImgWidth;
	}

	public int GetRegionHeight() {
		return fImgHeight;
	}

	public Bitmap GetMainImage() {
		return fNativeView.GetMainImage();
	}

	protected int getMainImageWidth() {
		return fNativeView.getMainImageWidth();
	}

	protected int getMainImageHeight() {
		return fNativeView.getMainImageHeight();
	}

	/**
	 * Width is the wider of the two images, and height is their sum. Example: main 80x40 with a
	 * ready secondary of 100x20 gives 100x60.
	 */
	protected int getImageWidth() {
		return Math.max(IsSecondaryImageReady() ? fNativeView
				.GetSecondaryImageWidth() : 0, getMainImageWidth());
	}

	protected int getImageHeight() {
		return (IsSecondaryImageReady() ? fNativeView
				.GetSecondaryImageHeight() : 0)
				+ getMainImageHeight();
	}

	/**
	 * Redraw requests climb to the top-level image, whose native view is invalidated.
	 */
	protected void OnSubImageInvalidate() {
		if (fParentImage != null)
			fParentImage.OnSubImageInvalidate();
		else
			fNativeView.invalidate();
	}

	@Override
	public void SetNaitiveViewVisable(boolean v) {	
		// A sub-image is shown only when its ancestors are visible; for a top-level image the
		// expression reduces to v.
		_setNViewVisale(v && (fParentImage != null ? fParentImage.IsVisable() : v));
	}

	/**
	 * Hidden views use GONE. Each child also needs its own fVisable flag to be shown.
	 */
	private void _setNViewVisale(boolean v){
		if (this.fNativeView != null)
			this.fNativeView.setVisibility(v ? View.VISIBLE : View.GONE);
		
		synchronized (fSubImages) {
			for (int i=0; i<fSubImages.size(); i++){
				MoImage _img = fSubImages.get(i);
				_img._setNViewVisale(v && _img.fVisable);
			}
		}
	}
	
	@Override
	public boolean IsReady() {
		// Each image counts as ready once loaded, or when it has no URL to load.
		return (fNativeView.IsMainImageReady() || StringUtils.isEmpty(fImageURL))
				&& (fNativeView.IsSecondaryImageReady() || StringUtils.isEmpty(fBottomSubImageUrl));
	}
	
	@Override
	protected void Clear() {
		innerClear();
	}
	
	/**
	 * Unhooks callbacks and child links; the parent's list is not changed here.
	 */
	private void innerClear(){
		fParentImage = null;
		synchronized (fSubImages) {
			fSubImages.clear();
		}
		if (fNativeView != null){
			fNativeView.SetNativeViewCallback(null);
			fNativeView.setOnClickListener(null);
			fNativeView.Clear();
		}
	}

	/**
	 * Scalar fields and the view state are copied, but sub-images are not. The clone joins the
	 * same parent as a sibling, and the offsets copied afterwards override the 0 defaults set by
	 * AddSubImage.
	 */
	@Override
	protected SVItem clone(String htmlId) {
		MoImage rValue = new MoImage();
		rValue.fText = this.fText;
		rValue.fValue = this.fValue;
		rValue.fSubmissionMethod = this.fSubmissionMethod;
		rValue.fImageURL = this.fImageURL;
		rValue.fBottomSubImageUrl = this.fBottomSubImageUrl;
		
		if (fParentImage != null)
			fParentImage.AddSubImage(rValue);
		
		rValue.fPositionX = this.fPositionX;
		rValue.fPositionY = this.fPositionY;
		rValue.fImgWidth = this.fImgWidth;
		rValue.fImgHeight = this.fImgHeight;
		
		rValue.fNativeView.CopyFrom(fNativeView);			
		rValue.SetIsVisibleFromVM(IsVisable());
		
		return rValue;
	}

	@Override
	public void OnNativeCallback(int tag, Object[] args) {
		switch (tag) {
		case INativeViewCallbackHandler.ON_FOCUS_CHANGED: // focus state from the native view
			// args[0] must be a Boolean giving the new focus state.
			boolean focused = (Boolean)args[0];
			if (focused)
				this.fParent.ItemFocused(this);
			else 
				this.fParent.ItemUnfocused(this);
			
			break;
		default:
			break;
		}
		
	}

	@Override
	public int getCallbackFlags() {
		// Subscribes only to focus changes from the native view.
		return INativeViewCallbackHandler.ON_FOCUS_CHANGED;
	}
	
		
	
	@Override
	public int GetIntByFieldName(String name) {
		// Names are matched case-insensitively; "areAllImagesReady" yields 1 or 0, and unmatched
		// names go to the base class.
		int rValue = 0;
		
		if (name.equalsIgnoreCase("posx"))
			rValue = fPositionX;
		else if (name.equalsIgnoreCase("posy"))
			rValue = fPositionY;
		else if (name.equalsIgnoreCase("width"))
			rValue = fImgWidth;
		else if (name.equalsIgnoreCase("height"))
			rValue = fImgHeight;
		else if (name.equalsIgnoreCase("areAllImagesReady")) {
			if (IsReady())
				rValue = 1;
		} else
			rValue = super.GetIntByFieldName(name);
		
		return rValue;
	}
	
	@Override
	public String GetStringByFieldName(String name) {
		String rValue = "";
		
		if (name.equalsIgnoreCase("src"))
			rValue = fImageURL;
		else if (name.equalsIgnoreCase("parent")) {
			// Yields "" when there is no parent image.
			if (fParentImage != null)
				rValue = fParentImage.GetHTML_ID();
		} else
			rValue = super.GetStringByFieldName(name);
		
		return rValue;
	}
	
	@Override
	public void SetIntByFieldName(String name, int value) {
		// The int is cast to short, so 40000 becomes -25536. Each geometry change triggers
		// fParent.prepare().
		if (name.equalsIgnoreCase("posx")) {
			fPositionX = (short) value;
			fParent.prepare();
		} else if (name.equalsIgnoreCase("posy")) {
			fPositionY = (short) value;
			fParent.prepare();
		} else if (name.equalsIgnoreCase("width")) {
			fImgWidth = value;
			fNativeView.setRegion(fImgWidth, fImgHeight);
			fParent.prepare();
		} else if (name.equalsIgnoreCase("height")) {
			fImgHeight = value;
			fNativeView.setRegion(fImgWidth, fImgHeight);
			fParent.prepare();
		} else if (name.equalsIgnoreCase("align")) {
			// Only 0, 1 and 2 change alignment, but any value still triggers a relayout.
			if (value == 0)
				SetAlignment(0);
			else if (value == 1)
				SetAlignment(1);
			else if (value == 2)
				SetAlignment(2);
			
			fParent.prepare();
		} else if (name.equalsIgnoreCase("absoluteXYMode")) {
			// Only 1 turns the mode on. The root page is notified only when the value actually
			// changes.
			boolean _value = 1 == value;
			if (fAbsoluteXYMode != _value) {
				fAbsoluteXYMode = _value;
				getRootPage().OnFloatingItemChanged(this);				
			}
		} else 
			super.SetIntByFieldName(name, value);
	}
	
	@Override
	public void SetStringByFieldName(String name, String value) {
		if (name.equalsIgnoreCase("src")) {
			SVPage root = getRootPage();
			if (root == null) {
				MoLog.e("MoImage", "cat not SetStringByFieldName, root page is null, new src=" + value + ", htmlID=" + fHtml_id);
			} else {
				fImageURL = value;
				fNativeView.fOverlayID = value;
			}
			// The current bitmap is blanked even when the root page is missing and the URL is left
			// unchanged.
			fNativeView.SetMainImageObject(UIC.EmptyBitmap);
		} else if (name.equalsIgnoreCase("parent")) {	
			SVPage root = getRootPage();
			MoImage _newParentImage = null;
			if (root == null) {
				MoLog.e("MoImage", "cat not SetStringByFieldName, root page is null, field name=" + name);
			} else {
				SVItem _item = root.GetItemByHtmlID(value);
				if (_item != null && _item instanceof MoImage)
					_newParentImage = (MoImage)_item;
			}
			
			// Reparenting detaches from the old parent first. An unknown id leaves the image
			// top-level.
			if (fParentImage != null)
				fParentImage.RemoveSubImage(this);
			
			if (_newParentImage != null)
				_newParentImage.AddSubImage(this);
			
			fParent.prepare();
			
		} else if (name.equalsIgnoreCase("alt")) {
			fMoTip = value;
			
		} else
			super.SetStringByFieldName(name, value);
	}
	
	/**
	 * Marks the child's view as a sub-image and posts a visibility update, so the view's state is
	 * changed through the UI task.
	 */
	private void AddSubImage(MoImage sub){
		synchronized (fSubImages) {			
			sub.fParentImage = this;
			if (sub.fPositionX == Short.MIN_VALUE)
				sub.fPositionX = 0;
			if (sub.fPositionY == Short.MIN_VALUE)
				sub.fPositionY = 0;
			
			this.fSubImages.add(sub);				
			
			sub.fNativeView.SetIsSubImage(true);
		}
		
		new UITask(sub, MSG_SET_NATIVE_VISIBILITY).Post(sub.fVisable);
	}
	
	private void RemoveSubImage(MoImage sub){
		synchronized (fSubImages) {
			sub.fParentImage = null;
			fSubImages.remove(sub);
			
			sub.fNativeView.SetIsSubImage(false);
		}
		new UITask(sub, MSG_SET_NATIVE_VISIBILITY).Post(sub.fVisable);
	}

	@Override
	protected int GetIndexRank() {
		return fIndexRank;
	}

	@Override
	protected void SetIndexRank(int value) {
		fIndexRank = value;
	}
	
	@Override
	public void handleUITask(int msg, Object arg) {
		// afterSetURL runs only when the posted argument is a String.
		if (msg == MSG_SET_URL) {
			if (arg != null && arg instanceof String)
				afterSetURL();
		} else if (msg == MSG_REQUEST_LAYOUT) {
			fNativeView.requestLayout();
		} else 
			super.handleUITask(msg, arg);
	}

	public void SetIsInline(boolean value) {
		this.fNativeView.SetIsInline(value);
	}
	
	@Override
	public boolean GetAreAllImagesReady() {
		return IsReady();
	}

	/**
	 * Applied at the next DoLayout, where the margins are still zeroed for full-width or no-margin
	 * images.
	 */
	public void SetOutterMargin(short x, short y) {
		this.fOutterMarginX = x;
		this.fOutterMarginY = y;
	}
 
}
