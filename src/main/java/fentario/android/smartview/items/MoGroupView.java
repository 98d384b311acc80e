package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.common.StringUtils;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.smartview.DummySubItemsContainer;
import fentario.android.smartview.IImageUrlable;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoGroupView extends ViewGroup{
	
	public static final int			MOGROUP_INDENT 		   				= 0;
	
	private final static int		DOCPART_INNER_MARGIN_Y					= 4;
	private static final int		IMAGE_GRID 							= (1 << 1);
	private static final int		NO_CROP_IN_GRID 					= (1 << 2);
	private static final int		NO_DRAWINGS 						= (1 << 3);
	
	private boolean fIsAllItemsReady = true;
	
	private int 					fAttributes;
	private boolean 				fIsNoDrawings;

	private int						fBGColor;
	private int						fBorderColor;

	private byte					fXMargin = 5;
	
	private MoGroupHeaderView fHeaderView = null;
	
	/**
	 * The height of the docbox_opened. 
	 */
	private int						fDocBoxHeight_Opened 	= 0;
	/**
	 * The height of the docbox_closed. This is the height of title
	 */
	private int						fDocBoxHeight_Closed 	= 0;
	protected int					fIndexRank;
	
	private ArrayList<SVItem>	fSubItems;

	public MoGroupView(){
		super(StaticReg.appCtx);
		
		fHeaderView = new MoGroupHeaderView();
		fSubItems = new ArrayList<SVItem>();
		
		fBGColor = UIC.ColorScheme2.MOGROUP_BG;
		fBorderColor = UIC.ColorScheme2.MOGROUP_BORDER;

		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		
		addView(fHeaderView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/*
		 * size calculated by doLayout
		 */
	}
	
	protected void ReLayoutSelections()
	{
		for (SVItem item : fSubItems)
			if (item instanceof Selection) {
				((Selection)item).ReLayout();
			}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A focused MoImageView3 is drawn a second time so it sits above its siblings.
		super.dispatchDraw(canvas);
		/*
		 *  draw a focused image view once more, on top of the other children
		 */
		View focusedView = getFocusedChild();
		if (focusedView != null){
			if (focusedView instanceof MoImageView3)
				drawChild(canvas, focusedView, getDrawingTime());
		}
	}
	
	protected void DoLayout(MoLayoutAttrs attrs){
		// Mutates the caller's attrs, with the margin on both sides, e.g. StartX 0 and Width 320
		// with margin 5 become 5 and 310.
		attrs.StartX += fXMargin;
		attrs.Width -= (fXMargin << 1);
		/*
		 * recalc the items within the grid
		 */
		int currHeight = updateDocBox(attrs.Width);
		setMeasuredDimension(attrs.Width, currHeight);
	}
	
	protected int updateDocBox(int thisWidth){
		boolean _ready = true;
		int docBoxWidth = thisWidth + 0;
		int docBoxHeight = DOCPART_INNER_MARGIN_Y;
		int startY = 0;

		startY += prepareHeaderView(thisWidth);
		
		docBoxHeight += startY;
		/*
		 * record height_closed
		 */
		fDocBoxHeight_Closed = docBoxHeight + DOCPART_INNER_MARGIN_Y;
		// Closed: sub-items are neither laid out nor resized, and readiness is reset to true
		// without checking them. The height is only header plus top and bottom margins, e.g.
		// header 20 gives 4 + 20 + 4 = 28.
		if (fHeaderView.GetIsOpen() == 0){// it is closed
			/*
			 * The items in it are not resized. We just take in top margin
			 */
			fIsAllItemsReady = _ready;
			return fDocBoxHeight_Closed;
		} else{
			/*
			 *  image grid
			 */

			prepareImageGrid(docBoxWidth);

			/*
			 * The starting position in the layout.
			 */
			MoText thisText;
			// Left-aligned and right-aligned items advance separate cursors, startX and
			// startXRight, on the same line.
			int startX = 0 + fXMargin, startXRight = startX,
					newLineX = startX, 
					newLineY = startY,
					docWidth = docBoxWidth, 
					firstLineWidth = docWidth,
					fullLineWidth = docWidth;
			// newLineY was captured before this margin, so items that start a new line are placed
			// from newLineY, not from this margin.
			startY += DOCPART_INNER_MARGIN_Y;	// margin
			boolean bRightAligned;
			MoLayoutAttrs _attrs = new MoLayoutAttrs();
			for (int i = 0; i < fSubItems.size(); i++) {
				SVItem item = fSubItems.get(i);
				if (!item.IsVisable()) {
					continue;
				}

				bRightAligned = item.GetAlignment() == 2 ? true : false;

				// handle "newline" and justification
				if (item.GetNewLine() == 1 || item.GetNewLine() == 3) {
					startXRight = startX = newLineX; // set
					startY = newLineY;
					firstLineWidth = fullLineWidth;
				}

				_attrs.StartY 	= startY;
				_attrs.NewLineX = newLineX;
				_attrs.NewLineY = newLineY;
				_attrs.Width  	= docWidth;
				
				// do layout, for MoText specially: (because of justification)
				if (item instanceof MoText) {
					thisText = (MoText)item;
					if (bRightAligned) {
						_attrs.StartX = startXRight;
						thisText.DoLayout(_attrs, firstLineWidth, -1);
					} else if (item.GetAlignment() == 0) {
						_attrs.StartX = startX;
						thisText.DoLayout(_attrs, firstLineWidth, -1);
					} else {
						_attrs.StartX = startX;
						// Alignments other than 0 and 2 get the width still left on the current
						// line.
						thisText.DoLayout(_attrs, firstLineWidth, -1);
					}
				} else {
					_attrs.StartX = bRightAligned ? startXRight : startX;
					item.moLayout(_attrs);
				}
				
				
				if (bRightAligned) {
					startXRight = _attrs.NextItemX;
				} else {
					startX = _attrs.NextItemX;
				}
				
				// Width left on the current line, e.g. newLineX 5, docWidth 310, NextItemX 100
				// gives 215.
				firstLineWidth = newLineX + docWidth - _attrs.NextItemX;
				startY = _attrs.NextItemY;
				newLineY = _attrs.NextNewLineY;
				// docbox height
				docBoxHeight = Math.max(docBoxHeight, item.GetY() + item.GetHeight());
				
				/*
				 * check for the readiness of the item 
				 */	
				if (item instanceof IImageUrlable){
					IImageUrlable _i = (IImageUrlable) item;
					// Only image-URL items affect readiness; a single unready one makes the whole
					// group not ready.
					_ready &= _i.IsReady();
				}
			}
			/*
			 * end of the loop. add the bottom margin
			 */
			fIsAllItemsReady = _ready;
			fDocBoxHeight_Opened = docBoxHeight + DOCPART_INNER_MARGIN_Y;
			// The closed height keeps the header-only value recorded above.
			return fDocBoxHeight_Opened;
		}
	}
	
	private int prepareHeaderView(int thisWidth){
		int h = 0;
		// NO_DRAWINGS or an empty title means no header, so it takes no height.
		if (fIsNoDrawings || StringUtils.isEmpty(fHeaderView.GetTitle()) ){
			return 0;
		}
		// Same width as before: the header is not re-measured, only its text size is checked.
		if (fHeaderView.getMeasuredWidth() == thisWidth){
			fHeaderView.CheckTextSize();
			h = fHeaderView.getMeasuredHeight();
		} else{
			// looks like title is reuse without setting, so if 
			// the measuredWidth == thisWidth, there is no changes.
			fHeaderView.measure(MeasureSpec.makeMeasureSpec(thisWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			fHeaderView.layout(fXMargin, 0, fXMargin + fHeaderView.getMeasuredWidth() + fXMargin, fHeaderView.getMeasuredHeight());
			h = fHeaderView.getMeasuredHeight();
		}
		
		return h;
	}
	
	private void prepareImageGrid(int docPartWidth){
		/*
		 *  image grid
		 */

		if (IsImageGrid()) {
			// Any failure is logged and layout goes on with the grid regions as they were.
			try {
				// subitems => image items
				ArrayList<MoImage> items = new ArrayList<MoImage>(fSubItems.size());
				for (int i = 0; i < fSubItems.size(); i++) {
					SVItem item = fSubItems.get(i);
					if (item instanceof MoImage)
						items.add((MoImage) item);
				}
				if (items.size() == 0)
					return;
				
				final int MIN_ITEMS_PERLINE = 4;
				// use some image data
				MoImage imageItem = items.get(0);
				int regionWidth = imageItem.GetRegionWidth();
				int regionHeight = imageItem.GetRegionHeight();
				int imageWidth = 1;
				int imageHeight = 1;
				int itemsPerLine;
				Bitmap image = imageItem.GetMainImage();
				int itemWidth;
				if (imageItem.IsMainImageReady()){
					// 6 is the padding
					imageWidth = image.getWidth();
					imageHeight = image.getHeight();	
					itemWidth = imageItem.getImageWidth() + 6;
				} else{
					itemWidth = regionWidth + 6;
				}
				// current docPartWidth can hold how many images?
				itemsPerLine = docPartWidth / itemWidth;
				if (itemsPerLine < MIN_ITEMS_PERLINE) {
					itemsPerLine = MIN_ITEMS_PERLINE;
				}
				// increase the number per line if possible
				if (imageItem.IsMainImageReady()){
					// Adds columns while the leftover width still fits one more image, e.g. width
					// 310, itemWidth 56, image 50: 5 columns leave 30, so no sixth.
					while (docPartWidth - itemsPerLine * itemWidth >= imageWidth) {
						itemsPerLine++;
					}
				}
				regionWidth = (docPartWidth / itemsPerLine) - 6;

				if (IsNoCropInGrid()) {
					// no crop, so do an adjustment
					regionWidth = (docPartWidth / itemsPerLine) - 6;
					// Without cropping, columns are removed until each region is at least the
					// image width or only one column is left.
					while (itemsPerLine > 1 && regionWidth < imageWidth) {
						itemsPerLine--;
						regionWidth = (docPartWidth / itemsPerLine) - 6;

					}
				}

				// Height follows the image aspect ratio. If the image is not ready, both sizes
				// stay 1, so the region becomes square.
				if (regionHeight <= 0) {
					// proportion not fixed, so set
					regionHeight = (imageHeight * regionWidth) / imageWidth;
				}

				// update
				for (int i = 0; i < items.size(); i++) {
					MoImage currentItem = items.get(i);
					currentItem.SetIsAutoCenter(false);
					/*
					 * calculate the relative position of crop start 
					 */
					int x = 0,
						y = 0;
					if (imageWidth < regionWidth){
					} else{
						x = (imageWidth - regionWidth) / 2;
					}
					if (imageHeight < regionHeight){
						
					} else{
						y = (imageHeight - regionHeight) / 2;
					}
					// Every image gets the same region, derived from the first image's size and
					// readiness.
					currentItem.SetImageRegion(true, regionWidth, regionHeight);
				}
			} catch (Throwable ex) {
				// let app keep alive
				MoLog.e("MoGroup", "prepareImageGrid", ex);
				ex.printStackTrace();
			}
		}

		/*
		 * end of layout
		 */
	}
	
	/*
	 * get / set
	 */
	public int GetBGColor() {
		return fBGColor;
	}
	public int GetBorderColor() {
		return fBorderColor;
	}
	@Override
	public void setBackgroundColor(int color){
		fBGColor = color;
		super.setBackgroundColor(color);
	}

	public void SetBorderCOlor(int value)
	{
		fBorderColor = value;
	}

	public byte GetIsOpen()
	{
		return fHeaderView.GetIsOpen();
	}
	public void SetIsOpen(byte value)
	{
		// Acts only when the header reports a change. States 1 and 2 show the native views; 0
		// switches to the closed height.
		if (fHeaderView.SetIsOpen(value)){
			synchronized (fSubItems) {
				for (SVItem item : fSubItems)
					item.SetNaitiveViewVisable(value == 1 || value == 2);
			}
			if (value == 0){
				setMeasuredDimension(getMeasuredWidth(), fDocBoxHeight_Closed);
			} else{
				setMeasuredDimension(getMeasuredWidth(), fDocBoxHeight_Opened);
			}
			
		}
	}

	public String GetTitle() {
		return fHeaderView.GetTitle();
	}
	public void SetTitle(String value) {
		fHeaderView.SetTitle(value );
	}
	
	public int GetTitleColor() {
		return fHeaderView.GetTitleColor();
	}
	public void SetTitleColor(int value) {
		fHeaderView.SetTitleColor(value);
	}
	public int GetTitleBGColor() {
		return fHeaderView.GetTitleBGColor();
	}
	public void SetTitleBGColor(int value) {
		fHeaderView.SetTitleBGColor(value);
	}

	public int GetTitleAlignment() {
		return fHeaderView.GetTitleAlignment();
	}
	public void SetTitleAlignment(int value) {
		this.fHeaderView.SetTitleAlignment(value);
	}
	
	protected void SetAttributes(int value){
		fAttributes = value;
		fIsNoDrawings = (fAttributes & NO_DRAWINGS) == NO_DRAWINGS;
		fHeaderView.setFocusable(!fIsNoDrawings);
	}
	
	protected int GetAttributes(){
		return fAttributes;
	}
	
	protected void SetXMargin(byte value){
		fXMargin = value;
	}
	
	protected void SetNativeviewCallbackHandler(INativeViewCallbackHandler value){
		fHeaderView.SetNativeviewCallbackHandler(value );
	}
	
	protected void AppendSubItem(SVItem item){
		synchronized (fSubItems) {
			fSubItems.add(item);
			View v = item.getView();
			if (v != null){
				addView(v);
				if (item instanceof IImageUrlable){
					IImageUrlable _i = (IImageUrlable)item;
					// Uses non-short-circuit & so both readiness checks always run. Items without
					// a view are not checked.
					fIsAllItemsReady &= (_i.IsMainImageReady() & _i.IsSecondaryImageReady());
				}
			}
		}
	}
	protected void Clear(boolean end){
		synchronized (fSubItems) {
			// With end, items are handed to the dummy container and the header is dropped.
			// Otherwise the header is re-added after the views are removed.
			if (end) {
				// inform items that the client no longer needs them
				for (SVItem item : fSubItems)
					item.SetParent(DummySubItemsContainer.i);
			}
			fSubItems.clear();
		}
		removeAllViewsInLayout();
		if (end){
			fHeaderView = null;
		} else{
			addView(fHeaderView);
		}
	}
	
	//
	// image in grid?
	//
	protected boolean IsImageGrid(){
		return (fAttributes  & IMAGE_GRID) == IMAGE_GRID;
	}
	//
	// image in grid, but no crop
	protected boolean IsNoCropInGrid(){
		return (fAttributes  & NO_CROP_IN_GRID) == NO_CROP_IN_GRID;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		fHeaderView.setOnClickListener(l);
	}
	
	protected boolean IsAllItemsReady(){
		return this.fIsAllItemsReady;
	}
	protected boolean IsDocBoxReady(){
		// True only after an opened layout has added content beyond the single margin.
		return fDocBoxHeight_Opened > DOCPART_INNER_MARGIN_Y;
	}
	
	/*
	 * methods for using view directly
	 */
	protected void CopyFrom(MoGroupView src)
	{
		// Copies settings and header state only, not sub-items or computed heights.
		fIsAllItemsReady = src.fIsAllItemsReady;
			
		fAttributes = src.fAttributes;
		fIsNoDrawings = src.fIsNoDrawings;

		fBGColor = src.fBGColor;
		fBorderColor = src.fBorderColor;
		
		fXMargin = src.fXMargin;
		
		fHeaderView.CopyFrom(src.fHeaderView);
	}
	/**
	 * Removes only the first identical entry from the list. The returned view, or null, must still
	 * be removed with RemoveSubItemView.
	 */
	protected View RemoveSubItem(SVItem item) {
		View rValue = null;
		synchronized (fSubItems) {
			for (int i = 0; i < fSubItems.size(); i++) {
				SVItem _subItem = fSubItems.get(i);
				if (_subItem != item){
					continue;
				} else{
					View _v = item.getView();
					if (_v != null){
						rValue = _v;
					}
					fSubItems.remove(i);
					break;
				}
			}	
		}
		return rValue;
	}
	protected void RemoveSubItemView(View v){
		removeView(v);
	}
	protected int IndexOfSubItem(SVItem item) {
		synchronized (fSubItems) {
			return this.fSubItems.indexOf(item);
		}
	}
	protected View InsertSubItem(SVItem itemToAdd, int index) {
		synchronized (fSubItems ) {
			View _v = itemToAdd.getView();
			View rValue = _v;
			// Out-of-range indexes are clamped: too large appends, negative prepends. The view is
			// not added here; see InsertSubItemView.
			if (index >= fSubItems.size()){
				fSubItems.add(itemToAdd);
			} else if (index < 0){
				fSubItems.add(0, itemToAdd);
			} else{
				fSubItems.add(index, itemToAdd);
			}
			/*
			 * check item ready
			 */
			if (itemToAdd instanceof IImageUrlable){
				IImageUrlable _i = (IImageUrlable) itemToAdd;
				fIsAllItemsReady &= _i.IsReady();
			}
			return rValue;
		}
	}
	protected void InsertSubItemView(View v){
		addView(v);
	}
	/**
     * Set open state
     * 
     */
    protected void SetBlockIsOpen( MoBlock block, boolean v, boolean runInVM )
    {
        MoBlock.SetBlockIsOpen( fSubItems, block, v, runInVM );
    }

	
	protected boolean InitFocus(){
		boolean rValue = false;
		/*
		 * find a suitable candidate for focus
		 */
		View v = getFocusedChild();
		// When a titled header exists it gets focus first; otherwise the first visible, focusable
		// sub-item does.
		if (v == null){
			/*
			 * try to get the first focusable item
			 */
			if (fHeaderView == null
					|| fIsNoDrawings
					|| StringUtils.isEmpty(fHeaderView.GetTitle())){
				
				//
				// docpart has no title view or title of titleView has no content, find the first subitem that is visible and focusable
				//
				for (int i=0; i < fSubItems.size(); i++) {
					SVItem _item = fSubItems.get(i);
					if (_item.IsVisable() && _item.GetFocusable()){
						v = _item.getView();
						break;
					}
				}
			} else{
				v = this.fHeaderView;
			}
		}
		if (v != null){
			v.requestFocus(View.FOCUS_DOWN, null);
			rValue = true;
		}
		return rValue;
	}

}
