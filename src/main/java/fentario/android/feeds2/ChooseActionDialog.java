/*
 * Builds a list dialog of feed actions for one FeedItem and sends the chosen entry to
 * FeedsAdapter. getDialog makes an instance the dialog's click handler and lists the failure
 * actions, when given, ahead of the regular actions. onClick maps the clicked index back to that
 * combined order and calls the text-input handler or the item handler, as needInput selects.
 */
package fentario.android.feeds2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.sys.TSLProxy;

public class ChooseActionDialog implements DialogInterface.OnClickListener {

	/** Whether this dialog is just for text input icon */
	private boolean fNeedInput = false;
	private FeedItem fItem = null;
	private ArrayList<FeedActionEx> fActions = null;
	private FeedActionEx[] fFailActs = null;

	/**
	 * @param failActs may be null
	 */
	private ChooseActionDialog(FeedItem item, ArrayList<FeedActionEx> actions,
			FeedActionEx[] failActs, boolean needInput) {
		fActions = actions;
		fFailActs = failActs;
		fItem = item;
		fNeedInput = needInput;
	}

	public static AlertDialog getDialog(FeedItem item,
			ArrayList<FeedActionEx> actions, FeedActionEx[] failActs,
			boolean needInput) {
		final ChooseActionDialog handler = new ChooseActionDialog(item,
				actions, failActs, needInput);
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(TSLProxy.trans("Choose"));
		int size = actions.size();
		// With 2 failure actions and 3 actions there are 5 labels: failure actions at 0..1 and
		// actions at 2..4, the order onClick relies on.
		String[] labels = new String[size + (failActs == null ? 0 : failActs.length)];

		int base = 0;
		if (failActs != null) {
			for (int i = 0; i < failActs.length; i++) {
				labels[i] = failActs[i].GetName();
			}
			base = failActs.length;
		}

		for (int i = 0; i < actions.size(); i++) {
			labels[i + base] = actions.get(i).GetName();
		}

		bd.setItems(labels, handler);

		return bd.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int len = (fFailActs == null) ? 0 : fFailActs.length;
		// Indexes outside the combined list are ignored. After one dispatch the references are
		// cleared, so any later click on the same dialog fails the null check and does nothing.
		if (-1 < which && fActions != null && which < fActions.size() + len) {
			FeedActionEx act;
			if (which < len) {
				act = fFailActs[which];
			} else {
				act = fActions.get(which - len);
			}

			if (fNeedInput) {
				FeedsAdapter.I().OnClickTextInputIcon(fItem, act);
			} else {
				FeedsAdapter.I().OnClickOnItem(fItem, act);
			}
			fActions = null;
			fFailActs = null;
			fItem = null;
		}
	}
}
