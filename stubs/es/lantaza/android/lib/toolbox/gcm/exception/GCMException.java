/* Stand-in for the maker's toolbox library (GCM push module): its error, written from its callers. */
package es.lantaza.android.lib.toolbox.gcm.exception;

public class GCMException extends Exception {

	public GCMException(String message) {
		super(message);
	}
}
