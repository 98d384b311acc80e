/*
 * Shows a photo scaled to screen width, a description field, and Upload and Cancel buttons. It
 * opens either from another app's ACTION_SEND share, where the path comes from the EXTRA_STREAM
 * uri, or from a task whose id in the intent lets onCreate take it from AsynTaskProxy. The Upload
 * button, the IME send action and the Enter key all reach onTextInput, guarded by fSent so only
 * the first one posts. A Poster then runs on BGHandler and either hands the share to the main
 * activity or sets the task's title and performs it, then finishes.
 */
package fentario.android.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.ActivityHelper;
import fentario.android.activity.ImageExtend;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.BGHandler;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class PhotoPreviewActivity extends Activity implements View.OnClickListener {
	private static final String KEY_TITLE = "key_title";
	
	/**
	 * Fixed view ids let onClick tell the buttons apart and let the image layout rule refer to the
	 * bottom panel.
	 */
	private static final int SEND_ID = 65281;
	private static final int CANCEL_ID = 65282;
	private static final int IMAGE_ID = 65417;
	private static final int BOTTOM_ID = 65426;

	/**
	 * Intent extra keys written by NewPhotoUploadTask and read in onCreate.
	 */
	public final static String HAS_HEADER = "hasheader";
	public final static String FILE = "fname";
	public final static String TASK_ID = "tid";

	private BaseTask task = null;
	private EditText input = null;
	/**
	 * True when opened by a share; decides which branch Poster takes.
	 */
	private boolean fromPlugin = false;
	private String fFilePath = "";
	/**
	 * Set by the first send action of any kind, so later taps or keys cannot post a second time.
	 */
	private boolean fSent = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String actionType = intent.getAction();
		if (actionType != null && actionType.equals(Intent.ACTION_SEND)) {
			// shared from another application
			fromPlugin = true;
			Bundle b = intent.getExtras();
			Object o = null;
			// getExtras can return null, so the stream extra is read only when there is a bundle.
			if (b != null) {
				o = b.get(Intent.EXTRA_STREAM);
			}
			if (o != null && o instanceof Uri) {
				Uri tmpuri = (Uri) o;
				fFilePath = Util.getRealPathFromURI(this, tmpuri);
				setContentView(genView(fFilePath, false));
			} else {
				// Without a uri there is nothing to preview, so the activity finishes as cancelled
				// and sets no content view.
				this.setResult(RESULT_CANCELED);
				this.finish();
			}
		} else {
			// -1 is used when the intent carries no task id.
			int id = intent.getIntExtra(TASK_ID, -1);
			task = AsynTaskProxy.i().popTask(id);
			fFilePath = intent.getStringExtra(FILE);
			boolean fHasHeader = intent.getBooleanExtra(HAS_HEADER, false);
			setContentView(genView(fFilePath, fHasHeader));
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		if(savedInstanceState != null)
		{
			String t = savedInstanceState.getString(KEY_TITLE);
			if(t != null)
			{
				// input is created by genView during onCreate, which runs before this callback.
				input.setText(t);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
    }
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Besides saving the typed text, this re-registers the task so a recreated activity can
		// take it again under the same id from the intent.
		outState.putString(KEY_TITLE, input.getText().toString());
		if(task != null)
		{
			AsynTaskProxy.i().addTask(task);
		}
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onDestroy() {
		// Detaching the listeners releases the anonymous classes that hold this activity.
		if(input != null)
		{
			input.setOnEditorActionListener(null);
			input.setOnKeyListener(null);
		}
		super.onDestroy();
	}

	private View genView(String fname, boolean fHasHeader) {
		RelativeLayout rl = new RelativeLayout(this);
		// The image fills the space from the top down to the bottom panel; p2 pins that panel to
		// the bottom edge.
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		p1.addRule(RelativeLayout.ABOVE, BOTTOM_ID);

		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ImageExtend img = new ImageExtend(this);
		img.setId(IMAGE_ID);
		img.setScrollContainer(true);
		
		int w = SystemProxy.getScreenW();
		// Scaled to the screen width; a null bitmap leaves the image view empty.
		Bitmap bm = Util.resize(fname, fHasHeader, w);
		if (null != bm) {
			img.setImg(bm);
		}

		LinearLayout ll = new LinearLayout(this);
		ll.setId(BOTTOM_ID);
		ll.setOrientation(LinearLayout.VERTICAL);

		input = new EditText(this);
		if (ConfigProxy.RTL()) {
			input.setGravity(Gravity.RIGHT);
		}
		
		
		input.setSingleLine();
		input.setHint(TSLProxy.trans("Enter description"));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		input.setImeOptions(EditorInfo.IME_ACTION_SEND);

		// Descriptions are capped at 1000 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView t, int id, KeyEvent e) {
				boolean f = false;
				// Returning true consumes the send action; once fSent is set, later actions fall
				// through unhandled.
				if (!fSent && id == EditorInfo.IME_ACTION_SEND) {
					fSent = true;
					onTextInput(input.getText().toString());
					f = true;
				}
				return f;
			}
		});

		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean f = false; // true if the key was handled, false otherwise
				if (!fSent && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					// Only key-down triggers sending, so the key-up of the same press is not
					// handled.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						fSent = true;
						onTextInput(input.getText().toString());
						f = true;
					}
				}
				return f;
			}
		});

		ll.addView(input);

		LinearLayout l = new LinearLayout(this);
		// Each button has weight 1 out of a sum of 2, so the row is split evenly.
		l.setWeightSum(2.0f);
		l.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		Button btn = new Button(this);
		btn.setId(SEND_ID);
		btn.setText(TSLProxy.trans("Upload"));
		btn.setOnClickListener(this);
		l.addView(btn, lp);

		btn = new Button(this);
		btn.setId(CANCEL_ID);
		btn.setText(TSLProxy.trans("Cancel"));
		btn.setOnClickListener(this);

		l.addView(btn, lp);
		ll.addView(l);
		rl.addView(ll, p2);
		rl.addView(img, p1);

		return rl;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case SEND_ID:
			// Only this path swaps the bottom panel for a "Posting..." label; the keyboard paths
			// post without changing the view.
			if (!fSent) {
				fSent = true;
				
				String val = input.getText().toString();
				TextView t = new TextView(this);
				t.setTextColor(Color.BLACK);
				t.getPaint().setTextSize(UIC.NORMAL_FONT);
				t.setPadding(5, 5, 5, 5);
				if(ConfigProxy.RTL()) { t.setGravity(Gravity.RIGHT); }
				t.setText(TSLProxy.trans("Posting..."));
				LinearLayout ll = (LinearLayout)findViewById(BOTTOM_ID);
				ll.removeAllViews();
				ll.addView(t);
				onTextInput(val);
			}
			break;
		// Cancel and any other id close the activity without posting.
		case CANCEL_ID:
		default:
			finish();
		}
	}

	private void onTextInput(String val) {
		SystemProxy.dismissVirtualKeyboard(0);
		// The posting work is handed to BGHandler after the keyboard is dismissed.
		BGHandler.i().post(new Poster(PhotoPreviewActivity.this, val, fFilePath, fromPlugin, task));
	}

	class Poster implements Runnable {
		private Context fContext;
		private String fText;
		private String fPath;
		private boolean fIsFromPlugin = false;
		private BaseTask fTask = null;

		public Poster(Context context, String text, String path, boolean f,
				BaseTask task) {
			fContext = context;
			fText = text;
			fPath = path;
			fIsFromPlugin = f;
			fTask = task;
		}

		/**
		 * Branches on the activity's fromPlugin and task fields; the Poster's own fields are only
		 * cleared at the end.
		 */
		public void run() {
			setResult(Activity.RESULT_OK);
			if (fromPlugin) {
				// For a share, the main activity is shown and the text and file path are passed to
				// BGHandler.sendFromPlugin.
				ActivityHelper.ShowMainActivity(fContext);
				BGHandler.i().sendFromPlugin(fText, fPath);
			} else {
				if (task != null) {
					// The title is set before perform so the task's upload stage uses what the
					// user typed.
					if(task instanceof IPhoto)
					{
						((IPhoto)task).setTitle(fText);
					}
					task.perform();
				}
			}

			finish();

			// After use the task is cleared and dropped, and the held references are nulled so the
			// finished activity is not kept alive.
			if (task != null) {
				task.clear();
				task = null;
			}
			fContext = null;
			fText = null;
			fPath = null;
			fTask = null;
		}
	}

}
