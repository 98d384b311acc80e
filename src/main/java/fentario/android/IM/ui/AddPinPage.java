/*
 * Builds a vertical page for adding a friend by PIN. It stacks a single-line PIN field and an Add
 * Friend button, then a hint showing the user's own PIN and a divider only when that PIN is
 * non-empty, and last a Find People button. A non-empty entry shows a cancellable progress dialog
 * and sends an add-PIN packet through the network proxy, while an empty one shows a note instead.
 * Find People runs a search command.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.asyntask.CancelRequestTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;

public class AddPinPage extends LinearLayout implements IPage, View.OnClickListener {
	/**
	 * Click ids checked in onClick; EDIT_ID is set on the Add Friend button, not on the text
	 * field.
	 */
	private static final int EDIT_ID = -16732688;
	private static final int FIND_ID = -16732687;

	/**
	 * Translated once when the page is created; the %s in hintFormat receives the user's PIN.
	 */
	private final String title = TSLProxy.trans("Add Friends");
	private final String hintFormat = TSLProxy.trans("Or, ask your friends to add you by your PIN: %s");

	private EditText edit = null;
	private Button okBtn = null;
	private Button btFind = null;
	private TextView hint = null;

	public AddPinPage(Context context) {
		super(context);
		// Padding is in raw pixels, with no bottom padding.
		setPadding(10, 10, 10, 0);
		setOrientation(LinearLayout.VERTICAL);
		construct();
	}

	// builds the page UI
	private final void construct() {
		edit = new EditText(getContext());
		okBtn = new Button(getContext());

		edit.setSingleLine();
		edit.setHint(TSLProxy.trans("Enter your friend's PIN"));
		okBtn.setText(TSLProxy.trans("Add Friend"));
		okBtn.setOnClickListener(this);
		okBtn.setId(EDIT_ID);
		okBtn.setPadding(10, 10, 20, 10);

		btFind = new Button(getContext());
		btFind.setText(TSLProxy.trans("Find People"));
		btFind.setPadding(10, 10, 20, 10);
		btFind.setId(FIND_ID);
		btFind.setOnClickListener(this);

		addView(edit);
		addView(okBtn);

		// Read once at construction; with an empty PIN the hint and divider are skipped and the
		// Find button directly follows the Add button.
		final String pin = PrincipalGroupAdapter.I().GetMine().getPin();
		if (!Util.isEmpty(pin)) // has PIN
		{
			hint = new TextView(getContext());
			hint.setPadding(10, 10, 10, 0);
			// With a PIN of 1234 the hint ends in ": 1234".
			hint.setText(String.format(hintFormat, pin));
			hint.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			hint.setTextColor(Color.DKGRAY);

			addView(hint);
		//	---divider
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 10, 0, 10);
			ImageView divider = new ImageView(StaticReg.appCtx);
			divider.setBackgroundResource(R.drawable.divider_horizontal);
			addView(divider,lp);
		}

		// Added last so it ends the page whether or not the hint and divider were added.
		addView(btFind);
	}

	@Override
	public void setPageFlag(int flag) {
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public void clear() {
		// Only detaches the child views; the field references and click listeners stay set.
		this.removeAllViews();
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case EDIT_ID:
			final String str = edit.getText().toString();
			// Empty input never reaches the network; the user gets a prompt instead.
			if (!Util.isEmpty(str)) {
				final ProgressWrapper infor = new ProgressWrapper();
				// Takes the id of a newly created CancelRequestTask as the progress dialog's
				// cancel task, with cancelling enabled.
				infor.cancelTaskId = new CancelRequestTask().getId();
				infor.cancel = true;
				infor.title = "Processing...";
				infor.intermediate = true;
				infor.initProgress = 80;
				CMDWrapper.showProgress(infor, 1);
				// Builds the packet from the next message id, cast to int, and the PIN text as
				// typed, then hands it to the network proxy; no reply is handled on this page.
				MonetPacket pkt = PrivateChatPayload.genAddPin(
						(int) MessageId.getNextLId(), str);
				NetworkProxy.i().sendPacket(pkt);
			} else
				CMDWrapper.showNote(TSLProxy.trans("Please input the pin."));
			break;
		case FIND_ID:
			// Hands off to a command string instead of opening a page directly.
			CMDWrapper.executeCmds(0, "moapp:mochat:SearchForFriends", null, 2);
			break;

		default:
			break;
		}
	}

	@Override
	public void OnAttached() {
		
	}

	@Override
	public void RequestInitFocus() 
	{
		// Focuses the PIN field when asked, guarded in case it was never built.
		if(edit != null)
		{
			edit.requestFocus(View.FOCUS_DOWN, null);
		}
	}
}
