/*
 * Saves a bitmap as a JPEG in the app's output folder. perform compresses it at the configured
 * quality and writes it to a file named by the current time. It then refreshes the media listing
 * and shows a note naming the file, or shows a failure note if anything throws.
 */
package fentario.android.asyntask.im;

import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;

import fentario.android.FentarioApp;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SaveImageTask extends BaseTask {

	public static final String SUCCESS_TIP = TSLProxy
			.trans("The image %s has been saved to your external storage.");
	public static final String FAIL_TIP = TSLProxy
			.trans("The image save operation failed.");

	private Bitmap bmp = null;

	public SaveImageTask(Bitmap bm) {
		super(0);
		bmp = bm;
	}
	
	final private String getFileName() {
		// A time value of 123456 yields IMG_123456.jpg, so two saves with the same time value
		// write to the same file.
		return String.format("IMG_%d.jpg", Util.getCurtime());
	}

	public void perform() {
		if (bmp != null) {
			byte[] data = Util.compressBitmap(bmp,
					ConfigProxy.imgFetchQuality);

			String fileName = getFileName();
			String filePath = FentarioApp.outFolder + fileName;
			
			try {
				File file = new File(filePath);
				if (!file.exists()) {
					file.createNewFile();
				}

				RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
				try {
					raf.seek(0);
					raf.write(data);
					// Setting the length cuts off any longer leftover content, so an existing file
					// ends exactly where the new data ends.
					raf.setLength(data.length);
				} finally {
					raf.close();
				}
				SystemProxy.updateOutputMedia();

				CMDWrapper.showNote(String.format(SUCCESS_TIP, fileName));
			} catch (Exception e) {
				CMDWrapper.showNote(FAIL_TIP);
			}
		}
	}

	public void clear() {
		bmp = null;
		super.clear();
	}
}
