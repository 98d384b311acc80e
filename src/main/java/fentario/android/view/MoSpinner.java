package fentario.android.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import fentario.android.StaticReg;

/**
 * A spinner over plain text options. It listens to its own selection and passes the raw position
 * on, so a hint row at position 0 is counted like any other row.
 */
public class MoSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

	public interface OnSelectedChangedListener {
		public void OnSelectedChanged(int position);
	}

	private OnSelectedChangedListener fListener = null;

	public MoSpinner() {
		super(StaticReg.appCtx);
		setOnItemSelectedListener(this);
	}

	public void SetOnSelectedChangedListener(OnSelectedChangedListener listener) {
		fListener = listener;
	}

	/**
	 * Replaces the options; the spinner shows them in list order.
	 */
	public void setOptions(ArrayList<String> options) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(StaticReg.appCtx,
				android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (fListener != null) {
			fListener.OnSelectedChanged(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
