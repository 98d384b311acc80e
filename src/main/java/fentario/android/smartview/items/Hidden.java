/*
 * Holds a named string value that is included in form output but never shown. It has no native
 * view, takes no layout space, is never focusable, and reports itself as invisible. It keeps its
 * own index rank because there is no view to store it on.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.common.StringUtils;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class Hidden extends SVItem {
	private String fValue;
	protected int fIndexRank;

	public Hidden()
	{
		// The default is an empty string, so the output is "" until a value is set.
		fValue = "";
		fVisable = false;
	}

	@Override
	protected void DoLayout(MoLayoutAttrs layoutAttrs)
	{
		// The item sits at the current start position with a size of zero.
		SetX( layoutAttrs.StartX );
		SetY( layoutAttrs.StartY );
		SetWidth( 0 );
		SetHeight( 0 );
		// Takes no space. The next item continues at the same position, and the next line starts
		// where it would have without this item.
		layoutAttrs.NextItemX = layoutAttrs.StartX;
		layoutAttrs.NextItemY = layoutAttrs.StartY;
		layoutAttrs.NextNewLineY = layoutAttrs.NewLineY;
	}

	@Override
	protected void ParseSpecificAttribute( byte tag , byte[] val )
	{
		switch( tag )
		{
		case 1: //Name
			fName = StringUtils.FromUTF8(val);
			break;
		case 2: //Value
			fValue = StringUtils.FromUTF8(val);
			break;
		default:
			MoLog.i("[SmartView Hidden]","unknown attribute, tag="+(int)tag );
			break;
		}
	}

	@Override
	public View getView() {
		// There is no native view, so the visibility and clear hooks do nothing.
		return null;
	}

	@Override
	public boolean GetFocusable()
	{
		return false;
	}

	@Override
	public byte[] GetOutputValue() {
		return StringUtils.toBytes(fValue);
	}

	@Override
	public String GetOutputValueString()
	{
		return fValue;
	}

	@Override
	public boolean IsVisable()
	{
		return false;
	}

	@Override
	public void SetNaitiveViewVisable( boolean v )
	{

	}

	@Override
	protected void Clear()
	{

	}

	@Override
	protected SVItem clone(String htmlID) {
		Hidden rValue = new Hidden();
		// Only the value is copied to the clone.
		rValue.fValue = fValue;
		return rValue;
	}

	@Override
	public void SetStringByFieldName( String fieldName , String value )
	{
		// Only "value", matched without regard to case, is handled here; every other field goes to
		// the base class.
		if( fieldName.equalsIgnoreCase("value") )
			fValue = value;
		else
			super.SetStringByFieldName(fieldName, value);
	}

	@Override
	protected int GetIndexRank()
	{
		return fIndexRank;
	}

	@Override
	protected void SetIndexRank(int value)
	{
		fIndexRank = value;
	}
}
