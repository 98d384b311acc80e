/*
 * Acts on the inherited arg value: -3 runs a back-then-reload command, -1 asks the stored ChatPage
 * to switch chats with argument 2, and any other value does nothing.
 */
package fentario.android.IM.ui;

import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;

public class QuitChatSessionTask extends BaseTask {
    protected ChatPage pg = null;

    public QuitChatSessionTask(ChatPage page) {
        super(0);
        pg = page;
    }

    public void perform() {
        switch (arg) {
            case -3: {
                CMDWrapper.executeCmds(".back()\n.reload()", null, 2);
            }
                break;
            case -1: {
                pg.switchChat(2);
            }
                break;
        }
    }

    public void clear() {
        super.clear();
        // Drops the page reference after the base cleanup.
        pg = null;
    }
}
