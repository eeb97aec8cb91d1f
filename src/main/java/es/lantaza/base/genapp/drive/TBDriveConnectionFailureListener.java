/*
 * Logs the error code of a failed Drive connection at error level; a successful connection result
 * produces no output.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;
import android.util.Log;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveConnectionCallback;

public class TBDriveConnectionFailureListener  extends TBDriveConnectionCallback{
	
	private final static String TAG = "TBDrive Connect";
	
	public TBDriveConnectionFailureListener(Context context) {
		super(context);
	}
	
	@Override
	public void doWork(){
	    // connResult is inherited from the base callback and is not set here.
	    if (!connResult.isSuccess()) {
           Log.e(TAG, "Code: " + connResult.getErrorCode());
       }
       
	}
	
}
