/*
 * Shows the smiley set as a grid inside an alert dialog and hands the chosen smiley's string to a
 * pending task. The class is both the grid's adapter, reading count, bitmaps and strings from
 * SmileyProxy by index, and its click listener. setTaskId must be called before the user picks,
 * since the click fetches the task by that static id and then resets it to -1.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class EmoticonDialog extends BaseAdapter implements OnItemClickListener
{
	protected static int taskId = -1;
	
	public static void setTaskId( int id )
	{
		taskId = id;
	}
	
	protected AlertDialog window = null;
	
	private static boolean _newEmo = false;
	/**
	 * Cell size in pixels, set by getDialog and read by getView; it is static, so the latest
	 * dialog's size applies to all.
	 */
	protected static int	fImgWidth	= 36;
	
	public static AlertDialog getDialog()
	{
		_newEmo = OptionFlag.SupportNewSmileys();
		if(_newEmo)
		{
			fImgWidth = 36;
		}
		else
		{
			// Example: density 1.5 gives 64, density 1 gives 48, density 0.75 gives 32.
			if( UIC.DENSITY > 1 )	fImgWidth = 64;
			else if( UIC.DENSITY == 1 )	fImgWidth = 48;
			else				fImgWidth = 32;
		}

		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		GridView grid = (GridView) SystemProxy.inflat(R.layout.grid_1);
		
		EmoticonDialog dialog = new EmoticonDialog();
		
		if( !_newEmo )
		{
			// Old-style smileys get 48 dp columns stretched to fill the width; at density 2 that
			// is 96 px columns with 20 px spacing.
			grid.setColumnWidth((int)(48 * UIC.DENSITY));
			grid.setHorizontalSpacing((int)(10 * UIC.DENSITY));
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}
		grid.setAdapter(dialog);
		grid.setOnItemClickListener(dialog);
		
		bd.setView(grid);
		bd.setTitle(TSLProxy.trans("Emoticons"));
		
		dialog.window = bd.create();
		
		return 	dialog.window;
	}
	
	@Override
	public int getCount()
	{
		return SmileyProxy.getCnt();
	}

	@Override
	public Object getItem(int position)
	{
		return SmileyProxy.getBitmapByIndex(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView image;
		
		if( null == convertView ){
			image = new ImageView(StaticReg.appCtx);
			image.setPadding(0, 0, 0, 0);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setLayoutParams(new AbsListView.LayoutParams(fImgWidth, fImgWidth));
		}
		else {
			image = (ImageView) convertView;
		}
		
		image.setImageBitmap(SmileyProxy.getBitmapByIndex(position));
		return image;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		BaseTask tsk = AsynTaskProxy.i().popTask(taskId);
		
		if( tsk != null )
		{
			tsk.setString(SmileyProxy.getStringByIndex(position));
			tsk.perform();
			tsk.clear();
		}
		
		// The dialog is dismissed and taskId reset even when no task was found.
		window.dismiss();
		taskId = -1;
	}
}
