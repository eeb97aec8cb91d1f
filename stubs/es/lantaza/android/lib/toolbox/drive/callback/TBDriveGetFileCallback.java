/* Stand-in for the maker's toolbox library (Drive module): the get-file callback, written from its
 * callers. */
package es.lantaza.android.lib.toolbox.drive.callback;

import java.io.File;

import android.content.Context;

/** Run with the file got in driveFile (a file of TBDrive's local "cloud" folder). */
public abstract class TBDriveGetFileCallback {

	public Context context;
	public File driveFile;

	public TBDriveGetFileCallback(Context context) {
		this.context = context;
	}

	public abstract void doWork();
}
