/*
 * Supplies the rows of a settings list. A position-to-kind array maps list positions to row kinds,
 * and getView builds each row from current ConfigProxy values. Kinds 0 to 3 are toggles shown as
 * text with a check or uncheck icon, and the remaining kinds use the two-line layout with a label
 * and value. The constructor fills seven kinds, so getCount is 7.
 */
package fentario.android.setting;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import fentario.android.IM.SmileyAdapter;
import fentario.android.R;
import fentario.android.carrier.Carrier;
import fentario.android.common.UIUtil;
import fentario.android.config.ConfigProxy;
import fentario.android.config.MoColor;
import fentario.android.constant.Language;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SettingAdapter extends BaseAdapter{

	/**
	 * These values are row kinds; getView sets each row's view id to its kind.
	 */
	public static final int AUTO_LOGIN = 0;
	public static final int ALLOW_VIBRATE = 1;
	public static final int ALLOW_AUDIO_ALERT = 2;
	public static final int ALLOW_POPUP_ALERT = 3;
	public static final int LANGUAGE = 4;
	public static final int IMAGE_QUALITY = 5;
	public static final int FONT_SIZE = 6;
	public static final int VOLUME = 7;
	public static final int SWITCH_CARRIER = 8;
	public static final int CLEAR_CACHE = 9;
	public static final int PULL_LOG = 10;
	public static final int NETWORK_MONITOR = 11;

	
	/**
	 * cnt is the number of filled slots in mapping and is also the row count.
	 */
	private int cnt = 0;
	/**
	 * mapping[position] gives the row kind shown at that list position.
	 */
	private int[] mapping = new int[11];

	/**
	 * Kinds are added in ascending order from 0, so each position holds the kind of the same
	 * number.
	 */
	public SettingAdapter()
	{
		mapping[cnt++] = AUTO_LOGIN;
		mapping[cnt++] = ALLOW_VIBRATE;
		mapping[cnt++] = ALLOW_AUDIO_ALERT;
		mapping[cnt++] = ALLOW_POPUP_ALERT;
		mapping[cnt++] = LANGUAGE;
		mapping[cnt++] = IMAGE_QUALITY;
		mapping[cnt++] = FONT_SIZE;
	}
	
	public int getCount() {
		return cnt;
	}

	/**
	 * The item is the position itself, boxed, not the setting value.
	 */
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int actIndex = mapping[position];
		View view = null;
		// Kinds up to 3 are toggles and use the icon layout; larger kinds use the two-line layout.
		if (actIndex <= 3)
		{
			RelativeLayout rl = null;
			SmileyAdapter.ViewHolder holder = null;
			// A recycled view that is not a TwoLineListItem is taken to be an icon row, with its
			// ViewHolder in the tag. A two-line view, or no view at all, makes a fresh icon row be
			// inflated.
			if (!(convertView instanceof TwoLineListItem) && convertView!= null)
			{
				rl = (RelativeLayout)convertView;
				holder = (SmileyAdapter.ViewHolder)convertView.getTag();
			}
			else
			{
				rl = (RelativeLayout)SystemProxy.inflat(R.layout.list_item_text_icon, parent);
				holder = new SmileyAdapter.ViewHolder();
				holder.text = (TextView)rl.findViewById(R.id.list_text);
				holder.icon = (ImageView)rl.findViewById(R.id.list_icon);
				holder.text.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
				rl.setTag(holder);
			}
			
			// This switch uses position; because position and kind are equal in the filled slots,
			// it picks the same case as the kind would.
			switch (position)
			{
			case AUTO_LOGIN:
				holder.text.setText(TSLProxy.trans("Auto Login"));
				if (ConfigProxy.autoLogin)
				{
					holder.icon.setImageBitmap(UIUtil.getCheckIcon());
				}
				else
				{
					holder.icon.setImageBitmap(UIUtil.getUncheckIcon());
				}
				break;
				
			case ALLOW_VIBRATE:
				holder.text.setText(TSLProxy.trans("Vibrate"));
				if (ConfigProxy.isAllowVibrate())
				{
					holder.icon.setImageBitmap(UIUtil.getCheckIcon());
				}
				else
				{
					holder.icon.setImageBitmap(UIUtil.getUncheckIcon());
				}
				break;
			case ALLOW_AUDIO_ALERT:
				holder.text.setText(TSLProxy.trans("Audio Alert"));
				if (ConfigProxy.isAllowAudioAlert())
				{
					holder.icon.setImageBitmap(UIUtil.getCheckIcon());
				}
				else
				{
					holder.icon.setImageBitmap(UIUtil.getUncheckIcon());
				}
				break;
			case ALLOW_POPUP_ALERT:
				holder.text.setText(TSLProxy.trans("Popup Alert"));
				if (ConfigProxy.allowPopupAlert)
				{
					holder.icon.setImageBitmap(UIUtil.getCheckIcon());
				}
				else
				{
					holder.icon.setImageBitmap(UIUtil.getUncheckIcon());
				}
				break;							
			}
			view = rl;
		}
		else
		{
			TwoLineListItem v = null;
			// Only a recycled TwoLineListItem is reused; an icon row or null makes a fresh
			// two-line row be inflated.
			if (convertView instanceof TwoLineListItem)
			{	
				v = (TwoLineListItem)convertView;
			}
			else
			{
				v = (TwoLineListItem)SystemProxy.inflat(android.R.layout.simple_list_item_2, parent);
			}
			TextView t = v.getText1();
			t.setTextColor(MoColor.DEFAULT_TEXT_FG_COLOR);
			TextView s = v.getText2();
			s.setTextColor(Color.DKGRAY);
			
			switch (actIndex)
			{
			case LANGUAGE:
			{
				t.setText(TSLProxy.trans("Language"));
				s.setText(TSLProxy.trans(Language.getLanStr(ConfigProxy.lang)));
			} break;
			case FONT_SIZE:
			{
				t.setText(TSLProxy.trans("Font Size"));
				s.setText(Language.getFontString());
			} break;
			case IMAGE_QUALITY:
			{
				t.setText(TSLProxy.trans("Image Quality"));
				// Stored fetch qualities map to labels: 60 is Low, 80 is Medium and 95 is High.
				// For example, 80 shows "Medium".
				switch (ConfigProxy.imgFetchQuality)
				{
				case 60:
					s.setText(TSLProxy.trans("Low"));
					break;
				case 80:
					s.setText(TSLProxy.trans("Medium"));
					break;
				case 95:
					s.setText(TSLProxy.trans("High"));
					break;					
				}
				v.setId(IMAGE_QUALITY);
			} break;
			case VOLUME:
			{
				t.setText(TSLProxy.trans("Volume"));
			} break;
			case SWITCH_CARRIER:
			{
				t.setText(TSLProxy.trans("Carrier"));
				// The stored carrier value indexes Carrier.CARRIER_NAME directly.
				s.setText(Carrier.CARRIER_NAME[ConfigProxy.carrier]);
			} break;
			case CLEAR_CACHE:
			{
				t.setText(TSLProxy.trans("Clear Cache"));
				s.setText("");
			}break;
			case PULL_LOG:
			{
				t.setText(TSLProxy.trans("Extract Log"));
				s.setText("");
			}break;
			case NETWORK_MONITOR:
			{
				t.setText(TSLProxy.trans("Network Stats"));
				s.setText("");
			}break;
			}
			view = v;
		}
		// Every returned row carries its kind as its view id, whichever layout it uses.
		view.setId(actIndex);
		return view;
	}

}
