/*
 * Runs a photo upload in two steps, with a null fFile marking the first. The first perform takes
 * the file path from obj and registers the task with the task proxy. It then opens the preview
 * activity with the file, the task id and a header flag, which is true when arg equals a fixed
 * constant. A later perform passes the title set through setTitle, the header flag and the file to
 * the feeds adapter, then clears the task.
 */
package fentario.android.feeds2;

import android.content.Intent;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.photo.IPhoto;
import fentario.android.photo.PhotoPreviewActivity;

public class UploadPhotoTask extends BaseTask implements IPhoto {
	private String fFile = null;
	private String fTitle = "";

	public UploadPhotoTask() {
		super(16711681);
	}

	@Override
	public void perform() {
		if (fFile == null) {
			fFile = (String) obj;
			Intent inet = new Intent(MainActivity.i(), PhotoPreviewActivity.class);
			AsynTaskProxy.i().addTask(this);
			inet.putExtra("fname", fFile);
			inet.putExtra("tid", getId());
			inet.putExtra("hasheader", arg == 16646145);
			MainActivity.i().startActivity(inet);
		} else {
			FeedsAdapter.I().OnTakenPhoto(fTitle, arg == 16646145 ? true : false, fFile);
			clear();
		}
	}

	@Override
	public void setTitle(String title) {
		fTitle = title;
	}
}
