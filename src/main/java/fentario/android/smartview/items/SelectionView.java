/*
 * Shows a label above a dropdown spinner and keeps the chosen option in step with an options list
 * that may start with a shared hint entry. SetOptions fills the list, putting the hint first while
 * empty selection is allowed, and refreshOptions pushes the option texts into the spinner.
 * SetSelectedIndex removes the hint and turns empty selection off for good. Spinner picks arrive
 * through OnSelectedChanged, which turns the spinner position back into an index without the hint
 * and passes the raw position to the callback handler.
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.view.MoSpinner;

public class SelectionView extends ViewGroup implements MoSpinner.OnSelectedChangedListener
{
	/**
	 * Index into the options without the hint; -1 means nothing chosen yet. While the hint is
	 * present, the spinner position is this value plus one.
	 */
	private int	fSelectedIndex	= -1;
	/**
	 * True while the hint entry may sit at position 0 of fOptions; it only goes from true to
	 * false, in SetSelectedIndex.
	 */
	private boolean	fEmptyEnabled	= true;
	private int			fLabelColor, fBoxBgColor, fTextColor;
	private INativeViewCallbackHandler	fNativeViewCallbackHandler = null;
	protected int							fIndexRank;

	private ArrayList<Selection.Option>	fOptions = new ArrayList<Selection.Option>();

	private TextView	fLabelView;
	private MoSpinner	fSpinner;

	public SelectionView()
	{
		super(StaticReg.appCtx);
		fLabelView = new TextView(StaticReg.appCtx);
		fLabelView.setTextColor(Color.BLACK);
		addView(fLabelView);
		fSpinner = new MoSpinner();
		fSpinner.SetOnSelectedChangedListener(this);
		// The spinner fills the width and wraps its height, but onLayout still clips it to its
		// measured size.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(fSpinner, lp);
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stacks the label on top and the spinner right under it, both at the left edge, each
        // clipped to the width and to the height still left, so a short view cuts off the spinner
        // first.
        final int thisWidth = r-l;
        int cX = 0, cY = 0;
        int availabel_height = b - t;
        int child_width, child_height;
        child_width = Math.min(thisWidth, fLabelView.getMeasuredWidth());
        child_height = Math.min(availabel_height, fLabelView.getMeasuredHeight());
        fLabelView.layout(cX, cY, cX + child_width, cY + child_height);
        availabel_height -= child_height;
        cY += child_height;
        
        child_width = Math.min(thisWidth, fSpinner.getMeasuredWidth());
        child_height = Math.min(availabel_height, fSpinner.getMeasuredHeight());
        
        fSpinner.layout(cX, cY, cX + child_width, cY + child_height);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = 0;
		// Height is the sum of both children's measured heights; the width is taken from the spec
		// as it is, whatever its mode.
		measureChild(fLabelView, widthMeasureSpec, heightMeasureSpec);
		maxHeight += fLabelView.getMeasuredHeight();
		measureChild(fSpinner, widthMeasureSpec, heightMeasureSpec);
		maxHeight += fSpinner.getMeasuredHeight();
		setMeasuredDimension(width, maxHeight);
	}
	
	@Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // 2: focus changed
        if(fNativeViewCallbackHandler != null)
        	fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, new Object[] { gainFocus });
    }

	protected void Dolayout(MoLayoutAttrs attrs)
	{
		// Exact width from the attributes and no height limit, so the children decide the height;
		// the next item then starts on a new line right below this view.
		measure(MeasureSpec.makeMeasureSpec(attrs.Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		attrs.NextItemX = attrs.NewLineX;
		attrs.NextItemY = attrs.NextNewLineY = attrs.StartY + getMeasuredHeight();
	}

	protected String GetSelectedText()
	{
		// Example: with the hint present and fSelectedIndex 0, _idx is 1, which skips the hint at
		// position 0; with nothing selected it is 0, which gives the hint's own text.
		int _idx = fSelectedIndex + (fEmptyEnabled ? 1 : 0);
		return fOptions != null && _idx > -1 && _idx < fOptions.size() ? fOptions.get(_idx).GetText() : "";
	}
	
	protected String GetOutputValueString() {
	    // Uses the spinner's own position, which counts the hint while it is present, so the
	    // hint's value comes back while the hint is selected.
	    int fSelectionIndex = fSpinner.getSelectedItemPosition();
	    return fOptions != null && fSelectionIndex > -1 && fSelectionIndex < fOptions.size() ? fOptions.get(fSelectionIndex).GetValue() : "";
	}

	protected void SetLabel(String label)
	{
		fLabelView.setText(label);
	}

	protected void SetFullLabel(String fullLabel)
	{
		fSpinner.setPrompt(fullLabel);
	}

	protected void SetSelectedIndex(int index)
	{
		// The hint is matched by reference, so only the shared hint object is removed, and only
		// when it heads the list.
		if(fEmptyEnabled && fOptions != null && !fOptions.isEmpty() && fOptions.get(0) == Selection.gHINT_ITEM)
		{
			fOptions.remove(0);
			refreshOptions();
		}
		fEmptyEnabled = false;
		// An out-of-range index leaves the selection untouched, but the hint is still gone and
		// empty selection stays off.
		if(index < fSpinner.getCount() && index > -1)
		{
			fSelectedIndex = index;
			fSpinner.setSelection(index);
		}
	}

	protected int GetSelectedIndex()
	{
		return fSelectedIndex;
	}

	protected void SetOptions(ArrayList<Selection.Option> options)
	{
		// Rebuilds the list in place, putting the hint first while empty selection is allowed; the
		// caller's list object itself is not kept.
		if(fOptions == null) fOptions = new ArrayList<Selection.Option>(); else fOptions.clear();
		if(fEmptyEnabled)
			fOptions.add(Selection.gHINT_ITEM);
		fOptions.addAll(options);
		refreshOptions();
	}
	
	private	void refreshOptions()
	{
		ArrayList<String>	_optStrs = new ArrayList<String>();
		// The spinner gets only the option texts; values stay in fOptions and are looked up by
		// position.
		for(int i=0; i<fOptions.size(); i++)
			_optStrs.add(fOptions.get(i).GetText());
		fSpinner.setOptions(_optStrs);
	}
	
	protected void SetLabelColor(int value)
	{
		fLabelView.setTextColor(value);
	}
	
	protected void SetBoxBGColor(int value)
	{
		fBoxBgColor = value;
	}
	
	protected void SetTextColor(int value)
	{
		fTextColor = value;
	}

	protected void SetNativeViewCallbackHandler(INativeViewCallbackHandler value)
	{
		fNativeViewCallbackHandler = value;
	}

	protected void Clear()
	{
		removeAllViewsInLayout();
		fLabelView = null;
		if(fSpinner != null)
		{
			fSpinner.setOnItemSelectedListener(null);
			fSpinner = null;
		}
		if(fOptions != null) fOptions.clear();
		fOptions = null;
	}

	protected void ReLayout()
	{
		int _x = 0, _y = 0, _width = getMeasuredWidth(), _height = getMeasuredHeight();
		// Only the spinner is measured again, at the current measured width and height; the label
		// keeps its last measure. The children are then placed from the origin by calling onLayout
		// directly.
		measureChild(fSpinner, MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_height, MeasureSpec.UNSPECIFIED));
		onLayout(false, _x, _y, _x + _width, _y + _height);
	}

	protected void CopyFrom(SelectionView src)
	{
		fLabelColor = src.fLabelColor;
		fBoxBgColor = src.fBoxBgColor;
		fTextColor = src.fTextColor;
		// Drops the source's hint so that SetOptions adds it back only if this view still allows
		// empty selection; the colors are copied, but the label and the selection are not.
		ArrayList<Selection.Option> _opts = (ArrayList<Selection.Option>) src.fOptions.clone();
		if(!_opts.isEmpty() && _opts.get(0) == Selection.gHINT_ITEM)
			_opts.remove(0);
		SetOptions(_opts);
	}

	@Override
	public void OnSelectedChanged(int position)
	{
		// Example: with the hint, fSelectedIndex -1 and position 3, fSelectedIndex becomes 2 and
		// the handler gets 3; a report of the current position is ignored.
		if(position != (fEmptyEnabled ? fSelectedIndex + 1 : fSelectedIndex))
		{
			fSelectedIndex = position - (fEmptyEnabled ? 1 : 0);
			// 8: selection changed
			if(fNativeViewCallbackHandler != null)
				fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_SELECTION_CHANGED, new Object[] {position});
		}
	}
}
