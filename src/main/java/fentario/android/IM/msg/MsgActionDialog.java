/*
 * Builds a list dialog for one chat message and carries out the chosen action on a single data
 * string. GetDialog pairs label strings with action codes by index. onClick maps the tapped
 * position back to a code and does one of four things: copies the text to the clipboard, runs it
 * as a moapp: command, publishes a cached image path for a later paste, or copies the cached image
 * into the output folder.
 */
package fentario.android.IM.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import fentario.android.IM.data.IMCache;
import fentario.android.MainActivity;
import fentario.android.FentarioApp;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.local.dialog.ImgSrcChooser;
import fentario.android.log.MoLog;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class MsgActionDialog implements DialogInterface.OnClickListener{
	public static final int ACT_CANCEL = 0;
	public static final int ACT_COPY_TXT = 1;  //fData is text message
	public static final int ACT_SAVE_IM_IMAGE = 2;  //fdata is image name in im cache
	public static final int ACT_COPY_IM_IMAGE = 3;  //fdata is image name in im cache
	public static final int ACT_VIEW = 4; //open fData as a moapp: command
	/**
	 * Payload whose meaning depends on the action: message text, an image name in the IM cache, or
	 * a command. ACT_VIEW may rewrite it in place.
	 */
	private String fData = "";
	/**
	 * Action codes that run parallel to the label array given to GetDialog, so the item at
	 * position i triggers fActions[i].
	 */
	private int[] fActions = null;
	private MsgActionDialog(String data, int[] acts){
		this.fData = data;
		this.fActions = acts;
	}
	/**
	 * Names the saved copy after the current time, e.g. a time value of 1234 gives IMG_1234.jpg.
	 * Two saves with the same time value would target the same file.
	 */
	private final String getFileName(){
		return String.format("IMG_%d.jpg", Util.getCurtime());
	}
	/**
	 * A null context falls back to the main activity. actStrs and acts must line up by index,
	 * because onClick uses the item position to index acts.
	 */
	public static AlertDialog GetDialog(Context ctx, String data, String[] actStrs, int[] acts){
		MsgActionDialog dialog = new MsgActionDialog(data,acts);
		AlertDialog.Builder bd = new AlertDialog.Builder(ctx==null?MainActivity.i():ctx);
		bd.setItems(actStrs, dialog);
		return bd.create();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positions outside the action array are ignored, so labels beyond the length of acts do
		// nothing.
		if(which>=0&&which<fActions.length){
			int act = this.fActions[which];
			switch(act){
			case ACT_COPY_TXT:{
				if(!StringUtils.isEmpty(fData))
					ServiceProxy.getClipboard().setText(fData);
				break;			
			}
			case ACT_VIEW:{
				if(!StringUtils.isEmpty(fData)){
					// The prefix is stored back into fData, so a repeated click does not add it
					// twice; e.g. "chat 5" becomes "moapp:chat 5".
					if(!fData.startsWith("moapp:"))
						fData = "moapp:" + fData;
					CMDWrapper.executeCmds(0, this.fData, null, 0);
				}
				break;			
			}
			case ACT_COPY_IM_IMAGE:{
				if(StringUtils.isEmpty(fData)){
					CMDWrapper.showNote(TSLProxy.trans("Unable to copy this picture"));
					break;
				}
				// Resolves the cache name to a path under the app's private files directory. No
				// bytes are copied here; only the path is published for the image chooser's paste
				// step.
				String fname = StaticReg.appCtx.getFilesDir().getAbsolutePath()
								+ File.separator + IMCache.gInstance.toCacheName(fData);
				File ff = new File(fname);
				if(!ff.exists()){
					CMDWrapper.showNote(TSLProxy.trans("Unable to copy this picture"));
					break;
				}
				ImgSrcChooser.gOnClipboardFileName = fname;
				// Tells the reader of the clipboard path that the file has no extra header data.
				ImgSrcChooser.gCopiedImageHasHeader = false;
				break;			
			}
			case ACT_SAVE_IM_IMAGE:{
				if(StringUtils.isEmpty(fData))
					break;
				// Null means the cached file could not be opened. This failure is only logged,
				// with no note shown to the user.
				FileInputStream fin = IMCache.gInstance.readCacheF(fData);
				if(null == fin){
					MoLog.e("MsgActionDialog", "fnf:" + fData);
					break;
				}
				FileChannel src = null;
				try{
					src = fin.getChannel();
		            String fTo = FentarioApp.outFolder + this.getFileName();
		            File fOut = new File(fTo);
		            if(!fOut.exists())
		            	fOut.createNewFile();
		            FileOutputStream fOs = null;
		            FileChannel dst = null;
		            try {
		                fOs = new FileOutputStream(fOut);
		                dst = fOs.getChannel();
		                // Copies the whole source channel into the new file, starting at offset 0.
		                dst.transferFrom(src, 0, src.size());
		                // On success the streams are closed and nulled so the finally block does
		                // not close them again. The media rescan and note happen only after the
		                // file is fully written and closed.
		                if (dst != null) {
		                    dst.close();
		                    dst = null;
		                }
		                if(fOs!=null){
		                	fOs.close();
		                	fOs = null;
		                }
		                SystemProxy.updateOutputMedia();
		                CMDWrapper.showNote(String.format(TSLProxy.trans("The image %s has been saved to your external storage."), fTo));
		            } catch (Throwable e) {
		            	MoLog.e("MsgActionDialog", "save failed:" + fTo + " " + e.getMessage());
		            	CMDWrapper.showNote(TSLProxy.trans("Unable to save this picture"));
		            }finally{
						// Closes whatever the inner try left open after an exception. An
						// IOException thrown here falls to the outer catch.
						if (dst != null) {
		                    dst.close();
		                }
		                if(fOs!=null){
		                	fOs.close();
		                }
		            }
		    	} catch (Throwable e) {
		    		// Reached when opening the channel, creating the file, or the inner finally's
		    		// closes throw.
		    		MoLog.e("MsgActionDialog", e.getMessage());
		    		CMDWrapper.showNote(TSLProxy.trans("Unable to save this picture"));
		    	}finally{
		    		try {
		    			 // The input stream from readCacheF is closed on every path, and close
		    			 // errors are ignored.
		    			 if (src != null) {
				                src.close();
				          }
				          fin.close();
		    		} catch (IOException e) {
					}
		    	}
				break;			
			}
			default:
				break;
			}
		}
	}
}
