/*
 * Drive file-open callback whose work hook is empty, so it does nothing with the opened file.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveFileOpenCallback;

public class TBDriveFileOpenListener extends TBDriveFileOpenCallback{
	
	public TBDriveFileOpenListener(Context context) {
		super(context);
	}
	
	@Override
	public void doWork(){
		//Do whatever here
	}
	
}
