/*
 * Adapts a Principal to IImgTxtProvider. Image, text, right icon and filtering all delegate to the
 * wrapped principal, while the checked state is held here for each wrapper. Release drops the
 * principal, which the delegating methods need to be set.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;

import fentario.android.view.IImgTxtProvider;

public class IImgTxtWrapper implements IImgTxtProvider 
{
	private Principal fPrincipal = null;
	private boolean fChecked = false;
	
	public IImgTxtWrapper(Principal principal)
	{
		fPrincipal = principal;
	}
	
	@Override
	public Bitmap GetImage() 
	{
		return fPrincipal.getAvatar();
	}

	@Override
	public String GetText() 
	{
		return fPrincipal.getDisplay();
	}

	@Override
	public Bitmap GetRightIcon() 
	{
		return fPrincipal.GetRightIcon();
	}

	@Override
	public void SetChecked(boolean checked) 
	{
		fChecked = checked;
	}

	@Override
	public boolean GetChecked() 
	{
		return fChecked;
	}

	public Principal GetPrincipal()
	{
		return fPrincipal;
	}
	
	public void Release()
	{
		fPrincipal = null;
	}

	@Override
	public boolean PassFilter(String str) 
	{
		// No lower-casing happens here, so callers must pass lower-case text to match the
		// principals' lower-cased fields.
		return fPrincipal.passFilter(str);
	}
}
