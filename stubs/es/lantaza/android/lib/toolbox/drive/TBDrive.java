/* Stand-in for the maker's toolbox library (Drive module), written from its callers. There is no
 * Google Drive behind it: the "cloud" is the folder "drive" in the app's own files. */
package es.lantaza.android.lib.toolbox.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.drive.DriveFile;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveConnectionCallback;
import es.lantaza.android.lib.toolbox.drive.callback.TBDriveFileCreationOpCallback;
import es.lantaza.android.lib.toolbox.drive.callback.TBDriveFileOpenCallback;

/**
 * Cloud storage of an app. Results reach the given Handler as a Message whose what is a
 * CloudOperationResult ordinal and whose obj is the content (OK_LOAD) or the error text.
 */
public class TBDrive {

	private static final String TAG = "TBDrive";
	/** Request code of a connection resolution; its RESULT_OK makes drive_checkForResolutionResult connect again. */
	public static final int REQUEST_CODE_RESOLUTION = 1;
	/** Connection error code when the folder cannot be made. */
	private static final int INTERNAL_ERROR = 8;

	/** What a cloud operation ended in. */
	public enum CloudOperationResult {
		OK_SAVE, OK_LOAD, LOAD_ERROR, WRITE_ERROR, NOT_EXISTS;

		public static CloudOperationResult getCloudOperationResult(int what) {
			return values()[what];
		}
	}

	private final File folder;
	private final TBDriveConnectionCallback onFailure, onConnected, onSuspended;

	private TBDrive(Context context, TBDriveConnectionCallback onFailure, TBDriveConnectionCallback onConnected,
			TBDriveConnectionCallback onSuspended) {
		this.folder = new File(context.getFilesDir(), "drive");
		this.onFailure = onFailure;
		this.onConnected = onConnected;
		this.onSuspended = onSuspended;
	}

	public static TBDrive getInstance(Context context, TBDriveConnectionCallback onConnectionFailure,
			TBDriveConnectionCallback onConnected, TBDriveConnectionCallback onConnectionSuspended) {
		return new TBDrive(context, onConnectionFailure, onConnected, onConnectionSuspended);
	}

	/** Connects: makes the folder and runs the connected (or failure) callback. */
	public void drive_connect() {
		TBDriveConnectionCallback callback = folder.isDirectory() || folder.mkdirs() ? onConnected : onFailure;
		callback.connResult = new TBDriveConnectionCallback.ConnectionResult(callback == onConnected ? 0 : INTERNAL_ERROR);
		callback.doWork();
	}

	/** Disconnects, reported to the suspension callback. */
	public void drive_onPause() {
		onSuspended.connectionSuspendedCauseName = "CAUSE_SERVICE_DISCONNECTED";
		onSuspended.doWork();
	}

	public void drive_checkForResolutionResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) drive_connect();
	}

	/** Writes data to the file (appending or not), then runs callback and answers handler. */
	public void saveStringDataInCloud(String data, String fileName, TBDriveFileCreationOpCallback callback,
			Handler handler, boolean append) {
		try {
			folder.mkdirs();
			try (OutputStream out = new FileOutputStream(new File(folder, fileName), append)) {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			callback.errorCode = 0;
			answer(handler, CloudOperationResult.OK_SAVE, null);
		} catch (IOException e) {
			callback.errorCode = INTERNAL_ERROR;
			callback.errorMessage = e.getMessage();
			callback.errorDetails = e.toString();
			answer(handler, CloudOperationResult.WRITE_ERROR, e.getMessage());
		}
		callback.doWork();
	}

	/** Answers handler with the file's text (OK_LOAD), NOT_EXISTS or LOAD_ERROR. */
	public void getStringDataFromCloud(String fileName, Handler handler) {
		File file = new File(folder, fileName);
		if (!file.exists()) {
			answer(handler, CloudOperationResult.NOT_EXISTS, null);
			return;
		}
		try {
			answer(handler, CloudOperationResult.OK_LOAD, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			answer(handler, CloudOperationResult.LOAD_ERROR, e.getMessage());
		}
	}

	/** Reports the file's size to the progress listener, then runs the open callback. */
	public void async_getFileContents(File driveFile, int mode, DriveFile.DownloadProgressListener listener,
			TBDriveFileOpenCallback callback) {
		listener.onProgress(driveFile.length(), driveFile.length());
		callback.doWork();
	}

	private static void answer(Handler handler, CloudOperationResult result, String content) {
		Log.d(TAG, result + (content != null ? ": " + content : ""));
		Message.obtain(handler, result.ordinal(), content).sendToTarget();
	}
}
