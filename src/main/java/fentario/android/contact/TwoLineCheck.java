/*
 * Builds a checkable list row in code: a title with a subtitle stacked under it, and a checkbox
 * image on the opposite side, with left and right swapped when ConfigProxy.RTL() is true. The
 * checked state lives in one boolean. setChecked keeps the shown image in step with it, and toggle
 * also goes through setChecked.
 */
package fentario.android.contact;

import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;

public class TwoLineCheck extends RelativeLayout implements Checkable {
    private boolean tick;
    
    private TextView title;
    private TextView sub;
    private ImageView icon;
    
    /**
     * Fixed view IDs let the RelativeLayout rules below name the title and subtitle as anchors;
     * they only need to be unique among this layout's children.
     */
    private static final int TITLE_ID = 1;
    private static final int SUB_ID = 2;
    private static final int ICON_ID = 3;
    
    public TwoLineCheck() {
        super(StaticReg.appCtx);
        
        tick = false;
        
        title = null;
        sub = null;
        icon = null;
        
        title = new TextView(StaticReg.appCtx);
        sub = new TextView(StaticReg.appCtx);
        icon = new ImageView(StaticReg.appCtx);
        
        title.setId(TITLE_ID);
        sub.setId(SUB_ID);
        icon.setId(ICON_ID);
        
        // Starts on the unchecked image to match tick being false.
        icon.setImageResource(android.R.drawable.checkbox_off_background);
        
        LayoutParams lp;
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (ConfigProxy.RTL()) lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        else lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(title, lp);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (ConfigProxy.RTL()) lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        else lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Places the subtitle under the title; both hug the same parent edge so their starts line
        // up.
        lp.addRule(RelativeLayout.BELOW, TITLE_ID);
        addView(sub, lp);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (ConfigProxy.RTL()) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, TITLE_ID);
            lp.addRule(RelativeLayout.LEFT_OF, SUB_ID);
        }
        else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.RIGHT_OF, TITLE_ID);
            lp.addRule(RelativeLayout.RIGHT_OF, SUB_ID);
        }

        // Centers the checkbox vertically across the two text lines.
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(icon, lp);
    }
    
    public void setTitle(String t) {
        title.setText(t);
    }
    
    public void setSub(String t) {
        sub.setText(t);
    }
    
    public boolean isChecked() {
        return tick;
    }

    public void setChecked(boolean checked) {
        // Only a real state change swaps the drawable, so repeated setChecked(true) calls do no
        // image work.
        if (checked != tick) {
            tick = checked;
            
            if (tick) icon.setImageResource(android.R.drawable.checkbox_on_background);
            else icon.setImageResource(android.R.drawable.checkbox_off_background);
        }
    }

    public void toggle() {
        setChecked(!tick);
    }
}
