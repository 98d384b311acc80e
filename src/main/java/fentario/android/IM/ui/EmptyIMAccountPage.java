/*
 * Builds a scrolling page of rounded rows: "Add Friends", "Find People", a caption, and one row
 * for each supported IM protocol type. Each row click runs a command string, and a protocol row
 * appends its type byte to that string. The constructor only sets up the scroll view, so Init must
 * be called to fill it; Clear removes the content again.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fentario.android.IM.IMIcon;
import fentario.android.IM.data.IMProtocol;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.UIUtil;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.sys.TSLProxy;
import fentario.android.view.RoundRelative;

public class EmptyIMAccountPage extends ScrollView implements View.OnClickListener{
	
	private static final int ID_PAGE = 0x100;
	private static final int ID_ADD_FRIEND = 0x101;
	private static final int ID_FIND_PEOPLE = ID_ADD_FRIEND+1;
	/**
	 * Protocol rows get consecutive ids, so row i has ID_IM_0+i and onClick can map the id back to
	 * an index in fSupportTypes.
	 */
	private static final int ID_IM_0 = ID_FIND_PEOPLE+1;
	
	/**
	 * The types are read once when the page is built, and both Init and onClick index this same
	 * array.
	 */
	private final byte[] fSupportTypes = IMProtocol.i().GetSupportTypes();
	
	private static final int TEXT_VERTICAL_MARGIN = 10;
	private static final int ITEM_MARGIN = 30;
	
	public EmptyIMAccountPage(Context ctx) {
		super(ctx);
		setFillViewport(true);
	}


	public void Init() {
		Context ctx = StaticReg.appCtx;
		boolean _rtl = ConfigProxy.RTL();
		// Old content is removed first, so calling Init again rebuilds the page rather than
		// stacking a second copy.
		removeAllViews();
		
		setBackgroundColor(UIC.ColorScheme2.ACTION_LIST_BG);
		
		LinearLayout lPage = new LinearLayout(ctx);
		lPage.setOrientation(LinearLayout.VERTICAL);
		lPage.setId(ID_PAGE);
		lPage.setPadding(ITEM_MARGIN, ITEM_MARGIN, ITEM_MARGIN, ITEM_MARGIN);
		FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		RoundRelative rv = new RoundRelative(ctx);
		rv.setId(ID_ADD_FRIEND);
		rv.SetTitle(TSLProxy.trans("Add Friends"),_rtl);
		rv.SetSecondLineText(null, _rtl);
		rv.SetLeftIcon(IMIcon.getAccIcon((byte)1, (byte)0, (byte)0));
		rv.SetRightIcon(null);
		// The first row is rounded on top and the second on the bottom, so the two form one group.
		rv.SetRoundStyle(true, false);
		rv.setOnClickListener(this);
		lPage.addView(rv,lParam);
		
		RoundRelative rv1 = new RoundRelative(ctx);
		rv1.setId(ID_FIND_PEOPLE);
		rv1.SetTitle(TSLProxy.trans("Find People"),_rtl);
		rv1.SetSecondLineText(null, _rtl);
		rv1.SetLeftIcon(UIUtil.decode(R.drawable.edit_search));
		rv1.SetRightIcon(null);
		rv1.SetRoundStyle(false, true);
		rv1.setOnClickListener(this);
		lPage.addView(rv1,lParam);
		
		TextView tv = new TextView(ctx);
		tv.setText(TSLProxy.trans("Or Add IM Accounts"));
		tv.setTextSize(UIC.DEFAULT_TEXT_SIZE);
		tv.setTextColor(0xff000000);
		tv.setPadding(0, TEXT_VERTICAL_MARGIN, 0, TEXT_VERTICAL_MARGIN);
		lPage.addView(tv,lParam);
		
		
		//each protocol 
		
		byte type;
		for(int i=0; i<fSupportTypes.length; i++){
			type = fSupportTypes[i];
			rv1 = new RoundRelative(ctx);
			rv1.setId(ID_IM_0+i);
			rv1.SetTitle(IMProtocol.i().getProtocolName(type),_rtl);
			rv1.SetSecondLineText(null, _rtl);
			rv1.SetLeftIcon(IMIcon.getAccIcon((byte)2, type, (byte)0));
			rv1.SetRightIcon(null);
			// The first protocol row is rounded on top, and the line after the loop rounds the
			// bottom of whichever row came last; with no types at all, rv1 is still the "Find
			// People" row.
			rv1.SetRoundStyle( (i==0), false);
			rv1.setOnClickListener(this);
			lPage.addView(rv1,lParam);
		}
		rv1.SetRoundStyle(false, true);
		
		addView(lPage);
		
	}
	
	public void Clear(){
		View v = findViewById(ID_PAGE);
		// The instanceof test also rules out null.
		if(v!=null && v instanceof LinearLayout){
			LinearLayout lPage = (LinearLayout)v;
			lPage.removeAllViews();
		}
		removeAllViews();
	}
	
	@Override
	public void onClick(View v) {
		if(v!=null){
			int id = v.getId();
			if(id==ID_ADD_FRIEND){
				CMDWrapper.executeCmds("moapp:mochat:ShowAddFriend", null, 
								2052);
			}else if(id==ID_FIND_PEOPLE){
				CMDWrapper.executeCmds("moapp:mochat:SearchForFriends", null, 
						4
						);
			}else if(id>=ID_IM_0 && id-ID_IM_0<fSupportTypes.length){
				CMDWrapper.executeCmds("moapp:moim:AddAccount"+fSupportTypes[id-ID_IM_0], null, 
							4
							);
			}
		}
		
	}
}
