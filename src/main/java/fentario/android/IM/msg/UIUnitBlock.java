package fentario.android.IM.msg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IClearable;
import fentario.android.sys.SystemProxy;

/**
 * Base row for a chat message: a RelativeLayout holding the message reference. Subclasses rebuild
 * their views in refresh.
 */
public abstract class UIUnitBlock extends RelativeLayout implements IClearable{
	
	public static final int FLAGS=0;
	public static final int SHOW_SELF_AVATOR=1;
	public static final int LEFT_NORMAL_PADDING=8;
	public static final int RIGHT_NORMAL_PADDING=8;
	public static final int TOP_PADDING=2;
	public static final int BOTTOM_PADDING=2;
	public static final int INTERVALS_TO_SHOW_TIMELINE=300000;
	protected AChatMessage refMsg=null;
	
	public UIUnitBlock(AChatMessage msg, Context ctx) {
		super(ctx);
		// The default padding is 8 px on the sides and 2 px on the top and bottom.
		setPadding(LEFT_NORMAL_PADDING,TOP_PADDING,RIGHT_NORMAL_PADDING,BOTTOM_PADDING);
		refMsg=msg;		
	}
	
	public final long getTimeStamp(){
		// Falls back to the current time when no message is held, for example after Clear.
		return refMsg==null? System.currentTimeMillis():refMsg.timestamp;
	}
	
	/**
	 * Resets all four paddings. Calling escapeRightSpace afterwards restores the normal left
	 * padding, so the last call wins.
	 */
	public final void escapeLeftSpace(int width){
		setPadding(width,TOP_PADDING,RIGHT_NORMAL_PADDING,BOTTOM_PADDING);
	}
	
	public final void escapeLeftSpace(){
		// The default is a sixth of the screen, e.g. 80 px on a 480 px screen.
		escapeLeftSpace(SystemProxy.getScreenW()/6);
	}
	
	public final void escapeRightSpace(int width){
		setPadding(LEFT_NORMAL_PADDING,TOP_PADDING,width,BOTTOM_PADDING);
	}
	
	public final void escapeRightSpace(){
		escapeRightSpace(SystemProxy.getScreenW()/6);
	}
	
	
	/**
	 * Built on the application context. In right-to-left configurations the text is right-aligned.
	 */
	public final static TextView initText(){
		TextView content=new TextView(StaticReg.appCtx);
		content.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		if(ConfigProxy.RTL())
			content.setGravity(Gravity.RIGHT);
		return content;
	}
	
	
	public final static ImageView initImage(boolean adjustViewBounds){
		ImageView img=new ImageView(StaticReg.appCtx);	
		img.setAdjustViewBounds(adjustViewBounds);
		return img;
	}
	
	protected static Drawable getBGDrawable(boolean in){		
		StateListDrawable rValue;
        Drawable dwS,dwN;
        rValue=new StateListDrawable();
        Resources res=StaticReg.appCtx.getResources();
        if(in){
        	dwS=res.getDrawable(R.drawable.in_bubble_select);
    		dwN=res.getDrawable(R.drawable.in_bubble);
        }
        else{
        	dwS=res.getDrawable(R.drawable.out_bubble_select);
    		dwN=res.getDrawable(R.drawable.out_bubble);
        }
        // Entries are matched in order and the first match wins. Focused and pressed share the
        // selected bubble, and the {0} entry comes last as the fallback.
        rValue.addState(new int[] { android.R.attr.state_focused }, dwS);
        rValue.addState(new int[] { android.R.attr.state_pressed }, dwS);
        rValue.addState(new int[] { 0 }, dwN);
        return rValue;		
	}

	
	@Override
	public void Clear() {
		refMsg=null;
		removeAllViews();
	}
	
	public abstract void refresh();	
}
