package es.lantaza.base.genapp.updates;

/**
 * Envelope of the update server's answer, mapped by Gson. Only the error code is read here;
 * 200 means the "data" part can be read with ApplicationInfo.
 */
public class Response {

	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}
}
