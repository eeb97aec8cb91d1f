/* Stand-in for the maker's toolbox library: the location service, written from its callers. */
package es.lantaza.android.lib.toolbox.location.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;

import java.util.List;

/**
 * Location service. Listens to the GPS and network providers with the
 * LOCATION_UPDATE_MIN_DISTANCE (metres), LOCATION_UPDATE_MIN_TIME (ms) and
 * LOCATION_UPDATE_ACCURACY_THRESHOLD (metres, 0 = any fix) start extras, and
 * broadcasts each fix, with its address when the Geocoder finds one, inside the
 * application's package.
 */
public class LocationService extends Service implements LocationListener {

	private static final String TAG = "ToolBox";

	public static final String ACTION_LOCATION_SERVICE_STARTED = "es.lantaza.android.lib.toolbox.location.service.intent.action.LOCATION_SERVICE_STARTED";
	public static final String ACTION_LOCATION_SERVICE_SHUTDOWN = "es.lantaza.android.lib.toolbox.location.service.intent.action.LOCATION_SERVICE_SHUTDOWN";
	public static final String ACTION_LOCATION_CHANGED = "es.lantaza.android.lib.toolbox.location.service.intent.action.LOCATION_CHANGED";

	private LocationManager locationManager;
	private int accuracyThreshold = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * (Re)registers for updates with the extras of the start intent. A restart
	 * without intent keeps the defaults: any distance, any time, any accuracy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int minDistance = 0;
		long minTime = 0;
		if(intent!=null){
			minDistance = intent.getIntExtra("LOCATION_UPDATE_MIN_DISTANCE", 0);
			minTime = intent.getLongExtra("LOCATION_UPDATE_MIN_TIME", 0);
			accuracyThreshold = intent.getIntExtra("LOCATION_UPDATE_ACCURACY_THRESHOLD", 0);
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		try{
			List<String> providers = locationManager.getAllProviders();
			for(String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}){
				if(providers.contains(provider))
					locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
			}
		}catch(SecurityException e){
			Log.w(TAG, "Location service: location permission not granted.");
			stopSelf();
			return START_NOT_STICKY;
		}
		deliverBroadcast(ACTION_LOCATION_SERVICE_STARTED, null);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(locationManager!=null) locationManager.removeUpdates(this);
		deliverBroadcast(ACTION_LOCATION_SERVICE_SHUTDOWN, null);
	}

	/**
	 * Broadcasts the fix under "location", with the address keys the app reads
	 * (ApplicationBase.LocationInfo) when the Geocoder finds an address.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		if(accuracyThreshold>0 && loc.getAccuracy()>accuracyThreshold){
			Log.d(TAG, "Location service: fix discarded, accuracy "+loc.getAccuracy()+" m.");
			return;
		}
		Bundle extras = new Bundle();
		extras.putParcelable("location", loc);
		ToolBox.LocationInfo info = ToolBox.location_addressInfo(this, loc.getLatitude(), loc.getLongitude());
		if(info!=null){
			extras.putString("location_country", info.getCountry());
			extras.putString("location_country_code", info.getCountryCode());
			extras.putString("location_city", info.getCity());
			extras.putString("location_address", info.getAddress());
			extras.putString("location,postal_code", info.getPostalCode());
		}
		deliverBroadcast(ACTION_LOCATION_CHANGED, extras);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	/** Sends the action (and extras, may be null) to this package only. */
	private void deliverBroadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		if(extras!=null) intent.putExtras(extras);
		sendBroadcast(intent);
	}
}
