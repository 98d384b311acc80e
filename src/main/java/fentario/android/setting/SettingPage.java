/*
 * A list page of application settings whose rows come from one static SettingAdapter shared by
 * every instance. A tap is dispatched on the tapped row view's id. Some ids flip ConfigProxy
 * flags, others open dialogs, a clear-cache confirm, network stats or a log copy. After each tap
 * the configuration is saved and the adapter is told its data changed. When offline, the right
 * menu action shows the welcome view instead.
 */
package fentario.android.setting;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.asyntask.DirectCMDTask;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.PageFlags;
import fentario.android.local.MoListView;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.TCPHandler;
import fentario.android.sys.TSLProxy;

public class SettingPage extends MoListView{
	
	
	private int flags = PageFlags.SETTING_PAGE;
	
	public SettingPage(){
		super(StaticReg.appCtx);
		// The adapter is static, so the first SettingPage creates it and later instances reuse
		// that same object.
		if(adpt == null){
			adpt = new SettingAdapter();
		}
		setAdapter(adpt);
		setOnItemClickListener(click);
	}
	
	public String getTitle() {
		return TSLProxy.trans("Setting");
	}

	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	public boolean performMenu(int menuId) {
		return false;
	}

	public boolean rightMenu() {
		// While offline this calls showWelcome(2) and returns true; online it does nothing and
		// returns false.
		if(TCPHandler.isOnline() == false){
			CMDWrapper.showWelcome(2);
			return true;
		}else{
			return false;			
		}
	}


	public int getPageFlag() {
		return flags;
	}

	public void setPageFlag(int flag) {
		
	}

	private AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId) {
			// The switch keys on the row view's id, not on position, so the adapter must give its
			// rows the ids matched below for any case to fire.
			int id = view.getId();
			switch(id){
			case 0:
				// Ids 0 to 3 each negate one boolean setting; the new value is persisted by the
				// save after the switch.
				ConfigProxy.autoLogin = ConfigProxy.autoLogin?false:true;
				break;
			case 1:
				ConfigProxy.setAllowVibrate(ConfigProxy.isAllowVibrate()?false:true);
				break;
			case 2:
				ConfigProxy.setAllowAudioAlert(ConfigProxy.isAllowAudioAlert()?false:true);
				break;
			case 3:
				ConfigProxy.allowPopupAlert = ConfigProxy.allowPopupAlert?false:true;
				break;
			case 4:
				MainActivity.i().showDialog(-16777206);
				break;
			case 5:
				MainActivity.i().showDialog(-16777207);
				break;
			case 6:
				MainActivity.i().showDialog(-16777205);
				break;
			case 8:
				MainActivity.i().showDialog(-16777209);
				break;
			case 9:
				ConfirmWrapper toConfirm = new ConfirmWrapper();
				toConfirm.title =  TSLProxy.trans("Clear");
				toConfirm.message = TSLProxy.trans("Are you sure to clear local cache?");
				// The task is created here, but only its id reaches the dialog, through okTaskId.
				DirectCMDTask task = new DirectCMDTask(0, "local:ClearCache");
				toConfirm.okTaskId = task.getId();
				CMDWrapper.showConfirmDialog(toConfirm, 0);
				break;
			case 11:
					CMDWrapper.executeCmds("local:ShowNetworkStats", null, 4);
				// falls through: the log is exported as well
			case 10:
				MoLog.copyLog();
				break;
			default:
				break;
			}
			
			// This runs after every tap, even for ids with no case, and notifyDataSetChanged then
			// makes the list rebind its rows so toggled values show.
			ConfigProxy.save();

			adpt.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Public and shared by all instances; it stays null until the first constructor call.
	 */
	public static SettingAdapter adpt = null;

	@Override
	public void OnAttached() {
		
	}

	@Override
	public void RequestInitFocus() {
		requestFocus(View.FOCUS_DOWN, null);
	}

	@Override
	public void clear() {
		
	}

}
