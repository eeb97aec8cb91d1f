/*
 * Logs the outcome of a Drive file creation under the "Preferences" tag, at info level on success
 * and error level otherwise.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;
import android.util.Log;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveFileCreationOpCallback;

public class TBDriveFileCreationListener extends TBDriveFileCreationOpCallback{
	
	public TBDriveFileCreationListener(Context context) {
		super(context);
	}
	
	@Override
	public void doWork(){

		// Only an errorCode of zero counts as success; any other value logs the code, message and
		// details joined by slashes.
		if(this.errorCode==0){
			Log.i("Preferences", "Saved in cloud.");			
		}else{
			Log.e("Preferences", "Not saved in cloud. Error: "
										+this.errorCode+"/"+this.errorMessage+"/"+this.errorDetails);
		}
		
	}
}
