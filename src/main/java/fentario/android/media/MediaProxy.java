/*
 * Launches camera, recorder, picker, contact and viewer activities from MainActivity, and reads
 * image thumbnails from the media store. Each launcher starts for a result with its own request
 * code: 1 capture, 2 image, 3 audio, video or any media, 4 phone, 5 email, 6 contact and 8
 * recording. The result therefore comes back to MainActivity keyed by that code. captureImage
 * stores the target file path in shared static state, which getTmpCaptureFile returns afterwards.
 */
package fentario.android.media;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;

import fentario.android.MainActivity;
import fentario.android.FentarioApp;
import fentario.android.StaticReg;
import fentario.android.activity.CameraActivity;
import fentario.android.contact.ContactProxy;

public class MediaProxy {
	/**
	 * Null until the first captureImage call; each capture overwrites it, so only the latest
	 * target is kept.
	 */
	private static String captureTmpFile = null;
	private static Uri tmpUri = null;

	private static final String IMAGE_SELECTION_MIME = "image/*";

	public static final String getTmpCaptureFile(){
		return captureTmpFile;
	}

	public static final void captureImage(boolean buildIn) {
		long pid = System.currentTimeMillis();
		// Names the file from the current time in milliseconds, for example 12345.jpg for pid
		// 12345, under FentarioApp.outFolder.
		File f = new File(FentarioApp.outFolder, String.format("%d.jpg", pid));
		captureTmpFile = f.getAbsolutePath();
		tmpUri = Uri.fromFile(f);

		Intent intent = null;
		// buildIn true sends the request to the in-app CameraActivity with a custom action; false
		// uses the system camera. Both receive the same output Uri.
		if (buildIn) {
			intent = new Intent(StaticReg.appCtx, CameraActivity.class);
			intent.setAction("fentario.android.activity.CameraActivity.CAPTURE");
		} else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
		MainActivity.i().startActivityForResult(intent, 1);
	}

	public static final void recordAudio() {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		MainActivity.i().startActivityForResult(intent, 8);
	}

	public static final void selectImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(IMAGE_SELECTION_MIME);

		MainActivity.i().startActivityForResult(intent, 2);
	}

	public static final void selectAudio() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/audio");

		MainActivity.i().startActivityForResult(intent, 3);
	}

	public static final void selectVedio() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/video");

		MainActivity.i().startActivityForResult(intent, 3);
	}

	public static final void selectMedia() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		MainActivity.i().startActivityForResult(intent, 3);
	}

	public static final void setlectMobile() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactProxy.getPhoneNumberURI());

		MainActivity.i().startActivityForResult(intent, 4);
	}

	public static final void setlectEmail() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactProxy.getEmailURI());

		MainActivity.i().startActivityForResult(intent, 5);
	}

	public static final void setlectContact() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactProxy.getContactURI());

		MainActivity.i().startActivityForResult(intent, 6);
	}

	/**
	 * fn is parsed as a URI string, and mime tells the system which app can play it.
	 */
	public static final void playAudio(String fn, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri uri = Uri.parse(fn);
		intent.setDataAndType(uri, mime);
		MainActivity.i().startActivity(intent);
	}

	public static final void viewFile(String fn){
		Uri uri = Uri.parse(fn);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		MainActivity.i().startActivity(intent);
	}

	/**
	 * Returns the whole file behind the first mini thumbnail row for the image id, sized by
	 * available(). Returns null when no row exists or opening the file fails; the cursor is closed
	 * in both cases.
	 */
	public static final byte[] getImageThumbnail(long id){
		Cursor cur = MediaStore.Images.Thumbnails.queryMiniThumbnail(StaticReg.appCtx.getContentResolver(), id,
				MediaStore.Images.Thumbnails.MINI_KIND, null);

		byte[] data = null;

		if(cur.moveToNext()){
			int col = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			String fn = cur.getString(col);
			try {
				FileInputStream fis = new FileInputStream(fn);
				int len = fis.available();
				data = new byte[len];
				fis.read(data, 0, len);
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		cur.close();
		return data;
	}
}
