/*
 * Renders a centred timestamp row in the chat, formatted by Util.GetChatPageDateTime in a fixed
 * blue-grey colour.
 */
package fentario.android.IM.msg;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fentario.android.common.Util;

public class UITimeLine extends UIUnitBlock {

    /**
     * One LayoutParams, full parent width and wrap-content height, built on the first construction
     * and then shared by the text view of every later timeline row.
     */
    private static RelativeLayout.LayoutParams clp = null;

    public UITimeLine(long t, Context ctx) {
        super(null, ctx);
        if (clp == null) {
            clp = new RelativeLayout.LayoutParams(-1, -2);
            clp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        construct(t);
    }

    private final void construct(long t) {
        TextView txt = new TextView(getContext());
        txt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        txt.setText(Util.GetChatPageDateTime(t));
        txt.setTextColor(0xFF6C94B0);
        this.addView(txt, clp);
    }

    @Override
    public final void refresh() {
    }
}
