/* Stand-in for the maker's toolbox library (Drive module): the file creation callback, written
 * from its callers. */
package es.lantaza.android.lib.toolbox.drive.callback;

import android.content.Context;

/** Run by TBDrive after saving a file; errorCode 0 is success. */
public abstract class TBDriveFileCreationOpCallback {

	public Context context;
	public int errorCode;
	public String errorMessage, errorDetails;

	public TBDriveFileCreationOpCallback(Context context) {
		this.context = context;
	}

	public abstract void doWork();
}
