/*
 * Wraps a MoListItemView as a smart-view item: tagged attributes are parsed into the view, layout
 * takes its size from the view, clicks toggle a checkbox, and the output value is reported only
 * while the box is shown and checked. The constructor registers the item as the view's click
 * listener and callback handler, so focus changes reach the parent. Clear detaches both and drops
 * the view, so no later call may use fListItemView.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.common.StringUtils;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoListItem extends SVItem implements View.OnClickListener , INativeViewCallbackHandler
{
	private MoListItemView fListItemView = null;
	protected String fValue;
	
	public MoListItem()
	{
		super();
		fBackgroundColor = 0xFFFFFFFF;
		fValue = "";
		fListItemView = new MoListItemView();
		fListItemView.SetNativeViewCallbackHandler(this);
		fListItemView.setOnClickListener(this);
		fListItemView.setBackgroundColor(fBackgroundColor);
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs conf)
	{
		// The view is updated with the layout attributes before its width and height are copied
		// into the item's size.
		fListItemView.DoUpdate(conf);
		SetX(conf.StartX);
		SetY(conf.StartY);		
		SetWidth(fListItemView.getWidth());
		SetHeight(fListItemView.getHeight());
	}
	
	@Override
	protected void ParseSpecificAttribute(byte attribute, byte[] value)
	{
		switch (attribute)
		{
			case 1: // name
				fName = StringUtils.FromUTF8(value);
				break;
			case 2: // number of lines
				// Only the first byte is read, as the line count.
				fListItemView.SetMaxLines(value[0]);
				break;
			case 3: // full text
				fListItemView.SetFullText(StringUtils.FromUTF8(value));
				break;
			case 4: // first line text
				fListItemView.SetFirstLineText(StringUtils.FromUTF8(value));
				break;
			case 5: // second line text
				fListItemView.SetSecondLineText(StringUtils.FromUTF8(value));
				break;
			case 6: // right side text
				fListItemView.SetRightSideText(StringUtils.FromUTF8(value));
				break;
			case 7: // main image
				// Empty image payloads are skipped, so any image already set is kept.
				if( value.length > 0 )
					SetMainImageData(value);
				break;
			case 8: // secondary image
				if( value.length > 0 )
					SetSecondaryImage(value);
				break;
			case 9: // checkbox state
				//0: unChecked, 1: Checked
				fListItemView.SetIsChecked( 1==(value[0] ));
				break;				
			case 10: // value
				fValue = StringUtils.FromUTF8(value);
				break;
			default:
				MoLog.i("[SmartView MoListItem]","unknown attribute, tag="+attribute);
		}
		
	}

	
	@Override
	public View getView() 
	{
		return fListItemView;
	}
	
	@Override
	public byte[] GetOutputValue() 
	{
		// A checked, visible checkbox yields fValue, or "on" when fValue is empty; in every other
		// case the result is an empty array.
		return fListItemView.IsCheckBoxShown() && fListItemView.GetIsChecked() ? 
		       StringUtils.toBytes(StringUtils.DefaultIfEmpty(fValue,"on")):new byte[0];
	}
	
	@Override
	public String GetOutputValueString()
	{
		return fListItemView.IsCheckBoxShown() && fListItemView.GetIsChecked() ? 
				StringUtils.DefaultIfEmpty(fValue,"on"):"";		
	}	
	
	protected void SetImageRegion(boolean useDefaultImageSize, int imageWidth, int imageRatio,int maxImageWidth, int maxImageRatio)
	{
		fListItemView.SetImageRegion(useDefaultImageSize, imageWidth, imageRatio, maxImageWidth, maxImageRatio);
	}
	
	public void SetMainImageData(byte[] mainImageData)
	{
		fListItemView.SetMainImageData(mainImageData);
	}
	
	public void SetSecondaryImage(byte[] secondaryImage)
	{
		fListItemView.SetSecondaryImage(secondaryImage);
	}
	

	
	@Override
	public void SetBackColor(int c)
	{
		super.SetBackColor(c);
		fListItemView.setBackgroundColor(c);
	}
	
	@Override
	public void SetForeColor(int c)
	{
		super.SetForeColor(c);
		fListItemView.setForegroundColor(c);
	}

	@Override
	public void onClick(View v)
	{
		Open();
	}

	@Override
	protected void Open()
	{
		// The check state flips only when GetCheckStatus is above -1; otherwise a click does
		// nothing.
		if (fListItemView.GetCheckStatus() > -1)
			fListItemView.SetIsChecked(!fListItemView.GetIsChecked());
	}

	@Override
	public void SetNaitiveViewVisable(boolean v)
	{
		fListItemView.setVisibility(v? View.VISIBLE:View.GONE);
	}
	
	@Override
	protected void Clear()
	{
		if (fListItemView != null)
		{
			fListItemView.SetNativeViewCallbackHandler(null);
			fListItemView.setOnClickListener(null);
			fListItemView = null;
		}
	}
	
	@Override
	protected SVItem clone(String name)
	{
		// The clone builds its own view, wired to itself, and then copies the view state and
		// fValue into it.
		MoListItem rValue = new MoListItem();
		rValue.fValue = fValue;
		rValue.fListItemView.CopyFrom(fListItemView);
		return rValue;
	}	

	@Override
	public void OnNativeCallback(int tag, Object[] o)
	{
		// tag 2: focus changed
		if (tag == INativeViewCallbackHandler.ON_FOCUS_CHANGED)
		{
			// The single argument is the Boolean focus state from the view's focus callback.
			boolean f = (Boolean) o[0];
			if (f)
				fParent.ItemFocused(this);
			else 
				fParent.ItemUnfocused(this);
		}
	}
	
	@Override
	public int getCallbackFlags()
	{
		// Only focus-change callbacks are requested.
		return INativeViewCallbackHandler.ON_FOCUS_CHANGED;
	}
	
	@Override
	protected int GetIndexRank()
	{
		// The rank is stored on the view, not on the item.
		return fListItemView.fIndexRank;
	}
	
	@Override
	protected void SetIndexRank(int value)
	{
		fListItemView.fIndexRank = value;
	}
	

}
