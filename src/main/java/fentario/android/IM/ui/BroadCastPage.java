/*
 * Lets the user write one text message and send it to several checked contacts at once. The
 * constructor builds an input box, Send and Cancel buttons, and a checklist of the showing
 * principals. A search bar is the list header, and its text filters the list through
 * afterTextChanged. On Send, each checked principal is mapped to an existing or newly created chat
 * session and the message goes out on each; the page then goes back and hides the keyboard. clear
 * detaches the search listener so that filtering stops once the page is torn down.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import fentario.android.IM.ChatSession;
import fentario.android.IM.data.AlphabeticalSort;
import fentario.android.IM.data.IImgTxtWrapper;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.Principal;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.data.StatusContactSort;
import fentario.android.R;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;
import fentario.android.view.CheckImgTxtAdapter;
import fentario.android.view.IImgTxtProvider;
import fentario.android.view.SearchBar;

public class BroadCastPage extends LinearLayout implements IPage, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
	private static final int SEARCH_BAR = 0x00FF9880;
	private static final int SEARCH_INPUT = 0x00FF9881;
	private static final int SEACHT_BT_CLEAR = 0x00FF9882;
	private static final int SEND_ID = 0x00FF9874;
	private static final int CANCEL_ID = 0x00FF9875;

	private EditText input = null;
	private Button send = null;
	private Button cancel = null;
	private ListView principals = null;
	private CheckImgTxtAdapter fSelectSrcAdapter = null;
	private EditText fSearchInput = null;
	private SearchBar fSearchBar = null;

	public BroadCastPage(Context c) {
		super(c);
		setOrientation(VERTICAL);
		contruct();
	}

	/**
	 * Prefills the message box. input is built in the constructor, so this works right after
	 * construction.
	 */
	public final void setInit(String txt) {
		input.setText(txt);
	}

	private final void contruct() {
		final Context context = getContext();
		TextView txt = new TextView(context);
		txt.setText(TSLProxy.trans("Edit your message"));
		addView(txt);

		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		input.setGravity(Gravity.TOP);
		input.setLines(2);

		// Both buttons share one LayoutParams with weight 1; with a weight sum of 2, each takes
		// half the row.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		LinearLayout ll = new LinearLayout(context);
		ll.setWeightSum(2);
		ll.setOrientation(HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		send = new Button(context, null, android.R.attr.buttonStyleSmall);
		send.setText(TSLProxy.trans("Send"));
		send.setId(SEND_ID);
		send.setOnClickListener(this);
		ll.addView(send, lp);

		cancel = new Button(context, null, android.R.attr.buttonStyleSmall);
		cancel.setText(TSLProxy.trans("Cancel"));
		cancel.setId(CANCEL_ID);
		cancel.setOnClickListener(this);
		ll.addView(cancel, lp);

		principals = new ListView(context);
		principals.setCacheColorHint(0x00000000);
		principals.setOnItemClickListener(this);
		// Clearing the text fires afterTextChanged, which resets the filter and hides the clear
		// button.
		fSearchBar = new SearchBar(context, SEARCH_BAR, SEARCH_INPUT, SEACHT_BT_CLEAR, new OnClickListener() {
			public void onClick(View v) {
				fSearchInput.setText("");
				SystemProxy.dismissVirtualKeyboard(0);
			}
		});
		fSearchInput = (EditText) fSearchBar.findViewById(SEARCH_INPUT);
		fSearchInput.addTextChangedListener(this);
		// Because the search bar is a header, list positions run one ahead of adapter positions.
		principals.addHeaderView(fSearchBar);
		ArrayList<Principal> cts = new ArrayList<Principal>();
		PrincipalGroupAdapter.I().getShowingPrincipal(cts, null, false);

		// Sorts alphabetically when the always-online option is set and by status otherwise.
		Collections.sort(cts, (OptionFlag.IsMochatAlwaysOnline() ? new AlphabeticalSort(): new StatusContactSort()));
		final int cnt = cts.size();
		ArrayList<IImgTxtProvider> providers = new ArrayList<IImgTxtProvider>();
		for (int i = 0; i < cnt; i++) {
			providers.add(new IImgTxtWrapper(cts.get(i)));
		}
		fSelectSrcAdapter = new CheckImgTxtAdapter(providers, R.layout.checked_img_txt, getContext());
		principals.setAdapter(fSelectSrcAdapter);

		addView(input);
		addView(ll);
		addView(principals);
	}

	@Override
	public void clear() {
		if (fSelectSrcAdapter != null) {
			fSelectSrcAdapter.Clear();
		}
		// Removing the text listener matters because afterTextChanged dereferences fSearchBar,
		// which is nulled next.
		if (fSearchInput != null) {
			fSearchInput.removeTextChangedListener(this);
		}
		if (fSearchBar != null) {
			fSearchBar = null;
		}
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return TSLProxy.trans("Broadcast");
	}

	@Override
	public boolean performMenu(int menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void setPageFlag(int flag) {
	}

	/**
	 * Goes back first, then hides the keyboard; both Send and Cancel end here.
	 */
	private final void finish() {
		CMDWrapper.historyBack(0);
		SystemProxy.dismissVirtualKeyboard(0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case SEND_ID:
			String msg = input.getText().toString();
			// An empty message shows a note and keeps the page open without sending anything.
			if (Util.isEmpty(msg)) {
				CMDWrapper.showNote(TSLProxy.trans("Please input message"));
				break;
			}
			// choose turns true on the first checked entry, whatever its category, so the page
			// closes whenever anything was checked.
			boolean choose = false;
			ArrayList<IImgTxtProvider> providers = new ArrayList<IImgTxtProvider>();
			fSelectSrcAdapter.GetCheckedsInto(providers);
			for (int i = 0, cnt = providers.size(); i < cnt; i++) {
				choose = true;
				final Principal p = ((IImgTxtWrapper) providers.get(i)).GetPrincipal();
				ChatSession chat = null;
				// Category 1 reuses the session found by primary key or opens a private one with
				// the user's own peer. Category 2 uses the IMPrincipal's session and creates it if
				// absent. Any other category leaves chat null and is skipped.
				switch (p.getCategory()) {
				case 1: // Monet peer
					chat = PrincipalGroupAdapter.I().getSessionById(p.getPrimaryKey());
					if (chat == null) {
						final MonetPeer me = PrincipalGroupAdapter.I().GetMine();
						chat = PrincipalGroupAdapter.I().newPrivateChatSession((MonetPeer) p, me);
					}
					break;
				case 2: // IM friend
					IMPrincipal im = (IMPrincipal) p;
					chat = im.getSession();
					if (chat == null) {
						chat = im.createSession();
					}
					break;
				}
				if (chat != null) {
					chat.sendTextMsg(msg, 46, -8126332);
				}
			}
			if (!choose) {
				CMDWrapper.showNote(TSLProxy.trans("Please select friends"));
			} else {
				finish();
			}
			break;
		case CANCEL_ID:
			finish();
			break;
		}
	}

	@Override
	public void RequestInitFocus() {
		principals.requestFocus(FOCUS_DOWN);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (fSelectSrcAdapter != null) {
			// position 0 is the search bar header
			fSelectSrcAdapter.ChangeChecked(position - 1);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		if (fSelectSrcAdapter != null) {
			fSelectSrcAdapter.FilterBy(str);
		}
		// s.toString() is never null, so only the empty check decides. An empty query hides the
		// clear button and any other text shows it.
		if (str == null || str.length() == 0) {
			fSearchBar.SetBtClearVisible(false);
		} else {
			fSearchBar.SetBtClearVisible(true);
		}
	}

	@Override
	public void OnAttached() {
	}
}
