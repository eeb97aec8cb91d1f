/*
 * Once a Drive file is obtained, requests its contents through the application-wide tbDrive
 * instance, logging download progress and passing a TBDriveFileOpenListener as the final callback.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.drive.DriveFile;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveGetFileCallback;
import es.lantaza.base.genapp.ApplicationBase;

public class TBDriveGetFileListener  extends TBDriveGetFileCallback{
	
	public TBDriveGetFileListener(Context context) {
		super(context);
	}

	/**
	 * The cast requires the application context to be an ApplicationBase; any other type throws a
	 * ClassCastException.
	 */
	@Override
	public void doWork() {
		// Then get the contents of the file.
		((ApplicationBase)context.getApplicationContext()).tbDrive.async_getFileContents(
					driveFile, 
					536870912,
					new DriveFile.DownloadProgressListener() {
						@Override
						public void onProgress(long bytesDownloaded, long bytesExpected) {
							Log.i("TBDriveAppTest", "loading file... "+bytesDownloaded+"/"+bytesExpected);
						}
					},
					new TBDriveFileOpenListener(context));
	}

}
