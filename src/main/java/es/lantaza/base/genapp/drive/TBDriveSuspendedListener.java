/*
 * Logs the inherited connectionSuspendedCauseName at error level under the shared "TBDrive
 * Connect" tag when its work hook runs.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;
import android.util.Log;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveConnectionCallback;

public class TBDriveSuspendedListener extends TBDriveConnectionCallback{
	
	private final static String TAG = "TBDrive Connect";
	
	public TBDriveSuspendedListener(Context context) {
		super(context);
	}
	
	@Override
	public void doWork(){
		Log.e(TAG, "Suspension cause: "+connectionSuspendedCauseName);
	}
	
}
