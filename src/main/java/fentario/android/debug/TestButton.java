/*
 * A small-style button that, when clicked, hands its url string to CMDWrapper.executeCmds. Every
 * instance shares one static listener, which reads the url from the clicked view itself.
 */
package fentario.android.debug;

import android.view.View;
import android.widget.Button;

import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;

public class TestButton extends Button {
    private static OnClickListener click = new OnClickListener() {
        public void onClick(View v) {
            // The type check makes the listener ignore any other view it is attached to, and a
            // null url makes the click do nothing.
            if (v instanceof TestButton) {
                TestButton btn = (TestButton)v;
                if (btn.url != null) {
                    CMDWrapper.executeCmds(0, btn.url, null, 4);
                }
            }
        }
    };
    
    public String url;
    public boolean cfm;
    public String cfmMsg;
    
    public TestButton() {
        super(StaticReg.appCtx, null, android.R.attr.buttonStyleSmall);
        url = null;
        cfm = false;
        cfmMsg = null;
        
        setOnClickListener(click);
    }
    
    public TestButton(String act) {
        super(StaticReg.appCtx, null, android.R.attr.buttonStyleSmall);
        url = act;
        cfm = false;
        cfmMsg = null;
        
        setOnClickListener(click);
    }
    
    public TestButton(String act, String cfmMsg) {
        super(StaticReg.appCtx, null, android.R.attr.buttonStyleSmall);
        url = act;
        cfm = false;
        this.cfmMsg = cfmMsg;
        
        setOnClickListener(click);
    }
}
