/*
 * Delivers the results of activities started for a result to the background task waiting for them.
 * prcResult skips cancelled results and switches on the request code to one handler. Each handler
 * pops the pending task of the matching type, or by the id carried in the intent, and loads it
 * with a file path, object, phone number, contact id or string before calling perform. When no
 * task is pending, the result is dropped. ShowMainActivity brings the main screen forward either
 * from the given context or through the live MainActivity.
 */
package fentario.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.im.IMSendFileTask;
import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.contact.ContactProxy;
import fentario.android.media.MediaProxy;
import fentario.android.mochat.MoChatSentTask;
import fentario.android.script.MoArray;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class ActivityHelper{

    /**
     * The intent is not read: the task gets the temporary capture file from MediaProxy, and media
     * output is refreshed only after perform. Unlike the other handlers, this one does not call
     * clear on the task.
     */
    public final static void prcCapture(final Intent data, final Activity act) {
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SEND_IMAGE);
        if (tk != null){
            tk.setObject(MediaProxy.getTmpCaptureFile());
            tk.perform();

            SystemProxy.updateOutputMedia();
        }
    }

    public final static void prcSelImage(final Intent data, final Activity act){
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SEND_IMAGE);
        if (tk != null){
            // A null projection returns every column, so the value read at index 1 depends on the
            // provider's column order. If the cursor is empty, the task is neither performed nor
            // cleared.
            final Cursor c = act.managedQuery(data.getData(), null, null, null, null);
            if (c.moveToFirst()) {
                final String fileName = c.getString(1);
                tk.setObject(fileName);
                tk.perform();
            }
            // The cursor stops being managed before it is closed, so the activity keeps no
            // reference to a cursor that is already closed.
            act.stopManagingCursor(c);
            c.close();
        }
    }

    public final static void prcSelFile(final Intent data, final Activity act){
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SEND_FILE);
        if (tk != null){

            String path = null;
            // Content URIs are queried for the DATA and MIME_TYPE columns. Any other URI is
            // resolved through Util.getRealPathFromURI, and its type is always guessed from the
            // path.
            if (Util.isContentFile(data.getData())){
                final Cursor c = act.managedQuery(data.getData(), null, null, null, null);
                if (c.moveToFirst()) {
                    final int pathIdx = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = c.getString(pathIdx);

                    if (tk instanceof MoChatSentTask){
                        final int mimeIdx = c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
                        String mime = c.getString(mimeIdx);

                        // An empty MIME column falls back to a guess from the file name, so the
                        // startsWith check below gets a value from the guess rather than from the
                        // provider.
                        if (StringUtils.isEmpty(mime)){
                            mime = Util.GuessMimeType(path);
                        }

                        final MoChatSentTask ch = (MoChatSentTask)tk;
                        ch.SetMimetype(mime);
                        if (mime.startsWith("image")){
                            // The preview width is a fifth of the screen width; for example, a
                            // 720-pixel-wide screen gives a 144-pixel preview.
                            ch.setPreview(Util.resizeFile(path, SystemProxy.getScreenW() / 5));
                        }
                    }
                }
                act.stopManagingCursor(c);
                c.close();
            }
            else{
                path = Util.getRealPathFromURI(act, data.getData());

                if (path != null){
                    if (tk instanceof MoChatSentTask){
                        final String mime = Util.GuessMimeType(path);
                        final MoChatSentTask ch = (MoChatSentTask)tk;
                        ch.SetMimetype(mime);

                        if (mime.startsWith("image")){
                            ch.setPreview(Util.resizeFile(path, SystemProxy.getScreenW() / 5));
                        }
                    }
                }
            }

            // A null path means neither branch could resolve the file, so the user sees a note
            // instead of a send.
            if (path != null){
                if (tk instanceof IMSendFileTask){
                    final IMSendFileTask sk = (IMSendFileTask)tk;
                    sk.showSending();
                }

                tk.setString(path);
                tk.perform();
            }
            else{
                CMDWrapper.showNote(TSLProxy.trans("Cannot access the file"));
            }
            // clear runs after both the success branch and the failure branch, so the popped task
            // is reset either way.
            tk.clear();
        }
    }

    public final static void prcRecordAudio(final Intent data, final Activity act){
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SEND_AUDIO);
        if (tk != null){
            final Cursor c = act.managedQuery(data.getData(), null, null, null, null);
            String path = null;
            if (c.moveToFirst()) {
                // As in prcSelImage, the path is taken from column index 1 of an unprojected
                // query.
                path = c.getString(1);
            }
            act.stopManagingCursor(c);
            c.close();

            if (path != null){
                tk.setString(path);
                tk.perform();
            }
            tk.clear();
        }
    }

    public final static void prcSelMobile(final Intent data, final Activity act){
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SMS_GET_NUMBER);
        if (tk != null){
            // Index 1 of the result is sent as the number, and index 0 only appears in the message
            // shown when the number is empty. When both are empty, a generic note is shown.
            final String[] strArr = ContactProxy.QueryNamePhoneNumber(act, data.getData());
            if(! StringUtils.isEmpty(strArr[1])){
                tk.setString(strArr[1]);
                tk.perform();
            }
            else if (!StringUtils.isEmpty(strArr[0])){
                CMDWrapper.showNote(String.format(TSLProxy.trans("%s dose not have a phone number"), strArr[0]));
            }
            else{
                CMDWrapper.showNote(TSLProxy.trans("Invalid data"));
            }
            tk.clear();
        }
    }

    public final static void prcSelSingleContact(final Intent data, final Activity act){
        final BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.GET_SINGLE_CONTACT);
        if (tk != null){
            // The contact id is passed as an integer. Both the single-contact and the
            // multiple-contact request codes end up here.
            final int id = ContactProxy.readContactId(act.getContentResolver(), data.getData());
            tk.setInteger(id);
            tk.perform();
            tk.clear();
        }
    }

    public final static void prcSelFriend(final Intent data, final Activity act){
        // The task is found by the integer extra "task", which is 0 when absent, rather than by
        // task type. Nothing happens unless the "data" extra is also present.
        final int id = data.getIntExtra("task", 0);
        final BaseTask tk = AsynTaskProxy.i().popTask(id);
        final String rs = data.getStringExtra("data");
        if (tk != null && rs != null){

            VMCallbackTask vmc = null;
            if (tk instanceof VMCallbackTask){
                vmc = (VMCallbackTask)tk;
            }

            // Only a VMCallbackTask in array callback mode receives a parsed MoArray. Every other
            // task gets the raw string.
            if (vmc != null && vmc.isArrayCallbackMode()){
                final MoArray array = new MoArray();
                // A ParseException is caught here, and whatever the array holds is still set on
                // the task.
                try{
                    array.parse(rs);
                }
                catch(ParseException e){
                }
                tk.setObject(array);
            }
            else{
                tk.setString(rs);
            }
            tk.perform();
            tk.clear();
        }
    }

    public final static void prcResult(final int requestCode, final int resultCode, final Intent data, final Activity act){
        // Any result other than RESULT_CANCELED is handled. Request codes without a case, such as
        // CHOOSE_EMAIL, are ignored.
        if (resultCode != Activity.RESULT_CANCELED){

            switch(requestCode){
                case MainActivity.TAKE_SNAPSHOT:
                    prcCapture(data, act);
                    break;
                case MainActivity.SELECT_IMAGE:
                    prcSelImage(data, act);
                    break;
                case MainActivity.SELECT_FILE:
                    prcSelFile(data, act);
                    break;
                case MainActivity.CHOOSE_MOBILE:
                    prcSelMobile(data, act);
                    break;
                case MainActivity.CHOOSE_CONTACT:
                case MainActivity.CHOOSE_MUL_CONTACT:
                    prcSelSingleContact(data, act);
                    break;
                case MainActivity.RECORD_AUDIO:
                    prcRecordAudio(data, act);
                    break;
                case MainActivity.SELECT_FRIEND:
                    prcSelFriend(data, act);
                    break;
            }
        }
    }

    public static final void ShowMainActivity(final Context ctx) {
        // With no live MainActivity, the caller's context starts it, and FLAG_ACTIVITY_NEW_TASK
        // lets a non-Activity context do so. Otherwise the live instance starts it, and setFlags
        // replaces any flags on the new intent.
        if (MainActivity.i() == null) {
            final Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
        else {
            final Intent st = new Intent(StaticReg.appCtx, MainActivity.class);
            st.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.i().startActivity(st);
        }
    }
}
