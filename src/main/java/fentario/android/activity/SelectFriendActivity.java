/*
 * Shows a checkable list of peers and, on OK, sends the IDs of the checked rows as one array
 * argument to an asynchronous script call named by a VM id and a function address. SelectIncluding
 * and SelectExcluding pack the options into Intent extras. onCreate reads them and builds
 * FriendItem records, either from explicit item arrays or from all peers minus an exclusion list.
 * genUI sets up the static paints and spacing and binds SFAdapter to the ListView. Each row is a
 * FriendItemView that measures and draws a checkbox, avatar, text lines and right-side image. The
 * static paints and spacing are shared by all rows and reset in onDestroy.
 */
package fentario.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedList;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArgument;
import fentario.android.script.MoArray;
import fentario.android.script.MoArrayItem;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.items.TextLine;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SelectFriendActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra keys; DATA_INCLUDED, DATA_EXCLUDED and DATA_TEMPLATE carry MoArray values
	 * serialized with toStr and parsed back in onCreate.
	 */
	public static final String DATA_IS_INCLUDE_MODE = "DATA_IS_INCLUDE_MODE";
	public static final String DATA_IS_MULTIPLE = "DATA_IS_MULTIPLE";
	public static final String DATA_PAGE_ID = "DATA_PAGE_ID";
	public static final String DATA_VMID = "DATA_VMID";
	public static final String DATA_FUNCIP = "DATA_FUNCIP";
	public static final String DATA_INCLUDED = "DATA_INCLUDED";
	public static final String DATA_EXCLUDED = "DATA_EXCLUDED";
	public static final String DATA_TEMPLATE = "DATA_TEMPLATE";
	
	/**
	 * Keys read from each include-mode item array; the value under FI_FLAGS is tested against
	 * FL_ISCHECKED.
	 */
	public static final String FI_ID="id";
	public static final String FI_SECONDLINE_TEXT="secondLineText";
	public static final String FI_RIGHTSIDE_TEXT="rightSideText";
	public static final String FI_RIGHTSIDE_IMAGE= "rightSideImage";
	public static final String FI_FLAGS= "flags";
	
	/**
	 * Exclude-mode template keys; their values are copied into every listed peer's row.
	 */
	private static final String TK_RIGHTSIDE_IMAGE= "rightSideImage";
	private static final String TK_RIGHTSIDE_TEXT="rightSideText";
	private static final String TK_SECONDLINE_TEXT="secondLineText";
	
	
	/**
	 * Bit in FriendItem.flags meaning the row starts checked, both in the ListView choice state
	 * and in the row view.
	 */
	public static final int FL_ISCHECKED= 1;
	
	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
	};
	private static final String LOG_TAG= "[SFA]";
	
	/**
	 * Row data; the defaults (empty strings, UIC.EmptyBitmap) mean every field holds a value even
	 * when onCreate finds nothing for it. When fShowRImageColor is false, the right image is drawn
	 * through a grayscale filter.
	 */
	class FriendItem{
		public int fID= -1;
		public int flags= 0;
		public String firstLineText= "";
		public String fSecondLineText= "";
		public String fRightSideText= "";
		public Bitmap fMainImage= UIC.EmptyBitmap;
		public Bitmap fRightImage= UIC.EmptyBitmap;
		public boolean fShowRImageColor= true;
	}
	
	/**
	 * Wraps the list built in onCreate; onClick later reads fItems by the same positions the
	 * ListView reports as checked.
	 */
	class SFAdapter extends BaseAdapter{
		
		public ArrayList<FriendItem> fItems;
		
		public SFAdapter(ArrayList<FriendItem> items){
			fItems= items;
		}

		public int getCount() {
			return fItems.size();
		}

		public Object getItem(int position) {
			return fItems.get(position);
		}

		public long getItemId(int position) {
			return fItems.get(position).fID;
		}

		/**
		 * A convertView is reused only when it is a FriendItemView. UpdateBy clears the previous
		 * item's text lines and check state, so a recycled row shows nothing stale.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendItemView rValue;
	        if (convertView != null && (convertView instanceof FriendItemView)) {
	            rValue= (FriendItemView)convertView;
	        }else{
	        	rValue= new FriendItemView();
	        }
	        rValue.UpdateBy(fItems.get(position));
			return rValue;
		}
		
		public void Clear(){
			if (fItems!=null)
			fItems.clear();
		}
	}
	
	/**
	 * Custom row that implements Checkable; in choice mode the ListView can set its checked state,
	 * which then selects the checkbox image through the drawable state.
	 */
	class FriendItemView extends View implements Checkable{

		private Drawable mCheckMarkDrawable;
		private int mCheckMarkHeight;
		private int mCheckMarkWidth;
		private boolean mChecked;
		private FriendItem fItem= null;
		/**
		 * TextLine.PLACE_HOLDER marks an absent line and is compared by identity throughout.
		 */
		private TextLine fFirTextLine= TextLine.PLACE_HOLDER;
		private TextLine fSecTextLine= TextLine.PLACE_HOLDER;
		private TextLine fRigTextLine= TextLine.PLACE_HOLDER;
		/**
		 * True when the first line and the right-side text fit on one row; onMeasure sets it, and
		 * onDraw and the height calculation read it.
		 */
		private boolean ffrSameLine= false;
		public FriendItemView(){
			super(StaticReg.appCtx);
			mChecked = false;
			
	        final Resources res = StaticReg.appCtx.getResources();
	        // The checkbox drawable switches between the framework on and off images according to
	        // state_checked.
	        StateListDrawable checkDrawable = new StateListDrawable();
	        checkDrawable.addState(CHECKED_STATE_SET, 
	        	res.getDrawable(android.R.drawable.checkbox_on_background));
	        checkDrawable.addState(new int[]{-android.R.attr.state_checked}, 
	        	res.getDrawable(android.R.drawable.checkbox_off_background));
	        if (checkDrawable != null) setCheckMarkDrawable(checkDrawable);
	        setChecked(false);
		}
		
		public void Clear(){
			setChecked(false);
			ffrSameLine= false;
			fFirTextLine= TextLine.PLACE_HOLDER;
			fSecTextLine= TextLine.PLACE_HOLDER;
			fRigTextLine= TextLine.PLACE_HOLDER;
			fItem= null;
		}
	
		public boolean isChecked() {
			return mChecked;
		}
	
		/**
		 * refreshDrawableState leads to onCreateDrawableState and drawableStateChanged, which push
		 * the new state into the checkbox drawable and invalidate.
		 */
		public void setChecked(boolean checked) {
			if (checked != mChecked) {
				mChecked = checked;
				refreshDrawableState();
			}
		}
	
		public void toggle() {
			setChecked(!mChecked);
		}
		
		@Override
	    protected void onDraw(Canvas canvas) {
			// Lays out from the left: a gap, the checkbox centered vertically, a gap, then the
			// avatar scaled to a square of getBigAvatarWidth (only when present), a gap, then the
			// text block.
			int thisHeight= getMeasuredHeight();
			int startX= 0;
			int startY= 0;
			startX= gHspace;
			startY= (thisHeight- this.mCheckMarkHeight)/2;
            mCheckMarkDrawable.setBounds(startX, startY, startX+mCheckMarkWidth, startY+ mCheckMarkHeight);
            mCheckMarkDrawable.draw(canvas);
            
            startX+= mCheckMarkWidth;
            startX+= gHspace;
            if (!Util.IsEmpty(this.fItem.fMainImage)){
            	startY= (thisHeight- this.fItem.fMainImage.getHeight())/2;
            	canvas.drawBitmap(this.fItem.fMainImage, 
            			new Rect(0, 0, this.fItem.fMainImage.getWidth(), this.fItem.fMainImage.getHeight()), 
            			new Rect(startX, startY, startX+ UIC.getBigAvatarWidth(), startY+ UIC.getBigAvatarWidth()), null);
            	startX+= UIC.getBigAvatarWidth();
                startX+= gHspace;
            }
            
    		int lineHeight= gFontHeight;
    		// Centers a block of 2 or 3 rows. Example: height 100 and font 20 on separate rows
    		// give startY=(100-60)/2=20, with right text at 20, first line at 40 and second line
    		// at 60; on a shared row, startY=30, first and right text at 30, second line at 50.
    		startY= (thisHeight- (ffrSameLine ? 2 : 3)* lineHeight)/ 2;
    		
    		// rtY keeps the top row for the right text; when the lines don't share a row, the
    		// first line moves down one row.
    		int rtY= startY;
    		if (!ffrSameLine){
    			startY+= gFontHeight;
    		}
    		if (fFirTextLine != TextLine.PLACE_HOLDER){
	    		this.drawText(fFirTextLine, this.fItem.firstLineText,
	    			     canvas, startX, startY, gFirstTextpaint);
       			// The second line goes under the first; if there is no first line, it takes the
       			// first line's position.
       			startY+= gFontHeight;
    		}
    		if (fSecTextLine != TextLine.PLACE_HOLDER){
	    		this.drawText(fSecTextLine, this.fItem.fSecondLineText,
	    			     canvas, startX, startY, gSecTextPaint);
    		}
    		
            // The right image is pinned to the right edge and centered vertically. The shared
            // paint's filter is reset after drawing because the same paint also draws all text.
            if (!Util.IsEmpty(this.fItem.fRightImage)){
            	startX= this.getMeasuredWidth() - gHspace- this.fItem.fRightImage.getWidth();
            	startY= (thisHeight- this.fItem.fRightImage.getHeight())/2;
            	if (this.fItem.fShowRImageColor){
            		canvas.drawBitmap(this.fItem.fRightImage, startX, startY, null);
            	}else{
            		gRightTextPaint.setColorFilter(Util.GetGrayScaleFilter());
            		canvas.drawBitmap(this.fItem.fRightImage, startX, startY, gRightTextPaint);
            		gRightTextPaint.setColorFilter(null);
            	}
            	// Leaves a gap between the right text and the image; with no image, the text ends
            	// two gaps from the edge.
            	startX-= gHspace;
            }else{
            	startX= this.getMeasuredWidth() - gHspace- gHspace;
            }

    		
    		if (fRigTextLine != TextLine.PLACE_HOLDER){
	    		this.drawText(fRigTextLine, this.fItem.fRightSideText,
	    			     canvas, startX- fRigTextLine.width, rtY, gRightTextPaint);
    		}
	    
		}
		
		/**
		 * The alignment follows the text direction; the baseline is top minus ascent (ascent is
		 * negative), so top marks the top of the glyphs.
		 */
		private void drawText(TextLine txt, String fullText, Canvas canvas, int left, int top, TextPaint paint){
			if (txt.isRightToLeft()){
				paint.setTextAlign(Paint.Align.RIGHT);
			}else{
				paint.setTextAlign(Paint.Align.LEFT);
			}
			txt.Draw(canvas, fullText, left, Integer.MAX_VALUE, top - paint.ascent(), paint,null);
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// contentX always reserves the avatar width here, whether or not an avatar is set.
			// Example: gap 10, checkbox 32, avatar 48 gives 10+32+10+48+10=110.
			int _width= MeasureSpec.getSize(widthMeasureSpec);
			
			int contentX= 0;
			contentX= gHspace;
			contentX+= this.mCheckMarkWidth;
			contentX+= gHspace;
			contentX+= UIC.getBigAvatarWidth();
			contentX+= gHspace;
			
			// rightX is where the right text ends: the width minus the outer gap, the right image
			// width (if any) and one more gap.
			int rightX= _width- gHspace- (Util.IsEmpty(this.fItem.fRightImage) ? 0 : this.fItem.fRightImage.getWidth())- gHspace;//right side end
			
			if (fRigTextLine != TextLine.PLACE_HOLDER){
				fRigTextLine.startX= (short) (rightX - fRigTextLine.width);
			}
			
			if (fFirTextLine != TextLine.PLACE_HOLDER){
				// The lines share a row only if the first line, a gap and the right text all fit
				// between contentX and rightX.
				if (contentX+ fFirTextLine.width+ gHspace+ fRigTextLine.width > rightX){
					ffrSameLine= false;
				}else{
					ffrSameLine= true;
				}
				fFirTextLine.startX= (short) contentX;
			}

			fSecTextLine.startX= (short) contentX;
			

			// Height is the larger of the avatar plus gaps and the text rows plus gaps. Example:
			// gap 10, avatar 48, font 20, separate rows: max(10+58, 10+60+10)=80.
			int _height= gHspace+ (Util.IsEmpty(this.fItem.fMainImage) ? 0 : UIC.getBigAvatarWidth());
			_height= Math.max(gHspace+_height, gHspace+ (ffrSameLine ? 2 : 3)* gFontHeight+ gHspace);
	        setMeasuredDimension(_width, _height);
		}
		
		
		/**
		 * getView always calls this before the row is measured or drawn, and both of those read
		 * fItem. TextLines are built only for non-empty strings, so empty fields stay
		 * PLACE_HOLDER.
		 */
		protected void UpdateBy(FriendItem item){
			this.Clear();
			this.fItem= item;
			
			if (!StringUtils.isEmpty(fItem.fRightSideText)){
				this.fRigTextLine= TextLine.CreateSingleLine(this.fItem.fRightSideText, 0, true, gRightTextPaint);
			}
			if (!StringUtils.isEmpty(fItem.firstLineText)){
				this.fFirTextLine= TextLine.CreateSingleLine(this.fItem.firstLineText, 0, true, gFirstTextpaint);
			}
			if (!StringUtils.isEmpty(fItem.fSecondLineText)){
				this.fSecTextLine= TextLine.CreateSingleLine(this.fItem.fSecondLineText, 0, true, gSecTextPaint);
			}
			if (FL_ISCHECKED == (fItem.flags& FL_ISCHECKED)){
				this.setChecked(true);
			}
		}
		
		/**
		 * Puts the drawable in the checked state only to read its intrinsic size, then gives it
		 * the view's real drawable state. Any previous drawable is detached first.
		 */
		public void setCheckMarkDrawable(Drawable d) {
		    if (d != null) {
		        if (mCheckMarkDrawable != null) {
		            mCheckMarkDrawable.setCallback(null);
		            unscheduleDrawable(mCheckMarkDrawable);
		        }
		        d.setCallback(this);
		        d.setVisible(getVisibility() == VISIBLE, false);
		        d.setState(CHECKED_STATE_SET);
		        setMinimumHeight(d.getIntrinsicHeight());
		        mCheckMarkWidth= d.getIntrinsicWidth();
		        mCheckMarkHeight= d.getIntrinsicHeight();
		        d.setState(getDrawableState());
		        mCheckMarkDrawable = d;
		    }
	        this.requestLayout();
		}
		@Override
	    protected int[] onCreateDrawableState(int extraSpace) {
	        // Reserves one extra slot so state_checked can be merged in.
	        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	        if (isChecked()) {
	            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	        }
	        return drawableState;
	    }
		@Override
	    protected void drawableStateChanged() {
	        super.drawableStateChanged();
	        if (mCheckMarkDrawable != null) {
	            int[] myDrawableState = getDrawableState();
	            // Set the state of the Drawable
	            mCheckMarkDrawable.setState(myDrawableState);
	            invalidate();
	        }
	    }
		@Override
	    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
	        // Adds the checked state only when the superclass did not fill the event.
	        boolean populated = super.dispatchPopulateAccessibilityEvent(event);
	        if (!populated) {
	            event.setChecked(mChecked);
	        }
	        return populated;
	    }
		
	}
	
	/**
	 * After genUI all three refer to one TextPaint, so a color filter set through gRightTextPaint
	 * affects every text draw until it is cleared.
	 */
	private static TextPaint gFirstTextpaint= null;
	private static TextPaint gSecTextPaint= null;
	private static TextPaint gRightTextPaint= null;
	
	/**
	 * gHspace is 2% of the screen width; 0 means not yet computed. gFontHeight is derived from the
	 * first paint.
	 */
	private static int gHspace= 0;
	private static int gFontHeight=0;
	
	private boolean fIsMultiple= false;
	/**
	 * Target of the OK callback; while either vmid or funcIP is -1, OK sends nothing.
	 */
	private int fVMID= -1;
	private int funcIP= -1;
	private boolean fIsIncludingMode= false;
	private SFAdapter fAdapter= null;
	private ListView fList= null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light);
		super.onCreate(savedInstanceState);
		Intent it= this.getIntent();
		// Without the extra, include mode is the default.
		this.fIsIncludingMode= it.getBooleanExtra(DATA_IS_INCLUDE_MODE, true);
		this.fIsMultiple= it.getBooleanExtra(DATA_IS_MULTIPLE, false);
		this.fVMID= it.getIntExtra(DATA_VMID, -1);
		this.funcIP= it.getIntExtra(DATA_FUNCIP, -1);
		
		ArrayList<FriendItem> items= new ArrayList<FriendItem>();
		
		PrincipalGroupAdapter ppa= PrincipalGroupAdapter.I();
		// The page resolves image names from the item data into bitmaps.
		SmartView page= SmartView.getSmartViewById(it.getIntExtra(DATA_PAGE_ID, -1));
		if (this.fIsIncludingMode){
			MoArray arrInc= new MoArray();
			// A parse failure is logged and leaves the array empty, which gives an empty list.
			try{
				String strArr= it.getStringExtra(DATA_INCLUDED);
				if (strArr != null){
					arrInc.parse(strArr);
				}
			} catch (ParseException e) {
				MoLog.i(LOG_TAG,"invalid whitelist");
			}
			int count= arrInc.getSize();
			FriendItem fitem;
			MoArray arrItem;
			MonetPeer peer;
			MoArrayItem value;
			// Each element is a key/value array. An exception on one element skips only that
			// element.
			for (int i= 0; i< count; i++){
				try{
					arrItem= arrInc.getItem(i).getArray();
					fitem= new FriendItem();
					
					//gen FriendItem
					//ID
					value= arrItem.getItem(FI_ID);
					if (value != null){
						fitem.fID= value.getInt();
					}
					//flag
					value= arrItem.getItem(FI_FLAGS);
					if (value != null){
						fitem.flags= value.getInt();
					}
					value= arrItem.getItem(FI_SECONDLINE_TEXT);
					if (value != null){
						fitem.fSecondLineText= value.getString();
					}
					value= arrItem.getItem(FI_RIGHTSIDE_TEXT);
					if (value != null){
						fitem.fRightSideText= value.getString();
					}
					value= arrItem.getItem(FI_RIGHTSIDE_IMAGE);
					if (value != null){
						fitem.fRightImage= page.GetImageBitmap(value.getString());
						fitem.fShowRImageColor= true;
					}
					// A peer that isn't found keeps an empty first line and avatar. A status icon
					// fills the right image only when none was given; the always-online option
					// forces status 1 in color.
					peer= ppa.GetMonetPeer(fitem.fID);
					if (peer != null){
						fitem.firstLineText= peer.getDisplay();
						fitem.fMainImage= peer.getAvatar();
						if (Util.IsEmpty(fitem.fRightImage)){
							if (OptionFlag.IsMochatAlwaysOnline()){
								fitem.fRightImage= IMIcon.getAccStatus((byte) 1);
								fitem.fShowRImageColor= true;
							}else{
								fitem.fRightImage= IMIcon.getAccStatus(peer.getPresence());
								fitem.fShowRImageColor= peer.isOnline();
							}
						}
					}
					items.add(fitem);
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}else{
			// Exclude mode lists every peer not excluded, each with the same template texts and
			// image.
			MoArray arrTmpl= new MoArray();
			try{
				String strArr= it.getStringExtra(DATA_TEMPLATE);
				if (strArr != null){
					arrTmpl.parse(strArr);
				}
			} catch (ParseException e) {
				MoLog.i(LOG_TAG,"invalid template");
			}
			
			MoArrayItem value;
			String tmpSLT= "";
			// A type mismatch is ignored and the default value stays.
			value= arrTmpl.getItem(TK_SECONDLINE_TEXT);
			if (value != null){
				try{
					tmpSLT= value.getString();
				}catch(ArrayDTMismatch e){;}
			}
			String tmpRST= "";
			value= arrTmpl.getItem(TK_RIGHTSIDE_TEXT);
			if (value != null){
				try{
					tmpRST= value.getString();
				}catch(ArrayDTMismatch e){;}
			}
			Bitmap tmpRSI= UIC.EmptyBitmap;
			value= arrTmpl.getItem(TK_RIGHTSIDE_IMAGE);
			if (value != null){
				try{
					tmpRSI= page.GetImageBitmap(value.getString());
				}catch(ArrayDTMismatch e){;}
			}
			
			MoArray arrExc= new MoArray();
			try{
				String strArr= it.getStringExtra(DATA_EXCLUDED);
				if (strArr != null){
					arrExc.parse(strArr);
				}
			} catch (ParseException e) {
				MoLog.i(LOG_TAG,"invalid blacklist");
			}
			ArrayList<Integer> excIds= new ArrayList<Integer>();
			int count= arrExc.getSize();
			// Entries that are not integers are skipped.
			for (int i= 0; i< count; i++){
				try{
					excIds.add(arrExc.getItem(i).getInt());
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
			ArrayList<MonetPeer> peers= ppa.GetAllMonetPeersExc(excIds);
			FriendItem fitem;
			MonetPeer peer;
			int peerCount= peers.size();
			for (int i= 0; i< peerCount; i++){
				peer= peers.get(i);
				fitem= new FriendItem();
				//gen FriendItem
				fitem.fID= peer.getIntId();
				fitem.fMainImage= peer.getAvatar();
				fitem.firstLineText= peer.getDisplay();
				fitem.fSecondLineText= tmpSLT;
				fitem.fRightSideText= tmpRST;
				// Compared by identity: only a resolved template image replaces the per-peer
				// presence icon.
				if (tmpRSI != UIC.EmptyBitmap){
					fitem.fRightImage= tmpRSI;
					fitem.fShowRImageColor= true;
				}else{
					fitem.fRightImage= IMIcon.getAccStatus(peer.getPresence());
					fitem.fShowRImageColor= peer.isOnline();
				}
				items.add(fitem);
			}
		}
		this.genUI(items);
	}
	
	private void genUI(ArrayList<FriendItem> items){
		// The statics are computed once and reused until onDestroy clears them.
		// gFontHeight=ceil(descent-ascent); for example, ascent -15.2 and descent 4.1 give 20.
		if (gHspace== 0){
			gHspace= (int) (0.02f* SystemProxy.getScreenW());
		}
		if (gFirstTextpaint== null){
			gFirstTextpaint= new TextPaint(UIC.BASE_TEXT_PAINT);
			gFirstTextpaint.setAntiAlias(true);
			gFirstTextpaint.setTextSize(UIC.NORMAL_FONT);
			gFirstTextpaint.setColor(Color.BLACK);
			gFirstTextpaint.bgColor= 0x00000000;
			gFontHeight= (int) Math.ceil(gFirstTextpaint.descent() - gFirstTextpaint.ascent());
		}
		gSecTextPaint= gFirstTextpaint;
		gRightTextPaint= gFirstTextpaint;
		
		this.fAdapter= new SFAdapter(items);
		View mainView= SystemProxy.inflat(R.layout.select_friend);
		this.fList= (ListView) mainView.findViewById(R.id.SF_List);
		this.fList.setAdapter(this.fAdapter);
		this.fList.setChoiceMode(this.fIsMultiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		// Copies the initial flags into the ListView choice state, which is what onClick reads.
		for (int i= 0; i< items.size(); i++){
			if (FL_ISCHECKED == (items.get(i).flags& FL_ISCHECKED)){
				this.fList.setItemChecked(i, true);
			}
		}
		Button btOK= (Button) mainView.findViewById(R.id.SF_OK);
		btOK.setOnClickListener(this);
		btOK.setText(TSLProxy.trans("OK"));
		
		Button btCancel= (Button) mainView.findViewById(R.id.SF_CANCEL);
		btCancel.setOnClickListener(this);
		btCancel.setText(TSLProxy.trans("Cancel"));
		
		this.setContentView(mainView);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the paint and gHspace makes the next genUI compute them again; gFontHeight is
		// recomputed along with the paint.
		if (gFirstTextpaint!=null){
			gFirstTextpaint= null;
		}
		if (gSecTextPaint!= null){
			gSecTextPaint= null;
		}
		if (gRightTextPaint!=null){
			gRightTextPaint= null;
		}
		gHspace= 0;
		if (this.fAdapter!= null){
			this.fAdapter.Clear();
			this.fAdapter= null;
		}
		this.fList= null;
		
		super.onDestroy();
	}

	public void onClick(View v) {
		// Only OK with a valid target sends a result; both buttons close the activity.
		if (v.getId()== R.id.SF_OK){
			if ((this.fList!= null) && (this.fAdapter!= null)
					&& (this.fVMID> -1) && (this.funcIP> -1)){
				SparseBooleanArray checks= this.fList.getCheckedItemPositions();
				MoArray arrRst= new MoArray();
				int count= this.fAdapter.fItems.size();
				for (int i= 0; i< count; i++){
					if (checks.get(i)){
						// Each checked row's fID is appended with a null key, in list order.
						arrRst.setKeyValue(null, this.fAdapter.fItems.get(i).fID);
					}
				}
				LinkedList<MoArgument> params= new LinkedList<MoArgument>();
				params.add(new MoArgument((byte) 3, arrRst));
				
				ProcessMgr.asyncCall(this.fVMID, this.funcIP, params);
			}
		}
		this.finish();
	}
	
	
	/**
	 * Builds the include-mode Intent and starts it from MainActivity. If toStr fails,
	 * DATA_INCLUDED is left unset and the list opens empty.
	 */
	public static void SelectIncluding(boolean multiple, MoArray arrInc, 
			int pageId, int vmid, int func){
		Intent it= new Intent(MainActivity.i(), SelectFriendActivity.class);
		it.putExtra(SelectFriendActivity.DATA_IS_INCLUDE_MODE, true);
		it.putExtra(SelectFriendActivity.DATA_IS_MULTIPLE, multiple);
		it.putExtra(SelectFriendActivity.DATA_PAGE_ID, pageId);
		it.putExtra(SelectFriendActivity.DATA_VMID, vmid);
		it.putExtra(SelectFriendActivity.DATA_FUNCIP, func);
		try {
			it.putExtra(SelectFriendActivity.DATA_INCLUDED, arrInc.toStr());
		} catch (ArrayDTMismatch e) {
			e.printStackTrace();
		}
		MainActivity.i().startActivity(it);
	}

	/**
	 * Builds the exclude-mode Intent. A toStr failure on either array leaves that extra unset, so
	 * nothing is excluded or the template values stay at their defaults.
	 */
	public static void SelectExcluding(boolean multiple, MoArray arrExc, 
			MoArray arrTemplate, int pageId, int vmid, int func){
		Intent it= new Intent(MainActivity.i(), SelectFriendActivity.class);
		it.putExtra(SelectFriendActivity.DATA_IS_INCLUDE_MODE, false);
		it.putExtra(SelectFriendActivity.DATA_IS_MULTIPLE, multiple);
		it.putExtra(SelectFriendActivity.DATA_PAGE_ID, pageId);
		it.putExtra(SelectFriendActivity.DATA_VMID, vmid);
		it.putExtra(SelectFriendActivity.DATA_FUNCIP, func);
		try {
			it.putExtra(SelectFriendActivity.DATA_EXCLUDED, arrExc.toStr());
		} catch (ArrayDTMismatch e) {
			e.printStackTrace();
		}
		try {
			it.putExtra(SelectFriendActivity.DATA_TEMPLATE, arrTemplate.toStr());
		} catch (ArrayDTMismatch e) {
			e.printStackTrace();
		}
		MainActivity.i().startActivity(it);
	}
}
