package es.lantaza.base.genapp.service.proximity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.ApplicationBase;

import java.util.Calendar;
import java.util.Date;

/**
 * Location Service. This service uses an Haversine function to get the
 * distance between points. This formula calculates the great-circle
 * distance between two points – that is, the shortest distance over
 * the earth’s surface.
 * <br/><br/>
 * This service uses a minimum time between alerts delivering, a minimum
 * distance between positions and a time threshold to force an update.
 * The last position is stored in the preferences file {@link #PREF_FILE_NAME}.
 *
 */
public class LocationProximityService extends Service implements  LocationListener
{
	private static final String TAG = "Location Proximity Service";

	//Location preferences
	public static final String PREF_FILE_NAME = "prefs_proximity_location";

	//Configuration variables
	public static final String LOCATION_SERVICE_PARAM_MIN_DISTANCE = "LOCATION_PROXIMITY_UPDATE_MIN_DISTANCE";
	public static final String LOCATION_SERVICE_PARAM_MIN_TIME = "LOCATION_PROXIMITY_UPDATE_MIN_TIME";
	public static final String LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD = "LOCATION_PROXIMITY_UPDATE_ACCURACY_THRESHOLD";
	public static final String LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS = "LOCATION_PROXIMITY_UPDATE_MIN_TIME_BETWEEN_ALERTS";
	public static final String LOCATION_SERVICE_PARAM_USE_GPS = "LOCATION_PROXIMITY_USE_GPS";
	public static final String LOCATION_SERVICE_PARAM_ALGORITHM = "LOCATION_PROXIMITY_ALGORITHM";
	//Parameters to recognize a forced service startup only
	public static final String LOCATION_SERVICE_PARAM_DEVICE_BOOTED = "LOCATION_PROXIMITY_DEVICE_BOOTED";

	//location values, do not use/modified unless you know what are you doing
	public static final String LOCATION_SERVICE_PARAM_LATITUDE = "LOCATION_PROXIMITY_LATITUDE";
	public static final String LOCATION_SERVICE_PARAM_LONGITUDE = "LOCATION_PROXIMITY_LONGITUDE";
	public static final String LOCATION_SERVICE_PARAM_TIME = "LOCATION_PROXIMITY_TIME";
	public static final String LOCATION_SERVICE_PARAM_ACCURACY = "LOCATION_PROXIMITY_ACCURACY";
	public static final String LOCATION_SERVICE_PARAM_PROVIDER = "LOCATION_PROXIMITY_PROVIDER";
	public static final String LOCATION_SERVICE_PARAM_ALTITUDE = "LOCATION_PROXIMITY_ALTITUDE";
	public static final String LOCATION_SERVICE_PARAM_BEARING = "LOCATION_PROXIMITY_BEARING";
	public static final String LOCATION_SERVICE_PARAM_SPEED = "LOCATION_PROXIMITY_SPEED";
	public static final String LOCATION_SERVICE_PARAM_REALTIMENANOS = "LOCATION_PROXIMITY_REALTIMENANOS";

	//Actions
	public static final String ACTION_LOCATION_SERVICE_STARTED = LocationProximityService.class.getPackage().getName()+".intent.action.LOCATION_PROXIMITY_SERVICE_STARTED";
	public static final String ACTION_LOCATION_SERVICE_SHUTDOWN = LocationProximityService.class.getPackage().getName()+".intent.action.LOCATION_PROXIMITY_SERVICE_SHUTDOWN";
	public static final String ACTION_LOCATION_CHANGED = LocationProximityService.class.getPackage().getName()+".intent.action.LOCATION_PROXIMITY_CHANGED";
    public static final String ACTION_LOCATION_GPS_ENABLED = LocationProximityService.class.getPackage().getName()+".intent.action.LOCATION_PROXIMITY_GPS_ENABLED";
    public static final String ACTION_LOCATION_GPS_DISABLED = LocationProximityService.class.getPackage().getName()+".intent.action.LOCATION_PROXIMITY_GPS_DISABLED";
	
	//Intent bundle keys
	public static final String LOCATION_KEY = "location";
    /**
     * Receivers must read the extras through these constants. The postal code key does not follow
     * the underscore pattern of the others.
     */
    public static final String LOCATION_COUNTRY_KEY = "location_country";
    public static final String LOCATION_COUNTRY_CODE_KEY = "location_country_code";
    public static final String LOCATION_CITY_KEY = "location_city";
    public static final String LOCATION_ADDRESS_KEY = "location_address";
    public static final String LOCATION_POSTAL_CODE_KEY = "location,postal_code";

	
	/**
	 *  Available algorithm to calculate a better location than the last one.
     *  <br/><br/>
     * - SIMPLE: does a distance check using the minimum distance value and
     *           a time check using the minimum time between alerts. This
     *           algorithm does not use accuracy data.
     * <br/>
     * - COMPLEX: does bunch of checks for accuracy returning only the
     *            'more accurate/better' location than the last one. The
     *            time and distance are also used by this algorithm.
	 */
    public static enum LOCATION_ALGORITHM_TYPE{ SIMPLE, COMPLEX }
    
	//Two minutes
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	//flag for service started control
	private static boolean svcStarted = false;

	//Androind system's location manager
	public LocationManager locationManager;

	//The best estimated location until now
	public Location previousBestLocation = null;
	
	//Defaults
	private static final int UPDATE_MIN_DISTANCE = 500; //meters
	private static final long UPDATE_MIN_TIME = 600000L;//10 minutes
	private static final int UPDATE_ACCURACY_THRESHOLD = 5; //meters
	private static final long UPDATE_MIN_TIME_BEWTEEN_ALERTS = 600000L;//10 minutes	
	private static final LOCATION_ALGORITHM_TYPE LOCATION_ALGORITHM = LOCATION_ALGORITHM_TYPE.SIMPLE;
	//class attributes, initialized with the defaults
	private int minDistance = UPDATE_MIN_DISTANCE;
	private long minTime = UPDATE_MIN_TIME;
	private int accuracyThreshold = UPDATE_ACCURACY_THRESHOLD;
	private boolean useGPS = false;
	private LOCATION_ALGORITHM_TYPE locAlgorithm = LOCATION_ALGORITHM;
	private long minTimeBetweenAlerts = UPDATE_MIN_TIME_BEWTEEN_ALERTS;


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if(!svcStarted){
			Log.d(TAG, "Location proximity service created.");
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((flags & START_FLAG_REDELIVERY) != 0){
			if(ApplicationBase.debugMode)
				Log.d(TAG, "Location proximity service re-started.");
		}
		
		// svcStarted is static and is reset only in onDestroy. Further start commands while
		// running do not reload parameters or register listeners twice. New extras in them are
		// ignored until the service is destroyed.
		if(!svcStarted){
			Log.d(TAG, "Location proximity service starting...");
			doOnStart(intent);
			// This is set even when permissions were missing and no updates were registered. Later
			// starts then do nothing until the service is destroyed.
			svcStarted = true;
		}

		// The system restarts the service with the last start intent. A programmatic start
		// therefore re-applies its extras rather than falling back to the saved preferences.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Location proximity service destroyed");

        // Clearing svcStarted lets the next start command reload parameters and register again.
        super.onDestroy();

		//Release location data and listeners
        previousBestLocation = null;
        if(locationManager!=null){
        	locationManager.removeUpdates( this );
        }
        locationManager = null;

        svcStarted = false;

        //Notify the service shutdown
        deliverBroadcast(ACTION_LOCATION_SERVICE_SHUTDOWN, null);
	}

	/**
	 * Loads the service parameters (from the startup intent or from the
	 * last saved ones) and registers for location updates.
	 */
	private void doOnStart(Intent startupIntent)
	{
		//Custom service params (provided at startup in a programmatic way).
		//NOTE: previousBestLocation is not recovered here, it is lately recovered
		//when the first location is get.
		if(startupIntent!=null && !startupIntent.hasExtra(LOCATION_SERVICE_PARAM_DEVICE_BOOTED)){
			minDistance = startupIntent.getIntExtra(LOCATION_SERVICE_PARAM_MIN_DISTANCE, UPDATE_MIN_DISTANCE);
			minTime = startupIntent.getLongExtra(LOCATION_SERVICE_PARAM_MIN_TIME, UPDATE_MIN_TIME);
			accuracyThreshold = startupIntent.getIntExtra(LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD, UPDATE_ACCURACY_THRESHOLD);
			useGPS = startupIntent.getBooleanExtra(LOCATION_SERVICE_PARAM_USE_GPS, false);
			// A missing or unknown algorithm extra becomes SIMPLE rather than keeping the previous
			// value.
			locAlgorithm = getLocationAlgorithmFromString(startupIntent.getStringExtra(LOCATION_SERVICE_PARAM_ALGORITHM));
			minTimeBetweenAlerts = startupIntent.getLongExtra(LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS, UPDATE_MIN_TIME_BEWTEEN_ALERTS);

			//Store the params in a separate thread
			Thread t =  new Thread(new Runnable(){
										public void run(){
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_DISTANCE, Integer.class, minDistance);
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME, Long.class, minTime);
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS, Long.class, minTimeBetweenAlerts);
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD, Integer.class, accuracyThreshold);
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_USE_GPS, Boolean.class, useGPS);
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALGORITHM, String.class, locAlgorithm.name());
										}
									});
			t.start();
		}else{
			//Recovery params from last saved
			
			//Test if it was started at device startup
			if(ApplicationBase.debugMode && startupIntent!=null && startupIntent.hasExtra(LOCATION_SERVICE_PARAM_DEVICE_BOOTED)) 
				Log.d(TAG, "Location proximity service starting after a device reboot.");
			
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_DISTANCE))
				minDistance = (Integer)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_DISTANCE, Integer.class);
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME))
				minTime = (Long)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME, Long.class);
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS))
				minTimeBetweenAlerts = (Long)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS, Long.class);
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD))
				accuracyThreshold = (Integer)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD, Integer.class);
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_USE_GPS))
				useGPS = (Boolean)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_USE_GPS, Boolean.class);
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALGORITHM)){
				String locAlg = (String)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALGORITHM, String.class);
				locAlgorithm = getLocationAlgorithmFromString(locAlg);
			}

		}

		// Without location permissions, no updates are requested and no STARTED broadcast is sent.
		// onLocationChanged is then never called.
		if(ToolBox.permission_areGranted(getBaseContext(), ToolBox.PERMISSION_LOCATION.keySet()))
		{
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			//Location data provided by network
			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minTime, minDistance, this );
			//Location data provided by GPS
			if(useGPS) locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, minTime, minDistance, this );

			if(ApplicationBase.debugMode)
				Log.d(TAG, "Location proximity service started. "
						+ "Parameters 'minTime': "+minTime
						+" / 'minDistance': "+minDistance
						+" / 'accuracyUmbral': "+accuracyThreshold
						+" / 'useGPS': "+useGPS
						+" / 'Location Algorithm': "+locAlgorithm.name());

			//Broadcast it to say the service has started
			deliverBroadcast(ACTION_LOCATION_SERVICE_STARTED, null);
		}else{
			Log.d(TAG, "Location proximity service not started, permissions not granted. "
					+ "Parameters 'minTime': "+minTime
					+" / 'minDistance': "+minDistance
					+" / 'accuracyUmbral': "+accuracyThreshold
					+" / 'useGPS': "+useGPS
					+" / 'Location Algorithm': "+locAlgorithm.name());
		}
	}

	/**
	 * Falls back to SIMPLE for null (valueOf throws NullPointerException) and for any name that is
	 * not an exact, case-sensitive enum constant.
	 */
	protected LOCATION_ALGORITHM_TYPE getLocationAlgorithmFromString(String locationAlgorithm){
		LOCATION_ALGORITHM_TYPE res = null;

		try{
			res = LOCATION_ALGORITHM_TYPE.valueOf(locationAlgorithm);
		}catch(Exception e){
			res = LOCATION_ALGORITHM_TYPE.SIMPLE;

			if(ApplicationBase.debugMode) Log.d(TAG, "Location Service: could not determine the location algorithm type [" + locationAlgorithm + "]. Using SIMPLE by default.");
		}

		return res;
	}
	
	/** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean res = false;

        // Check whether the new location fix is better or not
		if (location.getLatitude()==0 || location.getLongitude()==0){
			if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service: isBetterLocation. Location is 0,0");
			return res;
		}

		////////
		//GET BETTER LOCATION DETERMINED
		switch(locAlgorithm){
			case SIMPLE:	res = isBetterLocationSimple(location, currentBestLocation);
							break;
			case COMPLEX:	res = isBetterLocationComplex(location, currentBestLocation);
							break;
		}
		////////
		
		return res;
    }
	
	/**
	 * Returns true when there is no baseline. It also returns true when the new fix is more than
	 * two minutes newer, when it is at least accuracyThreshold meters more accurate, or when it is
	 * newer, farther than minDistance, and either not less accurate or at most 200 m less accurate
	 * from the same provider.
	 */
	protected boolean isBetterLocationComplex(Location location, Location currentBestLocation) {

        if (currentBestLocation == null) {
            //A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        ////
        //Adds the threshold distance to force location alerting despite of timeDelta update
        //  toolbox library is needed.
        //Comparison is made upon latitude and longitude they must not be the same or distance
        //between them greater than specified miminum
        if(currentBestLocation.getLatitude()==location.getLatitude()
            && currentBestLocation.getLongitude()==location.getLongitude()){
            isNewer = false;

            if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): isNever set to FALSE (same location).");
        }else{
            //Haversine implementation
            double distanceBetweenMeasurements = ToolBox.location_distance(location.getLatitude(),
                    location.getLongitude(),
                    currentBestLocation.getLatitude(),
                    currentBestLocation.getLongitude());

            if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): Elapsed distance (Haversine) since last location: "+distanceBetweenMeasurements);

            // With <=, a move of exactly minDistance does not count as newer. This only clears
            // isNewer: a fix more than two minutes newer is still accepted below, however short
            // the move.
            if( distanceBetweenMeasurements<=minDistance ){
                isNewer = false;
                if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): isNever set to FALSE (Haversine distance less than threshold).");
            }
        }
        ////

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): Location is not better: isSignificantlyOlder");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta<0 && -1*accuracyDelta >= accuracyThreshold;
        // A fix more than 200 m less accurate can only win through the significantly-newer rule
        // above.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        
        if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): isMore accurated? "+isMoreAccurate);

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        
        if(ApplicationBase.debugMode) Log.d(TAG, "Proximity service (ALG: COMPLEX): is not better: "
                                                +"isNewer: "+isNewer
                                                +", isLessAccurate: "+isLessAccurate
                                                +", isSignificantlyLessAccurate: "+isSignificantlyLessAccurate
                                                +", isFromSameProvider: "+isFromSameProvider);
        return false;
	}

	/**
	 * Starts from "alert". Only an identical position, a move shorter than minDistance, or a fix
	 * too soon after the current best turns it off. Accuracy is never consulted.
	 */
	protected boolean isBetterLocationSimple(Location location, Location currentBestLocation){
		boolean shouldAlert = true; //by default

        if (currentBestLocation == null) {
			if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): shouldAlert set to TRUE. currentBestLocation is NULL.");
            return true;
        }
		
		//Haversine implementation to get distance between locations
		////
        //Comparison is made upon latitude and longitude they must not be the same or distance
        //between them greater than specified miminum
        if(currentBestLocation.getLatitude()==location.getLatitude()
            && currentBestLocation.getLongitude()==location.getLongitude()){
        	shouldAlert = false;
        	if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): shouldAlert set to FALSE. (same location).");
        }else{
            //Haversine implementation
            double distanceBetweenMeasurements = ToolBox.location_distance(location.getLatitude(),
								                    						   location.getLongitude(),
								                    						   currentBestLocation.getLatitude(),
								                    						   currentBestLocation.getLongitude());

			if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): Elapsed distance (Haversine) since last location: "+distanceBetweenMeasurements+", minDistance: "+minDistance);
            
            // This check is strict (distance < minDistance), while the COMPLEX algorithm uses <=.
            // With minDistance 500, a move of exactly 500 m passes here but is not "newer" there.
            if(distanceBetweenMeasurements<minDistance){
            	shouldAlert = false;
            	if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): shouldAlert set to FALSE (Haversine distance less than threshold). Distance: "+distanceBetweenMeasurements+", minDistance: "+minDistance);
            }else{
				//Calculate next posible location alert time
				Calendar bLocationTime = Calendar.getInstance();
				bLocationTime.setTime(new Date(currentBestLocation.getTime()));
				                	
				Calendar nextLocationAlert = Calendar.getInstance();
				nextLocationAlert.setTimeInMillis(bLocationTime.getTimeInMillis());
				// minTimeBetweenAlerts goes through an int here, so it must fit in an int: at most
				// 2147483647 ms, about 24.8 days. A larger stored or passed value makes parseInt
				// throw. With the default of 600000 ms, a best fix taken at 10:00:00 blocks alerts
				// until 10:10:00.
				nextLocationAlert.add(Calendar.MILLISECOND, Integer.parseInt(String.valueOf(minTimeBetweenAlerts)));
				                	
				// A fix is accepted only if its own timestamp is at or after last best time plus
				// minTimeBetweenAlerts. Receipt time is not used, so a late-delivered old fix is
				// still judged by its original time.
				if(location.getTime() < nextLocationAlert.getTimeInMillis()){
					shouldAlert = false;
					if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): shouldAlert set to FALSE"
															+" (Time between alerts less than threshold). No alerts until ["
															+nextLocationAlert.getTime()
															+"]. Last alert was at: ["
															+bLocationTime.getTime()
															+"]. Received Location Time: ["
															+new Date(location.getTime())+"].");
				}else{
                    if(ApplicationBase.debugMode) Log.d(TAG, "Proximity Service (ALG: SIMPLE): shouldAlert set to TRUE"
                                                            +" (Haversine distance:"+distanceBetweenMeasurements
                                                            +" (minDistance: "+minDistance+"),"
                                                            +" time between alerts is OK. Last alert was at: ["
                                                            +bLocationTime.getTime()
                                                            +"]. Received Location Time: ["
                                                            +new Date(location.getTime())+"]. No alerts until: ["
                                                            +nextLocationAlert.getTime()
                                                            +"].");
                }
            }                                       
        }
        ////
		
		return shouldAlert;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	
	/**
	 * Executes the given task in another thread.
	 * @param runnable the task to execute 
	 */
	public static Thread doInBackgroundThread(final Runnable runnable) {
	    Thread t = new Thread() {
	        public void run() {
	            runnable.run();
	        }
	    };
	    t.start();
	    return t;
	}


	//
	//LOCATION LISTENER CALLBACKS
	//
	
	@SuppressLint("NewApi")
	@Override
	public void onLocationChanged(final Location loc)
	{
		if(ApplicationBase.debugMode)	Log.d(TAG, "Proximity Service: Location changed.");

		//Recover last estimated location lately (it was not recovered on service doOnStart method)
		if(previousBestLocation==null){
			previousBestLocation = recreateLocationObject();
		}
		
		if(isBetterLocation(loc, previousBestLocation)){
			//Get location info if possible
	        final ToolBox.LocationInfo locInfo = ToolBox.location_addressInfo(getBaseContext(),
	    																	  loc.getLatitude(), loc.getLongitude());
			
	        // If address lookup fails, the fix is dropped and the baseline is left unchanged. The
	        // same location can then be tried again on a later fix.
	        if(locInfo==null)
	        	return; //Could not get location info
	        
			// The baseline moves only to fixes that were accepted and broadcast. Every later
			// distance and time check is measured from the last alerted fix, not from the last
			// received one.
			previousBestLocation = loc;

			//Store the location for application proposals
			Thread t =  new Thread(new Runnable(){
										public void run(){
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LATITUDE, Double.class, loc.getLatitude());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LONGITUDE, Double.class, loc.getLongitude());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY, Float.class, loc.getAccuracy());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_TIME, Long.class, loc.getTime());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_PROVIDER, String.class, loc.getProvider());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALTITUDE, Double.class, loc.getAltitude());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_BEARING, Float.class, loc.getBearing());
											// getElapsedRealtimeNanos exists only from API 17, so
											// the value is neither saved nor restored below that
											// level.
											if(ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_17))
												ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_REALTIMENANOS, Long.class, loc.getElapsedRealtimeNanos());
											ToolBox.prefs_savePreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_SPEED, Float.class, loc.getSpeed());
										}
									});
			t.start();
			
			//Notify the new location with its info
			Bundle extras = new Bundle();
			extras.putParcelable(LOCATION_KEY, loc);
            extras.putString(LOCATION_COUNTRY_KEY, locInfo.getCountry());
            extras.putString(LOCATION_COUNTRY_CODE_KEY, locInfo.getCountryCode());
            extras.putString(LOCATION_CITY_KEY, locInfo.getCity());
            extras.putString(LOCATION_ADDRESS_KEY, locInfo.getAddress());
            extras.putString(LOCATION_POSTAL_CODE_KEY, locInfo.getPostalCode());
			deliverBroadcast(ACTION_LOCATION_CHANGED, extras);
			
			if(ApplicationBase.debugMode)	Log.d(TAG, "Proximity Service: Location change broadcast message sent.");
		}
	}


	@Override
	public void onProviderDisabled( String provider)
	{
        if(ApplicationBase.debugMode)	Log.d(TAG, "Proximity Service: Location provider disabled ["+provider+"].");
        
        // Only GPS changes reset the baseline. Because of the null check in onLocationChanged, the
        // next fix is compared with the stored location rather than accepted unconditionally,
        // unless nothing is stored.
        if(provider.equals(LocationManager.GPS_PROVIDER)){
            previousBestLocation = null;

            //Broadcast it to say the GPS has been disabled
            deliverBroadcast(ACTION_LOCATION_GPS_DISABLED, null);
        }
	}


	@Override
	public void onProviderEnabled( String provider)
	{
        if(ApplicationBase.debugMode)	Log.d(TAG, "Proximity Service: Location provider enabled ["+provider+"].");
        
        if(provider.equals(LocationManager.GPS_PROVIDER)){
            previousBestLocation = null;

            //Broadcast it to say the GPS has been enabled
            deliverBroadcast(ACTION_LOCATION_GPS_ENABLED, null);
        }
	}


	@Override
	public void onStatusChanged( String provider, int status, Bundle extras )
	{
        //Nothing for now
    }
	

    //
    //Help functions
    //
    
	/**
	 * Delivers a broadcast to notify the service events.
	 * @param action action to broadcast.
	 * @param extras Bundle with the required info, can be null
	 */
	@SuppressLint("InlinedApi") 
	private void deliverBroadcast(final String action, final Bundle extras){
		
			Intent intent = new Intent(action);
			// Restricting the intent to this package keeps the location and address extras inside
			// the application.
			intent.setPackage(getPackageName());
			
			//Also deliver to receivers of stopped packages
			 if(ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_12)){
				 if(ApplicationBase.debugMode)	Log.d(TAG, "Proximity Service: Adding flag 'FLAG_INCLUDE_STOPPED_PACKAGES'.");
				 
				 intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			 }
			 
			if(extras!=null) intent.putExtras(extras);
			sendBroadcast(intent);
	}
	

	/**
	 * Rebuilds the last stored location from the preferences, field by field.
	 * Returns null if any of the mandatory values is not stored.
     */
	@SuppressLint("NewApi")
	private Location recreateLocationObject(){
		
		Location res = null;
		
		// Provider, latitude, longitude, accuracy and time are mandatory. If any is missing, null
		// is returned and the next fix is treated as the first one.
		if( ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LATITUDE)
				&& ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LONGITUDE)
				&& ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY)
				&& ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_TIME)
				&& ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_PROVIDER)){
			
			res = new Location( ((String)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_PROVIDER, String.class)) );
			res.setLatitude( ((Double)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LATITUDE, Double.class)) );
			res.setLongitude( ((Double)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_LONGITUDE, Double.class)) );
			res.setAccuracy( ((Float)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ACCURACY, Float.class)) );
			res.setTime( ((Long)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_TIME, Long.class)) );
			
			//Optional
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALTITUDE))
				res.setAltitude( ((Double)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_ALTITUDE, Double.class)) );
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_BEARING))
				res.setBearing( ((Float)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_BEARING, Float.class)) );
			// Only restored on API 17 or later, matching the guarded save in onLocationChanged.
			if(ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_17) 
					&& ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_REALTIMENANOS))
				res.setElapsedRealtimeNanos( ((Long)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_REALTIMENANOS, Long.class)) );
			if(ToolBox.prefs_existsPref(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_SPEED))
				res.setSpeed( ((Float)ToolBox.prefs_readPreference(getBaseContext(), PREF_FILE_NAME, LOCATION_SERVICE_PARAM_SPEED, Float.class)) );
		}
		
		return res;
	}

}
