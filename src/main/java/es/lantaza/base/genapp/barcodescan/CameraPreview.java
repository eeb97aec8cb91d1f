package es.lantaza.base.genapp.barcodescan;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import es.lantaza.base.genapp.Constants;

/**
 * Surface that shows the camera preview for ActivityQrCodeScanner. Each preview frame goes to
 * the given PreviewCallback, and the first autofocus is started with the given
 * AutoFocusCallback (which schedules the next ones).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private PreviewCallback mPreviewCallback;
	private AutoFocusCallback mAutoFocusCallback;

	/**
	 * @param camera may be null (no camera could be opened): the preview then stays empty.
	 */
	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;

		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	/**
	 * The surface changed its size or format: the preview is restarted on it.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}

	private void startPreview(SurfaceHolder holder){
		if(mCamera==null) return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error starting camera preview ["+e.getMessage()+"]", e);
		}
	}

	/**
	 * The activity may have released the camera already (it does on pause), so errors are only
	 * logged.
	 */
	private void stopPreview(){
		if(mCamera==null) return;
		try {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		} catch (Exception e) {
			Log.d(Constants.TAG, "Camera preview not stopped ["+e.getMessage()+"]");
		}
	}
}
