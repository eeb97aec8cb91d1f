package es.lantaza.base.genapp.barcodescan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Generic QR-Code scanner based on the ZBar library.
 *
 */
public class ActivityQrCodeScanner extends Activity {

	//Intent extras info
	public static final int INTENT_EXTRA_CODE_READER_REQUESTCODE = 6969;
	/**
	 * Callers use request code 6969 and read the code and its type name from these two extras.
	 */
	public static final String INTENT_EXTRA_CODE_READ_RESULT = "code";
	public static final String INTENT_EXTRA_CODE_READ_TYPE = "code_type";
	
	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
	    // Returns null when no camera can be opened, for example when another app holds it.
	    // Callers must handle null.
	    Camera c = null;
	    try {
	        c = Camera.open();
	    }
	    catch (Exception e){
	    }
	    
	    return c;
	}
	
	private Camera mCamera;
    private CameraPreview mPreview;
    private Handler mAutoFocusHandler;

    private ImageScanner mImageScanner;
    private boolean mPreviewing = true;

 // Load native library for QR code scanner
 	static
 	{
 		// Runs once when the class loads, before any ZBar class is used.
 		System.loadLibrary("iconv");
 	}
	 	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);

        mAutoFocusHandler = new Handler();
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        mImageScanner = new ImageScanner();

        mPreview = new CameraPreview(this, mCamera, mPreviewCallback, mAutoFocusCallback);
        FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
        // Index 0 puts the preview beneath any other children of the frame.
        preview.addView(mPreview, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released before finishing so other apps can use it. Without a scan, the
        // result stays RESULT_CANCELED.
        releaseCamera();
     // The scanner closes itself when paused.
		finish();
    }

    /**
     * Fills the result with the scanned code type and value and closes the scanner. 
     * @param code
     * @param codeType
     */
    private void onQrCodeScanned(String code, int codeType){   	
    	Intent intent = new Intent();
    	intent.putExtra(INTENT_EXTRA_CODE_READ_RESULT, code);
		intent.putExtra(INTENT_EXTRA_CODE_READ_TYPE, getCodeTypeName(codeType));
		setResult(Activity.RESULT_OK, intent);
		finish();
    }
    
    /**
     * Obtains and readable name from the read code type from the barcode reader.
     * @param codeType
     * @return
     */
    private String getCodeTypeName(int codeType){
    	// Types not listed here give a null name, which is then put in the result extra as is.
    	String codeTypeName = null;
    	
    	if(codeType==Symbol.CODE128) codeTypeName = "CODE128";
		else if(codeType==Symbol.CODE39) codeTypeName = "CODE39";
		else if(codeType==Symbol.CODE93) codeTypeName = "CODE93";
		else if(codeType==Symbol.DATABAR) codeTypeName = "DATABAR";
		else if(codeType==Symbol.DATABAR_EXP) codeTypeName = "DATABAR_EXP";
		else if(codeType==Symbol.EAN13) codeTypeName = "EAN13";
		else if(codeType==Symbol.EAN8) codeTypeName = "EAN8";
		else if(codeType==Symbol.I25) codeTypeName = "I25";
		else if(codeType==Symbol.ISBN10) codeTypeName = "ISBN10";
		else if(codeType==Symbol.ISBN13) codeTypeName = "ISBN13";
		else if(codeType==Symbol.PARTIAL) codeTypeName = "PARTIAL";
		else if(codeType==Symbol.PDF417) codeTypeName = "PDF417";
		else if(codeType==Symbol.QRCODE) codeTypeName = "QRCODE";
		else if(codeType==Symbol.UPCA) codeTypeName = "UPCA";
		else if(codeType==Symbol.UPCE) codeTypeName = "UPCE";
		else if(codeType==Symbol.CODABAR) codeTypeName = "CODABAR";
		else if(codeType==Symbol.NONE) codeTypeName = "NONE";
		
		return codeTypeName;
    }

    /**
	 * Barcode scanned sound
	 */
	private void playSound(){
		ToolBox.media_soundPlay(this, R.raw.beep);
	}
	
	/**
	 * Barcode scanned vibrate
	 */
	private void vibrate(){
		ToolBox.device_vibrate(this, 1000);
	}
	
	/** Call back to execute autofocus (when supported) */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules another focus 1 s after each one completes. The loop stops once
            // mPreviewing is false.
            mAutoFocusHandler.postDelayed(mDoAutoFocus, 1000);
        }
    };
    
    /** Perfoms the autofocus action */
	private Runnable mDoAutoFocus = new Runnable() {
	    @Override
		public void run() {
	        if (mPreviewing)
	            mCamera.autoFocus(mAutoFocusCallback);
	    }
	};
    
    /** Release current camera (if posible) */
    private void releaseCamera(){
        if (mCamera != null){
        	// Cleared first so a pending autofocus runnable does not touch the camera after
        	// release.
        	mPreviewing = false;
        	mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }
    
    /** Preview callback for scanning barcodes from the camera */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit greyscale. ZBar reads width*height bytes, which in the default NV21
            // preview format are the luminance plane.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // Disable all symbologies and enable only EAN-13
            mImageScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
            mImageScanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);

            // A density of 1 scans every row and column.
            mImageScanner.setConfig(0, Config.X_DENSITY, 1);
            mImageScanner.setConfig(0, Config.Y_DENSITY, 1);

            int result = mImageScanner.scanImage(barcode);

            // A non-zero result means at least one symbol was decoded.
            if (result != 0) {
            	// Preview and callbacks stop before the result is handled, so later frames cannot
            	// return a second result.
            	mPreviewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                SymbolSet syms = mImageScanner.getResults();
                if(!syms.isEmpty()){
                	//Notify the scan
    				vibrate();
    				playSound();
                	
	    			// Only the first decoded symbol is returned.
	    			Symbol scanResult = syms.iterator().next();
	                //Return scan result
					onQrCodeScanned(scanResult.getData(), scanResult.getType());
                }
            }
        	
        }
    };
}
