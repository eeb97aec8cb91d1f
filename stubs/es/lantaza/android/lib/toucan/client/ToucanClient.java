/* Stand-in for the maker's Toucan push server client, written from its callers. It sends nothing:
 * each request is logged and recorded in the app's preferences file "toucan_client" (key: the
 * operation, value: its arguments as text), so it can be checked. */
package es.lantaza.android.lib.toucan.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class ToucanClient {

	private static final String TAG = "ToucanClient";

	/** Told what was recorded for each request. */
	public interface ResponseCallback {
		void onResponse(String operation, String arguments);
	}

	private final SharedPreferences prefs;
	private final String apiTokenKey, pubKeyKey;

	private ToucanClient(Context context, String apiTokenKey, String pubKeyKey) {
		this.prefs = context.getSharedPreferences("toucan_client", Context.MODE_PRIVATE);
		this.apiTokenKey = apiTokenKey;
		this.pubKeyKey = pubKeyKey;
	}

	public static ToucanClient getInstance(Context context, String apiTokenKey, String pubKeyKey) {
		return new ToucanClient(context, apiTokenKey, pubKeyKey);
	}

	public void deviceRegistration(String token, ResponseCallback callback) {
		prefs.edit().putString("token", token).apply();
		send("deviceRegistration", "token=" + token, callback);
	}

	public void deviceRegistration(String token, String installReferrer, ResponseCallback callback) {
		prefs.edit().putString("token", token).apply();
		send("deviceRegistration", "token=" + token + ";referrer=" + installReferrer, callback);
	}

	public void doReceivedACK(Bundle pushExtras, ResponseCallback callback) {
		send("doReceivedACK", text(pushExtras), callback);
	}

	public void doReadACK(Bundle pushExtras, ResponseCallback callback) {
		send("doReadACK", text(pushExtras), callback);
	}

	/** Unregisters the token given at registration. */
	public void doDeviceUnregister(ResponseCallback callback) {
		String token = prefs.getString("token", null);
		prefs.edit().remove("token").apply();
		send("doDeviceUnregister", "token=" + token, callback);
	}

	public void informExternalId(Integer externalId, ResponseCallback callback) {
		send("informExternalId", "token=" + prefs.getString("token", null) + ";externalId=" + externalId, callback);
	}

	private void send(String operation, String arguments, ResponseCallback callback) {
		Log.i(TAG, operation + " [" + apiTokenKey + "/" + pubKeyKey + "]: " + arguments);
		prefs.edit().putString(operation, arguments).apply();
		if (callback != null) callback.onResponse(operation, arguments);
	}

	/** "key=value;" for each extra. */
	private static String text(Bundle extras) {
		StringBuilder sb = new StringBuilder();
		for (String key : extras.keySet()) sb.append(key).append('=').append(extras.get(key)).append(';');
		return sb.toString();
	}
}
