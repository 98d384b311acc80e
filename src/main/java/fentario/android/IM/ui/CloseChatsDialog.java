/*
 * A title-less dialog listing every open chat session, each row with an avatar, name and close
 * button. refresh rebuilds the list from PrincipalGroupAdapter's sessions sorted by
 * ChatSessionSort. A close button carries its session id as the view tag; onClick ends that
 * session and rebuilds the list, so the dialog stays open while chats are closed one by one.
 * Touching outside dismisses it.
 */
package fentario.android.IM.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import fentario.android.IM.ChatSession;
import fentario.android.IM.ChatSessionSort;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.R;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.SystemProxy;

public class CloseChatsDialog extends Dialog implements View.OnClickListener
{
	private ChatSessionSort fSessionSorter = new ChatSessionSort(); 
	
	public CloseChatsDialog(Context context)
	{
		super(context, R.style.Theme_ChatSwitcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.close_chats_dialog);
		setCanceledOnTouchOutside(true);
		refresh();
	}
	
	private void refresh()
	{
		LinearLayout ccd_chats = (LinearLayout)findViewById(R.id.ccd_chats);
		// Old rows are removed so each refresh after a close rebuilds rather than appends.
		ccd_chats.removeAllViews();
		// The sessions are copied into a new list, so sorting leaves the adapter's collection
		// untouched.
		ArrayList<ChatSession> _sess = new ArrayList<ChatSession>( PrincipalGroupAdapter.I().getAllSession());
		
		// When the last session is closed, the next refresh lands here and shows the no-chats text
		// over the emptied list.
		if( _sess.isEmpty() )
		{
			TextView _textview_no_chats = (TextView)findViewById(R.id.ccd_no_chats);
			_textview_no_chats.setVisibility(View.VISIBLE);
		}
		else
		{
			Collections.sort( _sess , fSessionSorter );
			for( int i=0; i<_sess.size(); i++ )
			{
				ChatSession _s = _sess.get(i);
				RelativeLayout _v = (RelativeLayout)SystemProxy.inflat(R.layout.close_chats_item);
				Bitmap _icon = _s.getChatIcon();
				if( null == _icon )
				{
					ImageView _avatar = (ImageView)_v.findViewById(R.id.cci_avatar);
					_avatar.setImageResource(R.drawable.avatar_unknown);
				}
				else
				{
					ImageView cci_avatar = (ImageView)_v.findViewById(R.id.cci_avatar);
					cci_avatar.setImageBitmap(_icon);
				}
				TextView cci_name = (TextView)_v.findViewById(R.id.cci_name);
				
				if( ConfigProxy.RTL() )
				{
					cci_name.setGravity(Gravity.RIGHT);
				}
				else
				{
					cci_name.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				cci_name.setText(_s.getName());
				ImageView cci_bt_close = (ImageView)_v.findViewById(R.id.cci_bt_close);
				// The session id travels on the close button's tag; onClick reads it back as a
				// String.
				cci_bt_close.setTag(_s.getSId());
				cci_bt_close.setOnClickListener(this);
				_v.forceLayout();
				ccd_chats.addView( _v );
			}
			ccd_chats.requestLayout();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		String sid = (String) v.getTag();
		if (!StringUtils.isEmpty(sid))
		{
			PrincipalGroupAdapter.I().EndSession(sid);
			refresh();			
		}
	}
}
