/*
 * A non-visual column item with an absolute width (tag 1 or "width"), a percentage width (tag 2 or
 * "pwidth") and an attribute byte that marks the end of a group. It also holds a NextNewLineY
 * value that other code sets and reads through its accessors. Layout does nothing here. Changing
 * either width through a field name calls fParent.prepare(), so the parent's layout uses the new
 * value.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoColumn extends SVItem {	
	
	private byte fAttributes;
	protected int fIndexRank;
	private byte fPercentageWidth;
	/**
	 * Only set through SetNextNewLineY. The column keeps no layout state of its own.
	 */
	private int fNextNewLineY = 0;
	
	public void SetNextNewLineY(int aValue){
		fNextNewLineY = aValue;
	}
	
	public int GetNextNewLineY(){
		return fNextNewLineY;
	}
	
	public boolean IsEndOfGroup(){
		// This compares for equality, not a bit, so 0x01 gives true but 0x03 gives false.
		return fAttributes == 0x01;
	}
	
	@Override
	protected void DoLayout(MoLayoutAttrs aLayout) {
		
	}

	@Override
	protected void ParseSpecificAttribute(byte aTag, byte[] aValue) {
		switch(aTag){			
		case 1:
			// The value is read through Util.toShort and stored as the item's own width.
			SetWidth(Util.toShort(aValue));
			break;
		case 2:
			fPercentageWidth = aValue[0];
			break;
		case 3:
			fAttributes = aValue[0];
			break;
		default:
			MoLog.i("MoColumn", "can not ParseSpecificAttribute, unknown tag : "+aTag);
			break;
		}
	}

	
	@Override
	public View getView() {
		return null;
	}

	public void SetNaitiveViewVisable(boolean aVisable) {
		//do nothing
	}

	@Override
	protected void Clear() {
		
	}
	
	@Override
	protected SVItem clone(String aURL){
		MoColumn _clone = new MoColumn();
		_clone.fNextNewLineY = fNextNewLineY;
		_clone.fAttributes = fAttributes;
		_clone.fPercentageWidth = fPercentageWidth;
		return _clone;
	}
	
	@Override
	public int GetIntByFieldName(String aName) {
		int _result = 0;
		if(aName.equalsIgnoreCase("width")){
			_result = GetWidth();
		}
		else if(aName.equalsIgnoreCase("pwidth")){
			// Returned as a signed byte, e.g. a stored value of 150 after the cast in
			// SetIntByFieldName reads back as -106.
			_result = fPercentageWidth;
		}
		else {
			_result = super.GetIntByFieldName(aName);
		}
		return _result;
	}
	
	@Override
	public void SetIntByFieldName(String aName, int aValue) {
		if(aName.equalsIgnoreCase("width")){
			SetWidth(aValue);
			// Needs fParent to be set, as does the "pwidth" case below.
			this.fParent.prepare();
		}
		else if(aName.equalsIgnoreCase("pwidth")){
			fPercentageWidth = (byte)aValue;
			this.fParent.prepare();
		}
		else {
			super.SetIntByFieldName(aName, aValue);
		}
	}
	
	@Override
	protected int GetIndexRank() {
		return fIndexRank;
	}

	@Override
	protected void SetIndexRank(int aValue) {
		fIndexRank = aValue;	
	}
}
