/*
 * Runs a full-screen camera capture screen. onResume opens the camera and passes its supported
 * preview and picture sizes to an inner view group, whose measure pass picks the sizes; each
 * surface change then calls setupCamera to apply them and start the preview. The button, the
 * camera key or the centre key calls snapShot, which shoots at once if the last autofocus
 * succeeded, or otherwise focuses first and shoots from the focus callback. The picture callback
 * writes the JPEG bytes to the intent's output file or a temporary capture file, then finishes
 * with RESULT_OK. onPause stops and releases the camera and removes the views.
 */
package fentario.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import fentario.android.log.MoLog;
import fentario.android.media.MediaProxy;
import fentario.android.sys.MetaData;
import fentario.android.sys.TSLProxy;

public class CameraActivity extends Activity implements View.OnClickListener {
	
	private static final String LOG_TAG = "MOCAMERA";
	
	public static final String ACTION_CAPTURE = "fentario.android.activity.CameraActivity.CAPTURE";
	public static final String EXT_FILENAME = "ext_filename";
		
	private CameraPreview fPreview = null;
	private SurfaceHolder fSurfaceHolder = null;
	private Camera fCamera = null;
	
	/**
	 * True only from startPreview until a picture is requested or the activity pauses; the key,
	 * touch and snapshot handlers check it before using the camera.
	 */
	private boolean fInPreview = false;
	/**
	 * Output destination from MediaStore.EXTRA_OUTPUT; when null, the picture goes to the
	 * temporary capture file instead.
	 */
	private Uri fToFile = null;
	List<Size> fSupportedPreviewSizes = null;
	
	/**
	 * fFocusing is set while an autofocus is pending and stops touch from starting another;
	 * fFocused keeps the last autofocus result so snapShot can skip focusing.
	 */
	private boolean fFocusing = false;
	private boolean fFocused = false;
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);		
		
		fPreview = new CameraPreview(this);		
		setContentView(fPreview);		
		fSurfaceHolder = fPreview.Init(this, surfaceCallback, this);
		
		Intent it = getIntent();
		if( it != null ){
			fToFile = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		}
	}	
	
	@Override
	public void onResume(){
		
		super.onResume();
		
		// To initialize the camera instance
		fCamera = Camera.open();
		if( fCamera != null ){
			Parameters params = fCamera.getParameters();
			// The preview's next measure pass turns these lists into mPreviewSize and
			// mPictureSize, which setupCamera reads later.
			fPreview.SetSupportedSizes(params.getSupportedPreviewSizes(), params.getSupportedPictureSizes());
		}
		else
			MoLog.i(LOG_TAG, "can not open camera");
		
		// Views and the surface callback are rebuilt here because onPause cleared them; the
		// returned holder is the one surfaceCreated binds to the camera.
		fSurfaceHolder = fPreview.Init(this, surfaceCallback, this);
		fPreview.requestLayout();
	}
	
	@Override
	public void onPause(){

		// fInPreview is only true after startPreview, so stopPreview runs only on a started
		// preview.
		if( fInPreview && fCamera != null){
			fCamera.stopPreview();
		}
		
		// After release the field is nulled, so every handler treats the camera as absent until
		// the next onResume.
		if( fCamera != null ){
			fCamera.cancelAutoFocus();
			fCamera.release();
			fCamera = null;
		}
		
		fInPreview = false;
		fFocusing = false;
		fPreview.Clear();
		// Without this, surface events after the pause would still reach setupCamera.
		fSurfaceHolder.removeCallback(surfaceCallback);
		fSurfaceHolder = null;
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		boolean _ret = false;
		switch( keyCode ){
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if( fInPreview && fCamera != null ){
				snapShot();
			}			
			// The key is consumed even when no picture can be taken.
			_ret = true;
			break;
			
		default:
			_ret = super.onKeyDown(keyCode, event);
		}
		return _ret;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		boolean _ret = false;
		if( event.getAction() == MotionEvent.ACTION_DOWN ){
			if( !fFocusing && fInPreview && fCamera != null ){
				// A null picture callback makes this a focus-only request that just records the
				// result in fFocused.
				fCamera.autoFocus(new AFCallback(null));							
			}
			_ret = true;
		}
		else{
			_ret = super.onTouchEvent(event);
		}
		return _ret;
	}

	
	@Override
	public void onClick( View v ){
		snapShot();		
	}
	
	private void setupCamera() 
	{
		
		// mPreviewSize stays null until a measure pass has run with supported sizes; the next
		// surfaceChanged retries.
		if( fCamera == null || fPreview.mPreviewSize == null )
			return;
		
		// The running preview is stopped before its parameters are replaced.
		if( fInPreview ){
			fCamera.stopPreview();
			fInPreview = false;
		}
		
		int pwidth = fPreview.mPreviewSize.width;
		int pheight = fPreview.mPreviewSize.height;
		
		// SDK 5 is the threshold for the focus-mode and rotation setters; older levels get the raw
		// "rotation" key.
		boolean _upEclair = MetaData.getSDKInt() >= 5;

		Camera.Parameters parameters = fCamera.getParameters();
		
		
		if( _upEclair ){

			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			parameters.setRotation(90);
		}
		else{
			parameters.set("rotation", "90");
		}	
		
		if( fPreview.getMeasuredHeight() > fPreview.getMeasuredWidth() ){ 

			// Portrait: rotate the display on SDK 8 and later, otherwise swap the preview size.
			if( MetaData.getSDKInt() >= 8 )
			{
				try {
					// Reflection lets the call resolve at run time only; any failure is swallowed
					// and the preview size is still set.
					Method _m = Camera.class.getMethod("setDisplayOrientation", int.class);
					if( _m != null )
						_m.invoke(fCamera, 90);
				} catch (Exception e) {}
				parameters.setPreviewSize(pwidth, pheight);
			}
			else
				parameters.setPreviewSize(pheight, pwidth);
		}
		else 
			parameters.setPreviewSize(pwidth, pheight);
		
		if( fPreview.mPictureSize != null )
			parameters.setPictureSize(fPreview.mPictureSize.width, fPreview.mPictureSize.height);
		parameters.setPictureFormat(ImageFormat.JPEG);
		
		fPreview.requestLayout();
		
		fCamera.setParameters(parameters);
		fCamera.startPreview();
		fInPreview = true;
		
	}
	
	private void snapShot(){
		
		if( fInPreview && fCamera != null ){
			
			// The button shows progress and is disabled so it cannot start another capture.
			Button _btOK = (Button)fPreview.findViewById(CameraPreview.ID_BT_OK);
			_btOK.setText( TSLProxy.trans("Processing...") );
			_btOK.setEnabled(false);
			
			System.gc();
			
			if( fFocused ){
				fCamera.takePicture(null, null, photoCallback);
				fInPreview = false;
			}
			else{
				fFocusing = true;
				fCamera.autoFocus(new AFCallback(photoCallback));				
			}				
		}
		else{
			// With no running preview or camera, a snapshot request ends the activity as
			// cancelled.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback(){

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (fCamera != null) {
					// Binds the holder from the latest Init; a failure is only logged, and the
					// preview then shows nothing.
					fCamera.setPreviewDisplay(fSurfaceHolder);
				}
			} catch (Throwable t) {
				MoLog.e(LOG_TAG, "setPreviewDisplay", t);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Runs after each surface size change, by which time measuring has chosen the sizes.
			setupCamera();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {}		
	};
	
	Camera.PictureCallback photoCallback = new Camera.PictureCallback(){

		public void onPictureTaken(byte[] data, Camera camera) {
			FileOutputStream fos = null;
			boolean _saved = false;
			try {				
				// If writing fails, the error is logged and the activity stays open with the
				// button disabled.
				if( fToFile == null )
					fos = new FileOutputStream(MediaProxy.getTmpCaptureFile());
				else
					fos = new FileOutputStream(new File(fToFile.getPath()));
				
				fos.write(data);
				fos.flush();
				fos.close();
				_saved = true;
			} catch (Throwable ex) {
				MoLog.e(LOG_TAG, "photoCallback", ex);
			}
			finally{
				if( fos != null )
					try {
						fos.close();
					} catch (IOException e) {}
			}
			if( _saved ){
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	/**
	 * Clears fFocusing and stores the focus result; when given a picture callback it takes the
	 * picture whether or not focusing succeeded.
	 */
	class AFCallback implements Camera.AutoFocusCallback{
	
		private Camera.PictureCallback fSnapShot = null;
		
		public AFCallback( Camera.PictureCallback snapshot ){
			fSnapShot = snapshot;
		}
		
		public void onAutoFocus(boolean success, Camera camera) {
			fFocusing = false;
			fFocused = success;
			if( fSnapShot != null && camera != null ){
				camera.takePicture(null, null, fSnapShot);
				fInPreview = false;
			}
		}
	}
	
	class CameraPreview extends ViewGroup{
	
		private static final int ID_BT_OK = 0x00EF1000;
		
		protected SurfaceHolder mHolder;
		
		protected Size mPreviewSize = null;
		protected Size mPictureSize = null;
		
		private List<Size> mSupportedPreviewSizes = null;
		private List<Size> mSupportedPictureSizes = null;
		
		/**
		 * Makes the next onLayout place the freshly added children even if the bounds did not
		 * change.
		 */
		private boolean forceLayout = false;
		
		CameraPreview(Context context){
			super(context);
			
		}
		
		public SurfaceHolder Init( Context context, SurfaceHolder.Callback callback, View.OnClickListener onOK ){			
			
			// Repeated calls replace the old surface and button rather than stacking new ones.
			if( getChildCount() > 0 )
				removeAllViews();	
			
			// The surface is added first so the button is drawn on top of it.
			SurfaceView mSurfaceView = new SurfaceView(context);
			addView(mSurfaceView);
			
			Button btOK = new Button(context);
			btOK.setId(ID_BT_OK);
			btOK.setText(TSLProxy.trans("Take Snapshot"));
			btOK.setOnClickListener(onOK);						
			addView(btOK);						
			
			mHolder = mSurfaceView.getHolder();
			mHolder.addCallback(callback);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			forceLayout();
			forceLayout = true;
			
			return mHolder;
		}
		
		public void SetSupportedSizes( List<Size> preview, List<Size> pic ){
			mSupportedPreviewSizes = preview;
			mSupportedPictureSizes = pic;
			requestLayout();
		}

		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
			int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);
			
			if (mSupportedPreviewSizes != null) {
				// In portrait (width < height) the preview target is rotated; the picture target
				// never is.
				mPreviewSize = getOptimalSize(mSupportedPreviewSizes, width, height, width < height);
			}
			if (mSupportedPictureSizes != null) {
				mPictureSize = getOptimalSize(mSupportedPictureSizes, width, height, false);
			}
			
			View v = findViewById(ID_BT_OK);
			if( v != null ){
				measureChild(v, widthMeasureSpec, widthMeasureSpec);				
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Children are placed only when bounds change or after Init, so later layout passes
			// leave them alone.
			if( (changed || forceLayout) && getChildCount() > 0 ){
							
				final View child = getChildAt(0);
				
				int width = r - l;
				int height = b - t;
				
				child.layout(0, 0, width, height);
				
				View btOK = findViewById(ID_BT_OK);
				if( btOK != null ){
					// The button is centred at the bottom edge; for a width of 480 and a button
					// 200 wide, _left is 140.
					int _left = (width - btOK.getMeasuredWidth())/2;
					btOK.layout(_left, height - btOK.getMeasuredHeight(), _left + btOK.getMeasuredWidth(), height);
				}
				
				forceLayout = false;
			}
		}
		
		/**
		 * Picks the size whose height is closest to the target, using only sizes within 0.1 of the
		 * target aspect ratio, or all sizes if none match. Example: a 480x800 portrait view with
		 * rotate gives target ratio 1.667 and target height 480, so 640x480 (1.333) is skipped and
		 * 800x480 (1.667) wins. Ties keep the earlier entry, and an empty list yields null.
		 */
		private Size getOptimalSize(List<Size> sizes, int w, int h, boolean rotate) {
			if (sizes == null)
				return null;
			
			final double ASPECT_TOLERANCE = 0.1;
			double targetRatio = rotate ? ((double) h / w) : ((double) w / h);
			int targetHeight = rotate ? w : h;
			
			Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			
			for (Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if( Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE )
					continue;
				
				if( Math.abs(size.height - targetHeight) < minDiff ){
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			if( optimalSize == null ){
				minDiff = Double.MAX_VALUE;
				for( Size size : sizes ){
					if( Math.abs(size.height - targetHeight) < minDiff ){
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			
			return optimalSize;
		}
		
		/**
		 * Init must run again before the preview can be shown.
		 */
		public void Clear(){
			removeAllViews();
			mHolder = null;
		}
	}
}
