/*
 * Runs in two stages. The first perform opens PhotoPreviewActivity for the file in obj and
 * registers this task with AsynTaskProxy so the activity can find it by id. The second perform,
 * called after the user enters a title, starts the upload through PhotoProxy and completes through
 * the parent class.
 */
package fentario.android.photo;

import android.content.Intent;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.vm.VMCallbackTask;

public class NewPhotoUploadTask extends VMCallbackTask implements IPhoto {
	private String title = null;
	
	private String album = null;
	private String file = null;
	private byte stage = 0; // 0: preview 1: upload

	public NewPhotoUploadTask(int involveid, int startid, int timeout, String aid) {
		super(involveid, startid, timeout);
		album = aid;
	}

	@Override
	public final void setTitle(String title) { this.title = title; }


	@Override
	public void perform() {
		// obj holds the file path and is read again on each stage.
		file = (String) obj;
		if (0 == stage) {
			stage = 1;
			Intent inet = new Intent(MainActivity.i(), PhotoPreviewActivity.class);
			// Registered before the activity starts, because the activity looks the task up by the
			// id passed in TASK_ID.
			AsynTaskProxy.i().addTask(this);
			inet.putExtra(PhotoPreviewActivity.FILE, file);
			inet.putExtra(PhotoPreviewActivity.TASK_ID, getId());
			inet.putExtra(PhotoPreviewActivity.HAS_HEADER, arg == 16646145);
			MainActivity.i().startActivity(inet);
		} else {
			PhotoProxy.startTask(album, title, file, arg == 16646145);
			// arg and str are overwritten with 1 and the title before super.perform() reports
			// completion.
			arg = 1;
			str = title;
			super.perform();
		}
	}
}
