/*
 * Builds, without showing it, an AlertDialog listing the user's own account followed by the IM
 * accounts, with one ActSrcAdapter serving as both list adapter and click listener.
 */
package fentario.android.IM.ui;

import android.app.AlertDialog;

import java.util.ArrayList;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.MainActivity;
import fentario.android.sys.TSLProxy;

/**
 * display orders for selecting account
 * the default account must be first
 */
public class ChooseAccountDialog {
	public static AlertDialog getDialog()
	{
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		ArrayList<AccountPrincipal> _accs = new ArrayList<AccountPrincipal>();
		// The own account goes in at index 0, as the class comment requires.
		_accs.add( IMAccountAdapter.i().mine );
		_accs.addAll( IMAccountAdapter.i().getIMAccounts() );
		ActSrcAdapter adpt = new ActSrcAdapter(_accs);
		bd.setTitle( TSLProxy.trans("Choose account"));
		bd.setAdapter(adpt, adpt);
		return bd.create();
	}
}
