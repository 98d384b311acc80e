package fentario.android.IM;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.SystemProxy;

/**
 * One row per smiley: its icon and its text tag. Position i is SmileyProxy index i, so a picked
 * position maps back through SmileyProxy.getStringByIndex.
 */
public class SmileyAdapter extends BaseAdapter {

	public static class ViewHolder {
		public TextView text;
		public ImageView icon;
	}

	public int getCount() {
		return SmileyProxy.getCnt();
	}

	public Object getItem(int position) {
		return SmileyProxy.getStringByIndex(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = SystemProxy.inflat(R.layout.list_item_text_icon, parent);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.list_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(SmileyProxy.getStringByIndex(position));
		holder.icon.setImageBitmap(SmileyProxy.getBitmapByIndex(position));
		return convertView;
	}
}
