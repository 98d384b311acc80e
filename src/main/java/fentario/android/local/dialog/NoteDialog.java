/*
 * Shows one OK-button alert at a time, tracked in the static ins along with the type the caller
 * gave. Tapping OK pops the task registered under the dialog's task id and hands it the button
 * value. Cancelling with back only forgets the dialog and does not run the task.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class NoteDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public static final byte TYPE_NETWORK_ERR  = 1;
    public static final byte TYPE_UNDEFINE     = 0;

    protected static AlertDialog ins = null;

    protected int taskId = -1;

    private static byte fDialogType = TYPE_UNDEFINE;

    public void onClick(DialogInterface dialog, int which) {
        BaseTask tk = AsynTaskProxy.i().popTask(taskId);
        ins = null;
        if (tk != null) {
            tk.setInteger(which);
            tk.perform();
            tk.clear();
        }
    }

    public final static synchronized void dismiss() {
        if (ins != null) ins.dismiss();
        ins = null;
    }

    public final static synchronized AlertDialog getDialog(int tkId, String title, String content, byte type) {
        // Showing a new note first dismisses the previous one, so only the latest stays tracked.
        if (ins != null) ins.dismiss();

        ins = null;
        // The type is reset before building and set only after create succeeds.
        fDialogType = TYPE_UNDEFINE;
        NoteDialog dialog = new NoteDialog();
        dialog.taskId = tkId;
        AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
        bd.setCancelable(true);
        if (title != null) bd.setTitle(title);
        bd.setMessage(content);

        bd.setOnCancelListener(dialog);
        bd.setPositiveButton(TSLProxy.trans("OK"), dialog);
        ins = bd.create();
        fDialogType = type;
        return ins;
    }

    public void onCancel(DialogInterface dialog) {
        ins = null;
    }

    /**
     * True only while a tracked dialog exists and it was created with the network-error type.
     */
    public static boolean IsNetworkErr() {
        return ins != null && fDialogType == NoteDialog.TYPE_NETWORK_ERR;
    }
}
