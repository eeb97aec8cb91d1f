/* Stand-in for the maker's toolbox library (Drive module): the connection callback, written from
 * its callers. */
package es.lantaza.android.lib.toolbox.drive.callback;

import android.content.Context;

/** Run by TBDrive on connection, connection failure (connResult) and suspension (cause name). */
public abstract class TBDriveConnectionCallback {

	public Context context;
	public ConnectionResult connResult;
	public String connectionSuspendedCauseName;

	public TBDriveConnectionCallback(Context context) {
		this.context = context;
	}

	public abstract void doWork();

	/** Outcome of a connection: error code 0 is success. */
	public static class ConnectionResult {
		private final int errorCode;

		public ConnectionResult(int errorCode) {
			this.errorCode = errorCode;
		}

		public boolean isSuccess() { return errorCode == 0; }
		public int getErrorCode() { return errorCode; }
	}
}
