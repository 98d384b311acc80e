/*
 * Builds one list row: an avatar at left with an optional badge on its lower-right corner, an
 * action icon at right, and between them a bold single-line title over a second line of status
 * icon and text. The constructor creates and places every view once. UpdateBy refills them from an
 * IGroupChild and calls updateSndLine to mirror the second line when the direction changes.
 * performClick forwards clicks to the child shown last.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.IGroupChild;
import fentario.android.IM.data.MessageInfor;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.sys.SmileyProxy;

public class ChildView extends RelativeLayout
{
	/**
	 * Static and overwritten by each constructor from UIC, so all rows share the last value read;
	 * it serves as margin and padding here and in updateSndLine.
	 */
	private static int DEF_PADDING = 5;
	private Drawable gBGHasNew = null;
	private ImageView fAvatarView = null;
	private RelativeLayout fContentBox = null;
	private TextView fTitleView = null;
	private ImageView fSndIconView = null;
	private TextView fSndTextView= null;
	private ImageView fActIconView = null;
	private IGroupChild fGroupChild = null;
	private ImageView fAddIconView = null;
	/**
	 * Direction the second line was last laid out for; updateSndLine rebuilds its layout params
	 * only when a requested direction differs.
	 */
	private boolean fLastRTL = false;
	/**
	 * Fixed ids let RelativeLayout rules such as BELOW, RIGHT_OF and ALIGN_BOTTOM refer to sibling
	 * views; they need only be distinct within one row.
	 */
	private static final int ID_AVATAR = 0x00FF0001;
	private static final int ID_CONTENT = 0x00FF0002;
	private static final int ID_TITLE = 0x00FF0003;
	private static final int ID_SNDTEXT = 0x00FF0004;
	private static final int ID_ACTICON = 0x00FF0005;
	private static final int ID_SNDICON = 0x00FF0006;
	private static final int ID_ADDITIONALICON = 0x00FF0007;

	
	public ChildView(Context context)
	{
		super(context);
		
		DEF_PADDING = UIC.GetDefGPChildPadding();
		
		fAvatarView = new ImageView(context);
		fAvatarView.setId(ID_AVATAR);
		fAvatarView.setPadding(0, 0, 0, 0);
		
		fContentBox = new RelativeLayout(context);
		fContentBox.setId(ID_CONTENT);
		fContentBox.setPadding(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		
		fTitleView = new TextView(context);
		fTitleView.setId(ID_TITLE);
		fTitleView.setPadding(0, 0, 0, 0);
		fTitleView.setTextColor(Color.BLACK);
		fTitleView.getPaint().setFakeBoldText(true);
		fTitleView.setSingleLine();
		fTitleView.setEllipsize(TruncateAt.END);
		
		fSndTextView = new TextView(context);
		fSndTextView.setId(ID_SNDTEXT);
		fSndTextView.setPadding(0, 0, 0, 0);
		fSndTextView.setTextColor(UIC.ColorScheme2.MOBLOCK_SECOND_LINE_TEXT);
		fSndTextView.setSingleLine();
		fSndTextView.setEllipsize(TruncateAt.END);
		
		fSndIconView = new ImageView(context);
		fSndIconView.setId(ID_SNDICON);
		fSndIconView.setPadding(0, 0, 0, 0);
		fSndIconView.setScaleType(ScaleType.CENTER);
		
		fActIconView = new ImageView(context);
		fActIconView.setId(ID_ACTICON);
		fActIconView.setPadding(0, 0, 0, 0);
		
		fAddIconView = new ImageView(context);
		fAddIconView.setId(ID_ADDITIONALICON);
		fAddIconView.setPadding(0, 0, 0, 0);
		
		//Global position
		LayoutParams lpAvatar = new LayoutParams(	UIC.getBigAvatarWidth(), UIC.getBigAvatarWidth());
		lpAvatar.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		lpAvatar.addRule(  RelativeLayout.ALIGN_PARENT_LEFT  );
		lpAvatar.addRule( RelativeLayout.CENTER_VERTICAL );
		
		addView( fAvatarView  , lpAvatar);
		
		LayoutParams lpAdd = new LayoutParams(	LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		// Sharing the avatar's right and bottom edges puts the additional icon on the avatar's
		// lower-right corner; being added after the avatar, it is drawn on top.
		lpAdd.addRule( RelativeLayout.ALIGN_RIGHT ,ID_AVATAR);
		lpAdd.addRule( RelativeLayout.ALIGN_BOTTOM ,ID_AVATAR);
		addView( fAddIconView  , lpAdd);
		
		LayoutParams lpActIcon = new LayoutParams(	LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		lpActIcon.setMargins(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
		lpActIcon.addRule(  RelativeLayout.ALIGN_PARENT_RIGHT  );
		lpActIcon.addRule( RelativeLayout.CENTER_VERTICAL );
		
		addView( fActIconView  , lpActIcon);
		
		LayoutParams lpTitle = new LayoutParams(	LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpTitle.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		lpTitle.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		lpTitle.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		fContentBox.addView( fTitleView , lpTitle );
		
		// With init true the second-line icon and text are added to the content box with
		// left-to-right params; later calls only swap those params.
		updateSndLine( false , true);
		
		LayoutParams lpCnt = new LayoutParams(	LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		// Having both RIGHT_OF the avatar and LEFT_OF the action icon, the content box takes the
		// width between them.
		lpCnt.addRule(  RelativeLayout.CENTER_VERTICAL  );
		lpCnt.addRule(  	RelativeLayout.RIGHT_OF , ID_AVATAR  );
		lpCnt.addRule(  	RelativeLayout.LEFT_OF , ID_ACTICON  );
		addView( fContentBox  , lpCnt);
	}
	
	/**
	 * Example: fLastRTL is false after the constructor's init call, so a call with rtl true
	 * rebuilds params, pinning the icon right and the text LEFT_OF it with right gravity;
	 * repeating rtl true does nothing.
	 */
	private void updateSndLine( boolean rtl , boolean init )
	{
		if( init || ( rtl != fLastRTL ) )
		{
			LayoutParams lpSndIcon = new LayoutParams(	LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
			lpSndIcon.addRule( RelativeLayout.BELOW , ID_TITLE );
			// Anchored both below the title and at the box bottom, the icon's height spans that
			// gap, and its CENTER scale type keeps the bitmap unscaled in the middle.
			lpSndIcon.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
			if( rtl )
			{
				lpSndIcon.setMargins(DEF_PADDING, 0,  0, 0);
				lpSndIcon.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			}
			else
			{
				lpSndIcon.setMargins(0,0, DEF_PADDING, 0);
				lpSndIcon.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			}
			
			LayoutParams lpSnd = new LayoutParams(	LayoutParams.FILL_PARENT,	LayoutParams.WRAP_CONTENT);
			lpSnd.addRule( RelativeLayout.BELOW , ID_TITLE );
			if( rtl )
			{
				lpSnd.addRule(  RelativeLayout.LEFT_OF , ID_SNDICON  );
				fSndTextView.setGravity( Gravity.RIGHT );
			}
			else
			{
				lpSnd.addRule(  RelativeLayout.RIGHT_OF , ID_SNDICON  );
				fSndTextView.setGravity( Gravity.LEFT );
			}
			
			if( init )
			{
				fContentBox.addView( fSndIconView , lpSndIcon );
				fContentBox.addView( fSndTextView , lpSnd);	
			}
			else
			{
				fSndIconView.setLayoutParams(lpSndIcon);
				fSndTextView.setLayoutParams(lpSnd);
			}
			fLastRTL = rtl;
		}
	}
	
	/**
	 * Run first in UpdateBy, so if filling the views throws, clicks are no longer forwarded to the
	 * previous child.
	 */
	private void reset()
	{
		fGroupChild = null;
	}
	
	/**
	 * Refills every view from child; since a row is reused, each view is shown or hidden
	 * explicitly, checking the current state first.
	 */
	public void UpdateBy( IGroupChild child )
	{
		reset();
		
		boolean rtl = OptionFlag.layoutRTLinNativeTabs() && ConfigProxy.RTL();
		
		fAvatarView.setImageBitmap( child.getAvatar() );
		
		fActIconView.setImageBitmap( child.GetRightIcon() );
		
		Bitmap addIcon = child.getAdditionalIcon() ;
		if( addIcon == null  )
		{
			if( View.GONE != fAddIconView.getVisibility() )
			{
				fAddIconView.setVisibility( View.GONE );
			}
		}
		else
		{
			fAddIconView.setImageBitmap(addIcon);
			
			if(  fAddIconView.getVisibility() != View.VISIBLE )
			{
				fAddIconView.setVisibility(View.VISIBLE );
			}
		}
		
		fTitleView.setText( child.getDisplay() );
		TextPaint tp = fTitleView.getPaint();
		if( tp.getTextSize() != UIC.NORMAL_FONT )
		{
			tp.setTextSize( UIC.NORMAL_FONT );
		}
		MessageInfor msg = null;
		// only child types 1 and 0 show a second line
		if( ( 1 == child.GetChildType() ) || child.GetChildType() == 0 )
		{
			msg = child.getSecondLine();
		}
		
		// No message, from another child type or a null getSecondLine, hides both second-line
		// views and leaves their direction as last set.
		if( null == msg  )
		{
			if( View.GONE != fSndTextView.getVisibility() )
			{
				fSndTextView.setVisibility( View.GONE );
			}
			
			if( View.GONE != fSndIconView.getVisibility() )
			{
				fSndIconView.setVisibility( View.GONE );
			}
		}
		else
		{
			updateSndLine( rtl , false );
			
			if( fSndTextView.getVisibility() != View.VISIBLE )
			{
				fSndTextView.setVisibility( View.VISIBLE );
			}
			
			fSndTextView.setText( msg.txt );
			TextPaint tp1 = fSndTextView.getPaint();
			if( tp1.getTextSize() != UIC.NORMAL_FONT )
			{
				tp1.setTextSize( UIC.NORMAL_FONT );
			}
			SmileyProxy.replaceEmotion( fSndTextView);
			
			Bitmap icon = IMIcon.getMessageStatusIcon(msg.type);
			if( icon != null  )
			{
				if( fSndIconView.getVisibility() != View.VISIBLE )
				{
					fSndIconView.setVisibility( View.VISIBLE );
				}
				fSndIconView.setImageBitmap(icon);
			}
			else
			{
				if( View.GONE != fSndIconView.getVisibility() )
				{
					fSndIconView.setVisibility( View.GONE );
				}
			}
		}

		// child type 2 shows only a centered title
		if( 2 == child.GetChildType() )
		{	
			if( View.GONE != fAvatarView.getVisibility() )
			{
				fAvatarView.setVisibility(View.GONE);
			}
			
			if( View.GONE != fActIconView.getVisibility() )
			{
				fActIconView.setVisibility(View.GONE);
			}
			
			fTitleView.setGravity( Gravity.CENTER );
		}
		else
		{
			// Types other than 2 restore the avatar and action icon and align the title to the
			// start side for the current direction.
			if(  fAvatarView.getVisibility() != View.VISIBLE )
			{
				fAvatarView.setVisibility(View.VISIBLE );
			}
			
			if(  fActIconView.getVisibility() != View.VISIBLE )
			{
				fActIconView.setVisibility(View.VISIBLE );
			}
			
			if( rtl )
			{
				if( fTitleView.getGravity() != Gravity.RIGHT )
				{
					fTitleView.setGravity( Gravity.RIGHT );
				}
			}
			else
			{
				if( fTitleView.getGravity() != Gravity.LEFT )
				{
					fTitleView.setGravity( Gravity.LEFT );
				}
			}
		}
		
		// Set last, after every view is filled, so performClick reaches the child now displayed.
		fGroupChild = child;
	}
	
	/**
	 * Returns true only once a child has been shown; super.performClick is not called, so a
	 * listener set with setOnClickListener does not run through this path.
	 */
	@Override
	public boolean performClick()
	{
		boolean r = false;
		if( null != fGroupChild )
		{
			fGroupChild.click();
			r = true;
		}
		return r;
	}
}
