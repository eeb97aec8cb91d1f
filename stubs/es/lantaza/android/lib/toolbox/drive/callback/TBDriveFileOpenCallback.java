/* Stand-in for the maker's toolbox library (Drive module): the file open callback, written from
 * its callers. */
package es.lantaza.android.lib.toolbox.drive.callback;

import android.content.Context;

/** Run by TBDrive.async_getFileContents once the file is read. */
public abstract class TBDriveFileOpenCallback {

	public Context context;

	public TBDriveFileOpenCallback(Context context) {
		this.context = context;
	}

	public abstract void doWork();
}
