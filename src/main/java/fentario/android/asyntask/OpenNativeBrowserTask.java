/*
 * Opens content in one of two ways: a stored URI is sent as a view intent, or a URL is shown in a
 * WebKitDialog for the given vm id and ip. The URI path takes priority whenever it is set.
 */
package fentario.android.asyntask;

import android.content.Intent;
import android.net.Uri;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.script.WebKitDialog;

public class OpenNativeBrowserTask extends BaseTask {
	private Uri fActionView = null; 

	private int	fVMID	= -1;
	private int	fIP		= -1;
	private String fVMUrl = null; 	
	
	public OpenNativeBrowserTask(int vmid, int ip, String url) {
		super(UNSPECIFIED);
		fVMID	= vmid;
		fIP		= ip;
		fVMUrl	= url;
	}
	
	public OpenNativeBrowserTask(Uri actionView)
	{
		super(UNSPECIFIED);
		fActionView	= actionView;
	}

	@Override
	public void perform() {
		if (fActionView != null)
		{
			
			Intent inet = new Intent(Intent.ACTION_VIEW, fActionView);
			
			//if start activity resolve an intent properly, fire it
			if (Util.QueryActivities(StaticReg.appCtx, inet).size() > 0)
				MainActivity.i().startActivity(inet);					
			
		} else if (fVMID > -1 && fIP > -1 && fVMUrl != null)
			WebKitDialog.Show(fVMUrl, fVMID, fIP);
	}
	
	@Override
	public void clear() {
		fActionView	= null;
		
		fVMID		= -1;
		fIP			= -1;
		fVMUrl		= null;
		super.clear();
	}
}
