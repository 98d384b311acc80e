/*
 * Text-entry dialog whose result goes to a task found by the id in the TASKID extra. onCreate sets
 * up the editor from the extras: title, initial text, length limit, hint, input type, line mode
 * and the empty-text rule. OK, the Done action and the key listener all go through one click
 * listener. On OK the text is checked against the constraint flags, and the task is removed from
 * AsynTaskProxy, given the string and performed. Cancel only closes the screen, and in both cases
 * the task is cleared and dropped.
 */
package fentario.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class InputActivity extends Activity {
	public static final String SINGLE_LINE="SINGLE_LINE";
	public static final String EMPTY_CONTENT_PROMPT = "EMPTY_CONTENT_PROMPT";
	public static final String TEXT_ON_EMPTY = "TEXT_ON_EMPTY";
	public static final String EDITOR_TYPE="Editor_Type";
	public static final String MAX_SIZE="max-size";
	public static final String INIT_TEXT="ini-txt";
	public static final String INPUT_CONSTRAINS="INPUT_CONSTRAINS";

	/**
	 * Static, so the choice carries over from one dialog to the next.
	 */
	private static boolean fCopyToClipboard=true;//to keep value between the input dialog

	private BaseTask tsk=null;
	private CheckBox ckbCopy=null;
	private EditText edit=null;
	private Button okBtn=null;
	private int fInputConstrains=0;

	private View.OnClickListener myListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The keyboard is dismissed before any outcome, including a failed check that keeps
			// the dialog open.
			SystemProxy.dismissVirtualKeyboard(0);
			// Without a task the dialog simply closes.
			if(tsk==null){
				finish();
			}else{
				boolean ok=v.getId()==R.id.quick_input_edit_ok;
				String value="";
				if(ok){
					value=edit.getText().toString();
					String[] errMsg = new String[1];
					// A failed constraint shows the message from errMsg and returns with the
					// dialog still open and the task untouched.
					if(!Util.CheckConstrain(fInputConstrains, value, errMsg)){
						CMDWrapper.showNote(errMsg[0]);
						return;
					}
				}
				finish();
				if(ok){
					// The task is popped from the pending list before it runs, so it is performed
					// once.
					AsynTaskProxy.i().popTask(tsk.getId());
					tsk.setString(value);
					if(ckbCopy!=null){
						fCopyToClipboard=ckbCopy.isChecked();
						if(fCopyToClipboard && !StringUtils.isEmpty(value)){
							ServiceProxy.getClipboard().setText(value);
						}
					}
					tsk.perform();
				}
				// Cancel also reaches this line, so the task is released without being performed.
				tsk.clear(); tsk=null;				
			}
		}		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i=this.getIntent();
		int taskId=i.getIntExtra("TASKID",-1);
		tsk=AsynTaskProxy.i().getTask(taskId);
		String initText=i.getStringExtra(INIT_TEXT);
		setContentView(R.layout.quickinput);
		okBtn=(Button)this.findViewById(R.id.quick_input_edit_ok);
		Button cancelBtn=(Button)this.findViewById(R.id.quick_input_edit_cancel);
		okBtn.setText(TSLProxy.trans("OK"));
		okBtn.setOnClickListener(myListener);
		cancelBtn.setText(TSLProxy.trans("Cancel"));
		cancelBtn.setOnClickListener(myListener);
		String title = i.getStringExtra("INPUT_HINT");
		if (title != null) {
			this.setTitle(title);
		} else
			this.setTitle(TSLProxy.trans("Please Input"));
		edit=(EditText)this.findViewById(R.id.quick_input_edit);
		edit.setWidth(SystemProxy.getScreenW()-80);
		if(initText!=null)
			edit.setText(initText);
		// Without MAX_SIZE no length filter is set; the 1000 only steers the line layout further
		// down.
		int maxSize=i.getIntExtra(MAX_SIZE,-1);
		if(maxSize==-1)
			maxSize=1000;
		else{
			InputFilter[] filters={new InputFilter.LengthFilter(maxSize)};
			edit.setFilters(filters);
		}
		fInputConstrains=i.getIntExtra(INPUT_CONSTRAINS,0);
		String txtOnEmpty=i.getStringExtra(TEXT_ON_EMPTY);
		if(txtOnEmpty!=null)
			edit.setHint(txtOnEmpty);
		boolean fEmptyContentPrompt = i.getBooleanExtra(EMPTY_CONTENT_PROMPT, false);
		// When requested, OK stays disabled while the field is empty, and the watcher keeps it in
		// step with every edit.
		if (fEmptyContentPrompt) {
			okBtn.setEnabled(edit.getText().length() > 0);
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() == 0) {
						if (okBtn.isEnabled())
							okBtn.setEnabled(false);
					} else {
						if (!okBtn.isEnabled())
							okBtn.setEnabled(true);
					}
				}

			});
		}else{
			okBtn.setEnabled(true);
		}
		edit.setInputType(i.getIntExtra(EDITOR_TYPE, InputType.TYPE_CLASS_TEXT
				|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT));
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done submits only while OK is enabled, so the empty-text rule also holds for
				// keyboard submission.
				if(actionId==EditorInfo.IME_ACTION_DONE && okBtn.isEnabled()){
					myListener.onClick(okBtn);
					return true;
				}else
					return false;
			}			
		});
		edit.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((keyCode==66 || keyCode==23) && event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0 && okBtn.isEnabled()){
					myListener.onClick(okBtn);
					return true;
				}else
					return false;
			}
		});
		boolean fSingleLine = i.getBooleanExtra(SINGLE_LINE, false);
		// these input constraints always take a single line
		if (fSingleLine || fInputConstrains == 3 || fInputConstrains == 65536)
			edit.setSingleLine();
		else{
			// A limit above 40 gets a three-line wrapping box; shorter limits get multi-line input
			// with no fixed height.
			if(maxSize>40){
				edit.setLines(3);
				edit.setHorizontallyScrolling(false);
			}else
				edit.setSingleLine(false);
		}
		ckbCopy=(CheckBox)this.findViewById(R.id.quick_input_copy_when_ok);
		ckbCopy.setChecked(false);
		ckbCopy.setVisibility(View.GONE);
		ckbCopy=null;
	}
}
