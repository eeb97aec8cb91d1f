/* Stand-in for Google Play services Drive (com.google.android.gms.drive.DriveFile), which is not
 * served: only the download progress listener the code names. */
package com.google.android.gms.drive;

public interface DriveFile {

	interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}
}
