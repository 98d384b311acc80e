/*
 * Single activity that hosts the shared MoViewRoot and bridges it to Android's activity callbacks.
 * The options menu is rebuilt from the root's menu items, and selected item ids go back to
 * root.performMenu. Dialog ids map to dialog singletons, with a default dialog for unknown ids.
 * Activity results are not handled here: they are posted to BGHandler as ACT_RESULT messages. The
 * instance is kept in a static field so other code can reach it, and onStart and onStop update the
 * background flag and report foreground status.
 */
package fentario.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.command.BGHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.framework.MessageType;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.UIHandler;
import fentario.android.local.dialog.ConfirmDialog;
import fentario.android.local.dialog.DefaultDialog;
import fentario.android.local.dialog.EmoticonDialog;
import fentario.android.local.dialog.ImgSrcChooser;
import fentario.android.local.dialog.MoProgress;
import fentario.android.local.dialog.PhraseDialog;
import fentario.android.local.dialog.SwitchCarrierDialog;
import fentario.android.local.dialog.SwitchFontDialog;
import fentario.android.local.dialog.SwitchImgQualityDialog;
import fentario.android.local.dialog.SwitchLangDialog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.TCPHandler;
import fentario.android.script.WebKitDialog;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.ForeGroundProxy;
import fentario.android.sys.PingProxy;

public class MainActivity extends Activity {

    /**
     * Request codes for activities started for a result; ActivityHelper.prcResult switches on
     * these same values.
     */
    public final static int TAKE_SNAPSHOT = 1;
    public final static int SELECT_IMAGE = 2;
    public final static int SELECT_FILE = 3;
    public final static int CHOOSE_MOBILE = 4;
    public final static int CHOOSE_EMAIL = 5;
    public final static int CHOOSE_CONTACT = 6;
    public final static int CHOOSE_MUL_CONTACT = 7;
    public final static int RECORD_AUDIO = 8;
    public final static int SELECT_FRIEND = 9;

    /**
     * Dialog ids passed to showDialog. LIST_DIALOG, IM_CHANGE_STATUS, OPERATE_IM_CONTACT and
     * OPERATE_IM_ACCOUNT get no dialog of their own in onCreateDialog, so they fall back to the
     * default dialog.
     */
    public static final int SNAPSHOT_DIALOG = 0xFF000004;
    public final static int CONFIRM_DIALOG = 0xFF000002;
    public final static int LIST_DIALOG = 0xFF000003;

    public final static int PHRASE_DIALOG = 0xFF000005;
    public final static int SMILE_DIALOG = 0xFF000006;

    public final static int SWITCH_CARRIER_DIALOG = 0xFF000007;
    public final static int IM_CHANGE_STATUS = 0xFF000008;

    public final static int SWITCH_IMG_QUALITY_DIALOG = 0xFF000009;
    public final static int SWITCH_LANGUAGE_DIALOG = 0xFF00000A;
    public final static int SWITCH_FONT_SIZE_DIALOG = 0xFF00000B;

    public final static int OPERATE_IM_CONTACT = 0xFF00000C;
    public final static int OPERATE_IM_ACCOUNT = 0xFF00000D;

    public final static int PROGRESS_DIALOG = 0xFF000001;

    /**
     * Set in onCreate and cleared at the start of onDestroy, so isAlive is false during teardown.
     */
    private static MainActivity ins = null;
    /**
     * Increases on every onStart, which tags successive ping checks "OS0", "OS1" and so on.
     */
    private static int gOSCount = 0;

    public synchronized static boolean isAlive(){
        return ins != null;
    }

    public synchronized static MainActivity i(){
        return ins;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Light);

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        root = MoViewRoot.i();
        setContentView(root);

        // The instance is published only after the content view is set, so callers of i() find the
        // root already attached.
        ins = this;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        UIHandler.StartPage((byte) 2);
    }

    @Override
    protected void onDestroy() {
        ins = null;
        super.onDestroy();

        WebKitDialog.close();
        // Replacing the content view detaches the shared MoViewRoot from this window, so a later
        // instance can attach it again; a view can have only one parent.
        setContentView(new View(this));

        ConfirmDialog.rmInstance();
    }

    final public void prepareMenu(){
        // menuHdl is null until onCreateOptionsMenu runs. The menu is cleared and rebuilt on every
        // call, so items added earlier do not pile up.
        if (menuHdl != null){
            menuHdl.clear();
            final ArrayList<MoMenuItem> items = root.getMenu();
            if (items != null){
            	for(final MoMenuItem i : items){

                    if (!i.visible()){
                        continue;
                    }

                    // An item with SubMenus becomes a submenu whose children carry only their
                    // text. An icon is set only when iconId is positive.
                    if (i.SubMenus != null){
                        final SubMenu s = menuHdl.addSubMenu(0, i.getId(), 0, i.display);
                        if (i.iconId > 0){
                            s.setIcon(i.iconId);
                        }

                        for (final MoMenuItem j : i.SubMenus){
                            s.add(0, j.getId(), 0, j.display);
                        }
                    }
                    else{
                        // Items are added by getId, so onOptionsItemSelected can hand the same id
                        // back to root.performMenu.
                        final MenuItem m = menuHdl.add(0, i.getId(), 0, i.display);
                        if (i.iconId > 0){
                            m.setIcon(i.iconId);
                        }
                    }
                }
            }
        }
    }

    final public void prepareTitle(){
        setTitle(root.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	menuHdl = menu;
    	prepareMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	return root.performMenu(item.getItemId());
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		// Back is offered to the root first. Only when rightMenu returns false does the
    		// default handling run.
    		return root.rightMenu() ? true : super.onKeyDown(keyCode, event);
    	}
    	else{
    		return super.onKeyDown(keyCode, event);
    	}
    }

    public void showConfirm() {
        // The dialog is shown only when a ConfirmDialog instance already exists, because
        // onCreateDialog uses that instance.
        if (ConfirmDialog.i() != null) {
            showDialog(CONFIRM_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog rs = null;

        switch(id) {
            case PROGRESS_DIALOG:
                rs = MoProgress.i();
                break;
            case CONFIRM_DIALOG:
                rs = ConfirmDialog.i();
                break;
            case LIST_DIALOG:
                break;
            case SNAPSHOT_DIALOG:
                rs = ImgSrcChooser.getDialog();
                break;
            case SMILE_DIALOG:
                rs = EmoticonDialog.getDialog();
                break;
            case PHRASE_DIALOG:
                rs = PhraseDialog.getDialog();
                break;
            case SWITCH_CARRIER_DIALOG:
                rs = SwitchCarrierDialog.getDialog();
                break;
            case SWITCH_IMG_QUALITY_DIALOG:
                rs = SwitchImgQualityDialog.getDialog();
                break;
            case SWITCH_LANGUAGE_DIALOG:
                rs = SwitchLangDialog.getDialog();
                break;
            case SWITCH_FONT_SIZE_DIALOG:
                rs = SwitchFontDialog.getDialog();
                break;
        }
        // Ids that produce no dialog get the default dialog, and CMDWrapper.removeDialog is called
        // with the id.
        if (rs == null) {
            rs = DefaultDialog.getDefault();
            CMDWrapper.removeDialog(id);
        }

        return rs;
    }
    
    public void showInnerLoading(){
    	setProgressBarIndeterminateVisibility(true);
    }
    
    public void stopInnerLoading(){
    	setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void setTitle(final CharSequence title){
        // A null title falls back to the app_name string.
        super.setTitle(title == null ? StaticReg.appCtx.getString(R.string.app_name) : title);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The request code goes in arg1, the result code in arg2 and the intent in obj, so
        // BGHandler handles the result instead of this callback. super is not called.
        final Message msg = BGHandler.i().obtainMessage(MessageType.ACT_RESULT);
        msg.arg1 = requestCode;
        msg.arg2 = resultCode;
        msg.obj = data;
        msg.sendToTarget();
    }
    
    @Override
	public boolean onSearchRequested() {
    	final View view = MoViewRoot.i().getCurrentView();
    	// Only a current MoTabView receives the request. Returning false means the system search
    	// UI is never launched.
    	if (view != null && view instanceof MoTabView){
    		((MoTabView)view).OnSearchRequested();
    	}
		return false;
	}
    
    @Override
    protected void onStop()
    {	
    	// The background flag is set before super.onStop. Foreground status is reported only while
    	// online with active reporting enabled, and unsaved chat history is then saved.
    	FentarioApp.setBackground(true);
       super.onStop();
       
       if (TCPHandler.isOnline() && ForeGroundProxy.i().isActiveReport()){
    	   ForeGroundProxy.reportForegroundStatus((byte) 2, true);
       }
       
       CMDWrapper.ToggleSaveDirtyChatHistory();
    }
    	
    @Override
    protected void onStart()
    {
    	// Mirrors onStop with false, and then runs a ping check tagged by the start counter.
    	FentarioApp.setBackground(false);
        super.onStart();

        if (TCPHandler.isOnline() && ForeGroundProxy.i().isActiveReport()){
     	   ForeGroundProxy.reportForegroundStatus((byte) 2, false);
        }

        PingProxy.I().CheckPing(false, "OS" + gOSCount++);
    }
    
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		
		// Only context menus from expandable lists go to PrincipalGroupAdapter. Anything it leaves
		// unhandled falls through to the default handling.
		if(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo){
			handled = PrincipalGroupAdapter.I().onContextItemSelected(item);
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

    private MoViewRoot root = null;
    private Menu menuHdl = null;
}
