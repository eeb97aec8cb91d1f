package es.lantaza.base.genapp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.external.ProximityExternalApiTask;
import es.lantaza.base.genapp.receiver.proximity.LocationProximityChangedReceiver;
import es.lantaza.base.genapp.sqllite.SQLite;
import es.lantaza.base.genapp.sqllite.tables.DBLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is an implementation of WakefulService helper for Location Changes.
 * WakefulIntentService helps to keep the device awaken while we do something in
 * background.
 * <br><br>
 * This class handles location changes received from:<br><br>
 *  <ul>
 *    <li>android.app.PendingIntent for location changes or</li>
 *    <li>android.app.PendingIntent for proximity do-something changes.</li>
 *  </ul>
 */
public class LocationChangeWakefulService extends IntentService {
	
	//Incoming location based info
	public static final String LOCATION_KEY = "location";
	
	//Identifies the service receiver which is invoking
	public static final String CALLING_SOURCE = "CALLING_SOURCE";
	public static final String CALLING_SOURCE_LOCATION_SERVICE="LocationChangedReceiver";
	public static final String CALLING_SOURCE_PROXIMITY_SERVICE = "LocationProximityChangedReceiver";
	
	/**
	 * Result of locationCheck. exists is set when a stored location lies closer than
	 * LOCATION_UPDATE_MIN_DISTANCE. isRemindAllowed starts true and is cleared only by such a
	 * location whose notRemind is 1.
	 */
	class LocationCheck {
		public boolean exists;
		public boolean isRemindAllowed=true;
		public DBLocation location;
	}
	
	/**
	 * App launching constructor
	 */
	public LocationChangeWakefulService() {
		// IntentService needs a name for its worker thread. This no-argument constructor is the
		// one the system calls when it creates the service.
		super("Location Change Action Service");
	}

	/**
	 * Other launching constructor
	 */
	public LocationChangeWakefulService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(ApplicationBase.debugMode){
			Log.d(Constants.TAG, "LocationChangeWakefulService: START");
		}

		// Runs on the IntentService worker thread, which handles one intent at a time.
		updateWithNewLocation(this.getApplicationContext(), intent);
				
		//This is the last thing we need to do.
		if(ApplicationBase.debugMode){
			Log.d(Constants.TAG, "LocationChangeWakefulService"+
					": Finished @ "+SystemClock.elapsedRealtime());
		}
		// Releases the wake lock through the receiver that started this service. Any source other
		// than the proximity receiver, including a missing one, is completed through
		// LocationProximityChangedReceiver as well, which starts this service for the location
		// service's changes too. This must come after the work, because the device may sleep
		// once the lock is released.
		if(intent.getExtras().getString(CALLING_SOURCE)!=null && 
				intent.getExtras().getString(CALLING_SOURCE).equals(CALLING_SOURCE_PROXIMITY_SERVICE)){
			LocationProximityChangedReceiver.completeWakefulIntent(intent);
		}else{
			LocationProximityChangedReceiver.completeWakefulIntent(intent);
		}
	}
	
	//-- Std Methods
	
	private void updateWithNewLocation(Context context, Intent locationChangedIntent) {		
		Bundle location_extra = locationChangedIntent.getExtras();
		Location incoming_location = location_extra.getParcelable(LOCATION_KEY);

		// An intent without a Location under LOCATION_KEY is ignored: nothing is saved and no job
		// runs.
		if(incoming_location!=null){
			//Saves the current and last known location
			ApplicationBase.location = new ApplicationBase.LocationInfo(location_extra);
			ApplicationBase.locationLast = new ApplicationBase.LocationInfo(location_extra);
			
			// When the location has no provider, isGPSProviderEnabled keeps its previous value.
			if(incoming_location.getProvider()!=null){
				ApplicationBase.isGPSProviderEnabled = incoming_location.getProvider().equals(LocationManager.GPS_PROVIDER);
			}
			
			if(ApplicationBase.debugMode){
				// A failure while logging is caught here so it cannot stop the processing below.
				try{
					Log.d(Constants.TAG, "Location: Lat: " + incoming_location.getLatitude() +
						     " Lon: " + incoming_location.getLongitude()+". GPS Enabled: "+ApplicationBase.isGPSProviderEnabled);
					Log.d(Constants.TAG, "Provider: "+incoming_location.getProvider());
					Log.d(Constants.TAG, "GPS Enabled?: "+incoming_location.getProvider().equals(LocationManager.GPS_PROVIDER));
					Log.d(Constants.TAG, "Country: "+ApplicationBase.location.getCountry());
					Log.d(Constants.TAG, "Country Code: "+ApplicationBase.location.getCountryCode());
					Log.d(Constants.TAG, "City: "+ApplicationBase.location.getCity());
					Log.d(Constants.TAG, "Address: "+ApplicationBase.location.getAddress());
					Log.d(Constants.TAG, "Postal Code: "+ApplicationBase.location.getPostalCode());
				}catch(Exception ei){
					Log.d(Constants.TAG, "Error showing location information ("+ei.getMessage()+").", ei);
				}
			}

			// Any exception while processing is logged and swallowed, so onHandleIntent still goes
			// on to release the wake lock.
			try{
				if(ApplicationBase.enableSQLite){
					// The database path is taken only when SQLite is enabled and the call came
					// from the proximity receiver. Updates from the location service never touch
					// the database.
					if(location_extra.getString(CALLING_SOURCE)!=null && 
							location_extra.getString(CALLING_SOURCE).equals(CALLING_SOURCE_PROXIMITY_SERVICE)){
					   doLocationChangeJobWithDBEnabled(context, locationChangedIntent, incoming_location);
					}else{
					   doLocationChangeJobWithoutDBEnabled(context, locationChangedIntent, incoming_location);
					}
				}else{
		    	    doLocationChangeJobWithoutDBEnabled(context, locationChangedIntent, incoming_location);
				}
			}catch(Exception e){
				Log.d(Constants.TAG, "Error processing location update ("+e.getMessage()+").", e);
			}
		}
	}
	
	/**
	 * Main location change helper method when locations are not stored in the database.
	 * 
	 * @param context
	 * @param locationChangedIntent
	 * @param incoming_location
	 */
	private void doLocationChangeJobWithoutDBEnabled(Context context, Intent locationChangedIntent, 
			                                 Location incoming_location){
		doJob(context, locationChangedIntent, true, null, 
				incoming_location.getLatitude(), incoming_location.getLongitude());
	}
	
	/**
	 * Main location change helper method when locations are stored in the database.
	 * 
	 * @param context
	 * @param locationChangedIntent
	 * @param incoming_location
	 */
	private void doLocationChangeJobWithDBEnabled(Context context, Intent locationChangedIntent, 
			                                 Location incoming_location){	
		
		long lastDBLocationID=-1L;
		DBLocation lastDBLocation = SQLite.getInstance(
				context).getDBHelper().getLastLocation();
		
		// With no stored location, the new one is inserted without a proximity check and reminding
		// stays allowed.
		if(lastDBLocation!=null){
			//Is new location to store?
			LocationCheck locationCheckResult = locationCheck(context, incoming_location);
			// A location out of range of every stored one is inserted. Otherwise the stored row that
			// matched is updated with the new coordinates.
			if(!locationCheckResult.exists){
				lastDBLocationID = SQLite.getInstance(context).getDBHelper().insertLocation(
						context, incoming_location, false);
			}else{
				//If there is already something stored in db using nearby location, location is updated.
				lastDBLocationID = locationCheckResult.location.id;
				SQLite.getInstance(context).getDBHelper().updateLocation(
						context, locationCheckResult.location, incoming_location);
			}
			doJob(context, locationChangedIntent, locationCheckResult.isRemindAllowed, 
					lastDBLocationID, incoming_location.getLatitude(), incoming_location.getLongitude());
		}else{
			lastDBLocationID = SQLite.getInstance(context).getDBHelper().insertLocation(
					context, incoming_location, false);
			doJob(context, locationChangedIntent, true, lastDBLocationID, 
					incoming_location.getLatitude(), incoming_location.getLongitude());
		}
	}
	
	/**
	 * Method to do something when location changes received in locationChangedIntent.
	 * 
	 * This implementation informs the javascript application of location changes
	 * coming from the location service, and runs the location related task
	 * when reminding is allowed (isRemindAllowed=true).
	 * 
	 * @param context
	 * @param locationChangedIntent
	 * @param isRemindAllowed
	 * @param dbLocationId
	 */
	private void doJob(Context context, Intent locationChangedIntent, boolean isRemindAllowed, 
			                  Long dbLocationId, double lat, double lng){
		Bundle extra_bundle = locationChangedIntent.getExtras();
		
		if (ApplicationBase.debugMode) {
			Log.i(Constants.TAG, "Location change. You can be notified!");
		}
		
		//Inform to notify javascript code when location service is in use, when proximity service
		//is in use do something else.
		if(extra_bundle.getString(CALLING_SOURCE)==null || 
				extra_bundle.getString(CALLING_SOURCE)!=null && extra_bundle.getString(CALLING_SOURCE).equals(CALLING_SOURCE_LOCATION_SERVICE)){
			boolean isLastAndroidKnownLocation = false;
			// A value of 1 marks the fix as Android's last known location rather than a fresh one.
			// A missing key reads as 0.
			if(extra_bundle.getInt(Constants.LOCATION_IS_LAST_KNOWN_KEY)==1){
				isLastAndroidKnownLocation = true;
			}
			if(ApplicationBase.appWebJSInterface!=null){
				ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(false, isLastAndroidKnownLocation);
			}
		}
		
		// isRemindAllowed is false only when a nearby stored location is marked Not Remind.
		if(isRemindAllowed){
			doLocationRelatedTask(context, extra_bundle, dbLocationId, lat, lng);
		}else{
		   if(ApplicationBase.debugMode) {
			   Log.d(Constants.TAG, "Location notifications banned ('Not Remind' option set)");
		   }
		}
	}
	
	/**
	 * Example of task you can do with the incoming location when you subscribed to location changes.
	 * 
	 * @param context
	 * @param extra_bundle
	 * @param dbLocationId
	 * @param lat
	 * @param lng
	 */
	private void doLocationRelatedTask(Context context, Bundle extra_bundle, Long dbLocationId, double lat, double lng){		
			//When you subscribed to Proximity Changes
			if(extra_bundle.getString(CALLING_SOURCE)!=null && extra_bundle.getString(CALLING_SOURCE).equals(CALLING_SOURCE_PROXIMITY_SERVICE)){
				// Only proximity-sourced calls reach any action here. Location-service calls
				// return without doing anything.
				if(ApplicationBase.debugMode){
					Log.d(Constants.TAG, "LocationChangeWakefulService: doLocationRelatedTask.");
				}
				ProximityExternalApiTask.queryForProximityOffers(context, lat, lng, dbLocationId, extra_bundle);
			}
	}
	
	/**
	 * Prepare Notification Actions only if we are storing locations.
	 * 
	 * @param context
	 * @param notificationId
	 * @param dbLocationId
	 * @return
	 */
	private List<NotificationCompat.Action> prepareNotificationActions(Context context, Integer notificationId, Long dbLocationId){
		// Returns null, not an empty list, when SQLite is off or no row id is given. Callers must
		// handle null.
		List<NotificationCompat.Action> actions = null;
		if(ApplicationBase.enableSQLite && dbLocationId!=null){
			Bundle actionDataDoNotRemind = new Bundle();
			// Action codes 1 and 3, together with the row id and notification id, go to
			// LocationProximityChangedReceiver so it can tell which button was pressed and for which stored
			// location.
			actionDataDoNotRemind.putInt(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_ACTION, LocationProximityChangedReceiver.LOCATION_NOTIFICATION_ACTION_NOT_REMIND);
			actionDataDoNotRemind.putLong(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, dbLocationId);
			NotificationCompat.Action actionDoNotRemind = ToolBox.notification_createActionButton(context, 
					ToolBox.NOTIFICATION_ACTION_TARGET_TYPE.RECEIVER, 
					"es.lantaza.base.genapp.receiver.LOCATION_NOTIFICATION_ACTION",
					LocationProximityChangedReceiver.class, LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID, 
					notificationId, 
					android.R.drawable.ic_lock_silent_mode, "Not Remind", 
					actionDataDoNotRemind);
		
			Bundle actionDataConfigure = new Bundle();
			actionDataConfigure.putInt(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_ACTION, LocationProximityChangedReceiver.LOCATION_NOTIFICATION_ACTION_CONFIGURE);
			actionDataConfigure.putLong(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, dbLocationId);
			NotificationCompat.Action actionConfigurar = ToolBox.notification_createActionButton(context, 
					ToolBox.NOTIFICATION_ACTION_TARGET_TYPE.RECEIVER, 
					"es.lantaza.base.genapp.receiver.LOCATION_NOTIFICATION_ACTION",
					LocationProximityChangedReceiver.class, LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID, 
					notificationId, 
					android.R.drawable.ic_menu_preferences, "Configure", 
					actionDataConfigure);	
		    actions = new ArrayList<NotificationCompat.Action>();
		    actions.add(actionDoNotRemind);
		    actions.add(actionConfigurar);
		}
		return actions;
	}
	
	//-----------------------------------------------------
	
	/**
	 * Check if the new location exists in our saved or favourites locations.
	 * 
	 * @param context
	 * @param ll
	 * @return
	 */
	private LocationCheck locationCheck(Context context, Location ll){
		LocationCheck res = new LocationCheck();
		
		double distanceBetweenLocations = 0;
		DBLocation currentLocation = null;

		List<DBLocation> configuredLocations = SQLite.getInstance(
				context).getDBHelper().getLocations();
		//We search the location between our saved stuff
		Iterator<DBLocation> it = configuredLocations.iterator();
		// The loop stops at the first stored location in range, so list order decides whose
		// notRemind flag applies.
		while(it.hasNext()){
			currentLocation = it.next();
			distanceBetweenLocations = ToolBox.location_distance(
					currentLocation.lat, currentLocation.lng, ll.getLatitude(), ll.getLongitude());
			if(distanceBetweenLocations < ApplicationBase.LOCATION_UPDATE_MIN_DISTANCE){
				res.exists = true;
				res.location = currentLocation;
				
				 //A nearby stored location marked as 'Not Remind' bans reminding
				 if(currentLocation.notRemind.intValue()==1){
					 res.isRemindAllowed = false;
				 }
				break;
			}
		}
		
		return res;
	}
}
