/*
 * Keeps the process-wide list of IM accounts, created lazily through i(), and serves it as a list
 * adapter whose rows are AccountUIElement views. Each method here that reads or changes the list
 * locks on the list object, and changes are followed by PostDataChanged, which sends a UITask back
 * into handleUITask so it calls notifyDataSetChanged. Account additions and removals are also
 * passed to PrincipalGroupAdapter. A separate MoChatAccount in mine receives status changes and
 * logouts alongside the listed accounts.
 */
package fentario.android.IM.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import fentario.android.IM.ui.AccountUIElement;
import fentario.android.common.Util;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;

public class IMAccountAdapter extends BaseAdapter implements
		IUiTaskHandler {

	private ArrayList<AccountPrincipal> fIMAccounts = null;
	private static IMAccountAdapter ins = null;
	
	/**
	 * Held apart from fIMAccounts, so getCount, getView, signInAll and signOutAll leave it out,
	 * while changeStatus and kickOutAll handle it explicitly.
	 */
	public MoChatAccount mine = null;

	private IMAccountAdapter() {
		fIMAccounts = new ArrayList<AccountPrincipal>();
		mine = new MoChatAccount();
        mine.type = 8;
        PrincipalGroupAdapter.I().UpdateAccount(mine);
	}
	
	public final static synchronized IMAccountAdapter i(){
		if(ins == null){
			ins = new IMAccountAdapter();
		}
		return ins; 
	}
	
	/**
	 * Besides mine, every account in the list gets the new status.
	 */
	public final void changeStatus(byte s){
		synchronized(fIMAccounts){
			mine.changeStatus(s);
			int cnt = fIMAccounts.size();
			for(int i =0;i<cnt;i++){
				AccountPrincipal p = fIMAccounts.get(i);
				p.changeStatus(s);
			}
			PostDataChanged();
		}
	}
	
    /**
     * True as soon as one listed account reports status 1; mine is not checked.
     */
    public final boolean hasActiveExternalAccount(){
        boolean r = false;
        synchronized(fIMAccounts){
            int cnt = fIMAccounts.size();
            for(int i = 0;i<cnt;i++){
                AccountPrincipal p = fIMAccounts.get(i);
                if(p.getStatus() == 1){
                    r = true;
                    break;
                }
            }
        }
        return r;
    }
	
    /**
     * Returns the live list, not a copy, so callers that iterate it should lock on it as the
     * methods here do.
     */
    public final ArrayList<AccountPrincipal> getIMAccounts() {
		return fIMAccounts;
	}

	/**
	 * Merges k into the stored account with the same UID if there is one, otherwise stores k
	 * itself. Auto-login is then checked on whichever object is stored. The group adapter is given
	 * k, and only when k is shown in a group.
	 */
	public final void updateAccount(AccountPrincipal k) {
		AccountPrincipal exist = getAccount(k.getUID());
		if (exist != null) {
			exist.update(k);
			PostDataChanged();
		} else {
			synchronized (fIMAccounts) {
				fIMAccounts.add(k);
			}
			PostDataChanged();
			exist = k;
		}
		if(exist.autoLogin()){
		    exist.login();
		}
		if(k.IsShownInGroup()){
		    PrincipalGroupAdapter.I().UpdateAccount(k);
		}
	}

	/**
	 * Order: drop the account from the list, refresh the UI, remove it from the group view, then
	 * log it out with flag 1. An unknown UID does nothing.
	 */
	public final void rmAccount(String k) {
		AccountPrincipal p = getAccount(k);
		if (p != null) {
			synchronized (fIMAccounts) {
				fIMAccounts.remove(p);
			}
			PostDataChanged();
            PrincipalGroupAdapter.I().RemoveAccount(p, false);
			p.logout(1);
		}
	}

	public final AccountPrincipal getAccount(String k) {
		AccountPrincipal rs = null;
		synchronized (fIMAccounts) {
			for (AccountPrincipal a : fIMAccounts) {
				if (Util.stringEqual(k, a.getUID())) {
					rs = a;
					break;
				}
			}
		}
		
		return rs;
	}

	@Override
	public int getCount() {
		return fIMAccounts.size();
	}
	
	/**
	 * The count starts at 0: no account online gives 0, and three online gives 3.
	 */
	public final int getOnlineNum(){
		int rs = 0;
		synchronized(fIMAccounts){
			for(AccountPrincipal a:fIMAccounts){
				if(1 ==a.getStatus()){
					rs++;
				}
			}
		}
		
		return rs;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled AccountUIElement is refreshed with the account at position; a null or foreign
	 * view is replaced by a new element.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new AccountUIElement(fIMAccounts.get(position));
		} else if (convertView instanceof AccountUIElement) {
			AccountUIElement aue = (AccountUIElement) convertView;
			aue.refresh(fIMAccounts.get(position));
		} else {
			convertView = new AccountUIElement(fIMAccounts.get(position));
		}
		return convertView;
	}
	
	/**
	 * Logs every account out before emptying the list, then replaces mine with a new MoChatAccount
	 * registered with the group adapter.
	 */
	public final void clear() {
		synchronized (fIMAccounts) {
			for(AccountPrincipal p:fIMAccounts){
				p.logout(1);
			}
			fIMAccounts.clear();
			mine = new MoChatAccount();
			PrincipalGroupAdapter.I().UpdateAccount(mine);
		}
		PostDataChanged();
	}
	
	 /**
	  * Unlike signOutAll, the given flag is passed through, and mine is logged out too, outside
	  * the list lock.
	  */
	 public final void kickOutAll(int flag){
	     synchronized(fIMAccounts){
             for(AccountPrincipal p:fIMAccounts){
                 p.logout(flag);
             }
         }
         mine.logout(flag);
         PostDataChanged();
	 }

	 
	 public final void setDroppingLine() {
        synchronized (fIMAccounts) {
			for(AccountPrincipal p:fIMAccounts){
				p.setDropplingLine();
			}
		}
	}
	 
	 public final void signInAll() {
		synchronized (fIMAccounts) {
			for(AccountPrincipal p:fIMAccounts){
				p.login();
			}
		}
	}

	public final void signOutAll() {
        synchronized (fIMAccounts) {
            for(AccountPrincipal p:fIMAccounts){
                p.logout(1);
            }
        }
        PostDataChanged();
    } 
	
	/**
	 * Logs in again only the accounts whose status is 4 or 5; no UI refresh is posted here.
	 */
	public final void signInDroppedline() {
        synchronized (fIMAccounts) {
            for(AccountPrincipal p:fIMAccounts){
                byte _s = p.getStatus();
                if(_s == 5||_s==4){
                	p.login();
                }
            }
        }
    }
	 
	 public void PostDataChanged(){
		 new UITask(this, MSG_DATA_CHANGED).Post(null);
	 }
	 
	 public void PostDataInvalid(){
		 new UITask(this, MSG_DATA_INVALID).Post(null);
	 }
	
	private static final int MSG_DATA_CHANGED = 1004;
	private static final int MSG_DATA_INVALID = 1005;
	@Override
	public void handleUITask(int msgWhat, Object data) {
		switch(msgWhat){
			case MSG_DATA_CHANGED:
				notifyDataSetChanged();
				break;
			case MSG_DATA_INVALID:
				notifyDataSetInvalidated();
				break;
		}
	}
}
