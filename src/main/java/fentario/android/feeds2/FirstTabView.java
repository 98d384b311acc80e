/*
 * Builds the first feeds tab, with a header row holding a camera button and a text box for
 * posting, above a refreshable list wrapper. Only one instance is bound at a time, through the
 * static current view. Attaching makes the shared FeedsAdapter the list's adapter, scroll listener
 * and refresh listener, and registers the view with it. Switching or disposing unbinds the
 * previous view, and the adapter calls back through the IFeedsView methods.
 */
package fentario.android.feeds2;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class FirstTabView extends LinearLayout implements IUiTaskHandler, IPage, IFeedsView {
	/**
	 * Fixed ids let findViewById find the header and the input box later, so the box can be
	 * replaced or resized.
	 */
	private final static int ID_HEADLINE = 0x1000;
	private final static int ID_INPUTBOX = 0x1001;
	private final static int ID_TAKEPHOTO = 0x1002;
	private FPListViewWrapper fList = null;
	private String fTitle = null;
	/**
	 * Stays zero until the input box is first built; CheckTextSize reads zero as meaning there is
	 * no box yet.
	 */
	private float fInputTextSize = 0;
	/**
	 * The one view currently bound to the adapter; only SetCurrent changes it.
	 */
	private static FirstTabView gCurr = null;

	public FirstTabView(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout headLine = new LinearLayout(context);
		headLine.setId(ID_HEADLINE);
		headLine.setGravity(Gravity.TOP);
		headLine.setBackgroundResource(R.drawable.search_bg);

		// -2 and -1 are the LayoutParams values WRAP_CONTENT and MATCH_PARENT, so the button wraps
		// its image and the header fills the width.
		LinearLayout.LayoutParams p_btSnap = new LinearLayout.LayoutParams(-2, -2);
		p_btSnap.gravity = Gravity.CENTER_VERTICAL;
		ImageButton btSnap = new ImageButton(StaticReg.appCtx);
		btSnap.setId(ID_TAKEPHOTO);
		btSnap.setImageResource(R.drawable.camera);
		btSnap.setPadding(5, 5, 5, 5);
		btSnap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedsAdapter.I().UploadPhotos();
			}
		});
		btSnap.setFocusable(true);
		headLine.addView(btSnap, p_btSnap);

		LinearLayout.LayoutParams p_head = new LinearLayout.LayoutParams(-1, -2);
		addView(headLine, p_head);

		ListView listView = new ListView(context);
		// A transparent selector and cache colour hint mean touched or scrolling rows get no
		// highlight or fill.
		listView.setSelector(new PaintDrawable(0));
		listView.setCacheColorHint(0);
		ColorDrawable dr = new ColorDrawable(UIC.ColorScheme2.LISTVIEW_DEVDER);
		listView.setDivider(dr);
		listView.setDividerHeight(1);

		fList = new FPListViewWrapper(context, listView);
		LinearLayout.LayoutParams p_list = new LinearLayout.LayoutParams(-1, -1);
		addView(fList, p_list);

		// add the input box directly on the main thread, otherwise post it to the UI thread
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			doAddInputBox();
		else
			new UITask(this, FeedsAdapter.MSG_ADD_INPUT).Post(null);
	}

	/**
	 * MSG_ADD_INPUT adds the input box when the constructor ran off the main thread; MSG_REQUEST_LAYOUT comes from
	 * CheckTextSize and re-lays out the list after the text size changes.
	 */
	@Override
	public void handleUITask(int msg, Object result) {
		if (msg == FeedsAdapter.MSG_ADD_INPUT) {
			doAddInputBox();
		} else if (msg == FeedsAdapter.MSG_REQUEST_LAYOUT) {
			// fList is null once the view has been disposed, so a late layout request is dropped.
			if (fList != null) {
				fList.requestLayout();
				invalidate();
			}
		}
	}

	/**
	 * Removes any existing input box first, so repeated calls do not stack boxes. It then blocks
	 * the calling thread for 200 ms, resets the text size to the default, and wires both the IME
	 * send action and an Enter or D-pad centre key-down to onTextInput. Any exception, including
	 * an interrupted sleep, is only logged, and the header is then left without a box.
	 */
	private void doAddInputBox() {
		try {
			View v = findViewById(ID_HEADLINE);
			if (v != null) {
				LinearLayout headLine = (LinearLayout) v;

				v = headLine.findViewById(ID_INPUTBOX);
				if (v != null)
					headLine.removeView(v);

				Thread.sleep(200);// wait a moment

				LinearLayout.LayoutParams p_input = new LinearLayout.LayoutParams(-1, -2);
				p_input.gravity = Gravity.CENTER_VERTICAL;

				final EditText input = new EditText(getContext());
				input.setId(ID_INPUTBOX);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
				if (ConfigProxy.RTL()) {
					input.setGravity(Gravity.RIGHT);
				}

				fInputTextSize = UIC.DEFAULT_TEXT_SIZE;// reset size

				input.getPaint().setTextSize(fInputTextSize);
				input.setHint(TSLProxy.trans("What's on your mind?"));
				input.setMaxLines(2);
				// Input is capped at 1000 characters, so longer pasted text is cut by the filter.
				InputFilter filter = new InputFilter.LengthFilter(1000);
				input.setFilters(new InputFilter[] { filter });
				input.setImeOptions(EditorInfo.IME_ACTION_SEND);
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							onTextInput(input);
							handled = true;
						}
						return handled;
					}
				});
				input.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						// Only key-down is handled, so one press sends once. Other keys return
						// false and reach the EditText as usual.
						if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
							onTextInput(input);
							handled = true;
						}
						return handled;
					}
				});
				headLine.addView(input, p_input);
			}
		} catch (Exception ex) {
			MoLog.e("FirstTaView", "on MSG_ADD_INPUT", ex);
		}
	}

	/**
	 * Newlines become spaces and the ends are trimmed, so "  hi\nthere " is sent as "hi there".
	 * Blank input leaves the box as it is. Otherwise the box is cleared, the text goes to the
	 * adapter and the keyboard is dismissed.
	 */
	private final void onTextInput(EditText input) {
		String str = input.getText().toString();
		str = str.replace('\n', ' ');
		str = str.trim();
		if ((str.length() > 0)) {
			input.setText("");
			FeedsAdapter.I().OnNewSayingInput(str);
			SystemProxy.dismissVirtualKeyboard(0);
		}
	}

	/**
	 * Acts only when the size differs from the default. After resetting it, posts MSG_REQUEST_LAYOUT so the list
	 * is laid out again.
	 */
	public void CheckTextSize() {
		// A size of zero means the box has not been built, so nothing is resized.
		if (fInputTextSize > 0 && fInputTextSize != UIC.DEFAULT_TEXT_SIZE) {
			View v = findViewById(ID_HEADLINE);
			if (v != null) {
				v = v.findViewById(ID_INPUTBOX);
				if (v != null) {
					fInputTextSize = UIC.DEFAULT_TEXT_SIZE;
					EditText input = (EditText) v;
					input.getPaint().setTextSize(fInputTextSize);
					new UITask(this, FeedsAdapter.MSG_REQUEST_LAYOUT).Post(null);
				}
			}
		}
	}

	public void setTitle(String str) {
		fTitle = str;
	}

	public void ScrollTop() {
		if (fList != null)
			fList.ScrollTop();
	}

	@Override
	public void clear() {
	}

	/**
	 * Unbinds before dropping fList, because detach skips unbinding once fList is null. After
	 * that, the list callbacks do nothing.
	 */
	public void ClearForDisposing() {
		SetCurrent(null);
		removeAllViews();
		fList = null;
	}

	@Override
	public void OnAttached() {
		SetCurrent(this);
	}

	private void attach() {
		FeedsAdapter adapter = FeedsAdapter.I();
		fList.setAdapter(adapter);
		fList.setOnScrollListener(adapter);
		fList.setOnRefreshListener(adapter);
		adapter.SetFeedsView(this);
	}

	private void detach() {
		if (fList != null) {
			fList.setAdapter(null);
			fList.setOnScrollListener(null);
			fList.setOnRefreshListener(null);
			FeedsAdapter.I().SetFeedsView(null);
		}
	}

	/**
	 * Detaches the old view before attaching the new one, so the adapter passes from one view to
	 * the next. Passing the view that is already current does nothing, and passing null only
	 * unbinds.
	 */
	private static void SetCurrent(FirstTabView curr) {
		if (gCurr != curr) {
			if (gCurr != null)
				gCurr.detach();
			gCurr = curr;
			if (gCurr != null)
				gCurr.attach();
		}
	}

	public static FirstTabView GetCurrent() {
		return gCurr;
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return FeedsAdapter.I().getMenu();
	}

	@Override
	public int getPageFlag() {
		// No page flags are used: this returns 0, and setPageFlag ignores its argument.
		return 0;
	}

	@Override
	public String getTitle() {
		return fTitle;
	}

	@Override
	public boolean performMenu(int id) {
		return FeedsAdapter.I().performMenu(id);
	}

	@Override
	public boolean rightMenu() {
		return false;
	}

	@Override
	public void setPageFlag(int flag) {
	}

	@Override
	public void RequestInitFocus() {
	}

	@Override
	public void OnFeedsRefreshing(boolean ret) {
		if (fList != null)
			fList.setOnRefreshing(ret);
	}

	@Override
	public void OnFeedsLoaded() {
		if (fList != null)
			fList.onRefreshComplete();
	}

	@Override
	public void ScrollToTop() {
		if (fList != null)
			fList.ScrollTop();
	}
}
