/*
 * Shows a URL in a full-screen WebView activity and calls back into a script process when it goes
 * away. Show packs the URL, process id and entry address into an Intent. onCreate reads them,
 * builds a VMCallbackTask, clears cookies and loads the URL unless it is empty. The static ins
 * field holds the live activity so close can finish it. On destroy or dismissal, onClose performs
 * the callback, clears cookies again and drops ins. The inner client toggles the title-bar spinner
 * while pages load and takes the title from the loaded page.
 */
package fentario.android.script;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.common.StringUtils;
import fentario.android.sys.TSLProxy;

public class WebKitDialog extends Activity implements DialogInterface.OnDismissListener {
	private static final String EXT_URL = "openUrl";
	private static final String EXT_VMID = "vmid";
	private static final String EXT_VMIP = "vmip";
	/**
	 * Set in onCreate and cleared in onClose; close uses it to finish the activity from outside.
	 */
	private static WebKitDialog ins = null;
	private VMCallbackTask callback = null;
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
	        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private WebView webView = null;
	private CookieManager fCookieMgr = null;
	
	/**
	 * callback is nulled after perform, so a second onClose, from onDismiss and then onDestroy,
	 * does not run it again.
	 */
	private final void onClose(){
		if(callback != null)
			callback.perform();
		callback = null;
		if(fCookieMgr != null){
			fCookieMgr.removeAllCookie();
		}
		ins = null;
	}

	public static final synchronized void close() {
		if(ins != null){
			ins.finish();
		}
	}

	public static final void Show(final String url, final int vm, final int ip) {
		Intent it = new Intent(StaticReg.appCtx, WebKitDialog.class);
		it.putExtra(EXT_VMID, vm);
		it.putExtra(EXT_VMIP, ip);
		it.putExtra(EXT_URL, url);
		MainActivity.i().startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ins = this;
		// Must come before setContentView; it enables the title-bar spinner that the web client
		// shows and hides.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Intent it = getIntent();
		// Missing extras default to -1, and the callback is still built with those values.
		final int vm = it.getIntExtra(EXT_VMID, -1);
		final int ip = it.getIntExtra(EXT_VMIP, -1);
		callback = new VMCallbackTask(vm, ip, 0);
        setUpTitle();
        
		webView = new WebView(this);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new FentarioWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(FILL);
		setContentView(webView);
		// createInstance runs before CookieManager is used, as older Android releases require;
		// cookies are cleared so each showing starts with none.
		CookieSyncManager.createInstance(this);
		fCookieMgr = CookieManager.getInstance();
		if(fCookieMgr != null){
			fCookieMgr.removeAllCookie();
		}
		final String url = it.getStringExtra(EXT_URL);
		if(!StringUtils.isEmpty(url)){
			webView.loadUrl(url);
		}
	}
	
	@Override
    protected void onDestroy() {
		this.onClose();
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		onClose();
	}
	
	private class FentarioWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        // Hides the spinner on a load error as well as in onPageFinished.
	        setProgressBarIndeterminateVisibility(false);
		}
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d("Facebook-WebView", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reads the title from the activity's webView field; a null title is set as the empty
            // string.
            String title = webView.getTitle();
            if (title != null) {
            	WebKitDialog.this.setTitle(title);
            }
            else
            	WebKitDialog.this.setTitle("");
            WebKitDialog.this.setProgressBarIndeterminateVisibility(false);
        }
    }
	
	/**
	 * Shows a translated waiting title until onPageFinished replaces it with the page title.
	 */
	private void setUpTitle() {
        setTitle(TSLProxy.trans("Please wait..."));
    }	
}
