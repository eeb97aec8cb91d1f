/*
 * Routes location-related broadcasts through one if/else chain in onReceive, so each broadcast
 * takes at most one branch. Boot starts the proximity service. Location changes go to
 * LocationChangeWakefulService with a CALLING_SOURCE extra. Service and GPS status actions set
 * static flags on ApplicationBase that other code reads. Notification actions apply the user's
 * choice. Provider changes either inform the web interface or restart the proximity service.
 * checkCommercialTime gates only the proximity location-change path.
 */
package es.lantaza.base.genapp.receiver.proximity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.location.service.LocationService;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.prompt.PromptLocattionAlertsConfigure;
import es.lantaza.base.genapp.service.LocationChangeWakefulService;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;
import es.lantaza.base.genapp.sqllite.SQLite;
import es.lantaza.base.genapp.sqllite.tables.DBLocation;

import java.util.Calendar;

/**
 *
 * Receives location, proximity service, notification and location
 * provider events.
 * <p>
 * Also, starts the proximity location service on boot completed.
 * </p>
 * 
 */
public class LocationProximityChangedReceiver extends WakefulBroadcastReceiver {

	/**
	 * Log tag; the calls below log under Constants.TAG instead.
	 */
	protected static String TAG = "LocationProximityChangedReceiver";
	
	// Action sent when the user selects an option in a location notification
	public static final String ACTION_LOCATION_NOTIFICATION = "es.lantaza.base.genapp."
			+ "receiver.proximity.LOCATION_PROXIMITY_NOTIFICATION_ACTION";

	/**
	 * Read with a default of -1 when the extra is absent, and that value is passed to
	 * ToolBox.notification_cancel as is.
	 */
	public static final String LOCATION_NOTIFICATION_KEY_NOTID = "NOTIFICATION_ID";
	
    public static final String LOCATION_NOTIFICATION_KEY_ACTION = "NOTIFICATION_USER_ACTION";
    public static final String LOCATION_NOTIFICATION_KEY_LOCATIONID = "NOTIFICATION_LOCATION_DB_ROW_ID";
	
    /**
     * Values carried under LOCATION_NOTIFICATION_KEY_ACTION. A missing extra reads as 0, which
     * matches none of them, so only the notification cancel and the status bar close run.
     */
    public static final int LOCATION_NOTIFICATION_ACTION_NOT_REMIND = 1;
    public static final int LOCATION_NOTIFICATION_ACTION_CLOSE = 2;
    public static final int LOCATION_NOTIFICATION_ACTION_CONFIGURE = 3;
    
    public static final String LOCATION_KEY = "location";


	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (ApplicationBase.debugMode) {
			Log.d(Constants.TAG,
					"LocationProximityChangedReceiver intent@action Received: ["
							+ intent.getAction() + "].");
		}

		// The same Bundle receives CALLING_SOURCE and is then copied into the service intent, so
		// the service sees the broadcast's extras plus the source tag.
		Bundle extras = intent.getExtras();
			
		//BOOT COMPLETED	
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || 
				intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
			
			// Boot, including the QUICKBOOT_POWERON variant, starts the service only when
			// ApplicationBase.enableLocationProximityService is set. The true argument requests
			// the wake-up start, unlike the provider-change branch below, which calls the
			// no-argument overload.
			if(ApplicationBase.enableLocationProximityService){
				//Starts the location service with a wake-up.
				( (ApplicationBase)context.
						getApplicationContext() ).
							startProximityLocationService(true);
				
				if (ApplicationBase.debugMode) {
					Log.d(Constants.TAG, "Starting LocationProximityService after BOOT.");
				}
			}else{
				if (ApplicationBase.debugMode) {
					Log.d(Constants.TAG, "LocationProximityService not started after BOOT (svc enabled =  FALSE).");
				}
			}
		}
		
		//MOVING LOCATION (PROXIMITY)------------------------------------------------------------------------
		else if (intent.getAction().equals(LocationProximityService.ACTION_LOCATION_CHANGED)){
			
			//Check commercial time and discard changes/data sending if not in the commercial time
			if(checkCommercialTime()){

				Intent serviceIntent = 
						new Intent(context, LocationChangeWakefulService.class);
				
				//Set the parameters obtained for this event.
				extras.putString(LocationChangeWakefulService.CALLING_SOURCE, 
						LocationChangeWakefulService.CALLING_SOURCE_PROXIMITY_SERVICE);
				serviceIntent.putExtras(extras);

				if (ApplicationBase.debugMode) {
					Log.d(Constants.TAG, 
					"Starting LocationProximityChangedReceiver service @ " + SystemClock.elapsedRealtime());
				}
				
				// Started with plain startService, so unlike the manual-check branch, no wake lock
				// from this receiver covers the service start.
				context.startService(serviceIntent);
				
			}else{
				if (ApplicationBase.debugMode) {
					Log.d(Constants.TAG, 
							"LocationProximityChangedReceiver. Location change discarded. Not in commercial time.");
				}				
			}						
		}
		//---------------------------------------------------------------------------------------------------------
		
		//GPS MANUAL CHECK -----------------------------------------------------------------------------------------
		else if (intent.getAction().equals(LocationService.ACTION_LOCATION_CHANGED)){
		
			Intent serviceIntent = 
					new Intent(context, LocationChangeWakefulService.class);
			
			//Set the parameters obtained for this event.
			extras.putString(LocationChangeWakefulService.CALLING_SOURCE, 
					LocationChangeWakefulService.CALLING_SOURCE_LOCATION_SERVICE);
			serviceIntent.putExtras(extras);

			if (ApplicationBase.debugMode) {
				Log.d(Constants.TAG, "Starting LocationChangeWakefulService service @ " + SystemClock.elapsedRealtime());
			}
			
			// startWakefulService keeps a wake lock held until completeWakefulIntent is called
			// with serviceIntent, so the service can run while the device would otherwise sleep.
			startWakefulService(context, serviceIntent);
		}
		//---------------------------------------------------------------------------------------------------------
		
		//PROXIMITY SERVICE ---------------------------------------------------------------------------------------
		//GPS provider is ENABLED
		else if (intent.getAction().equals(LocationProximityService.ACTION_LOCATION_GPS_ENABLED)){
			// These flags are plain static fields on ApplicationBase. Each action sets them
			// directly, so the last matching broadcast received decides their value.
			ApplicationBase.isGPSProviderEnabled=true;
		}
		//GPS provider is DISABLED
		else if (intent.getAction().equals(LocationProximityService.ACTION_LOCATION_GPS_DISABLED)){
			ApplicationBase.isGPSProviderEnabled=false;
		}
		
		//Location sevice is UP
		else if (intent.getAction().equals(LocationService.ACTION_LOCATION_SERVICE_STARTED)){
			ApplicationBase.locationServiceEnabled = true;
		}
		//Location sevice is DOWN
		else if (intent.getAction().equals(LocationService.ACTION_LOCATION_SERVICE_SHUTDOWN)){
			// Location service shutdown also resets the GPS flag and drops the cached
			// ApplicationBase.location, but leaves locationProximityServiceEnabled unchanged.
			ApplicationBase.locationServiceEnabled = false;
			ApplicationBase.isGPSProviderEnabled = false;
			ApplicationBase.location = null;
		}
		
		//Proximity sevice is UP
		else if (intent.getAction().equals(LocationProximityService.ACTION_LOCATION_SERVICE_STARTED)){
			ApplicationBase.locationProximityServiceEnabled = true;
		}
		
		//Proximity sevice is DOWN
		else if (intent.getAction().equals(LocationProximityService.ACTION_LOCATION_SERVICE_SHUTDOWN)){
			// Proximity shutdown resets everything the location service shutdown resets, plus the
			// proximity flag itself.
			ApplicationBase.locationProximityServiceEnabled = false;
			ApplicationBase.locationServiceEnabled = false;
			ApplicationBase.isGPSProviderEnabled = false;
			ApplicationBase.location = null;
		}
		//---------------------------------------------------------------------------------------------------------
		
		// LOCATION NOTIFICATIONS ---------------------------------------------------------------------------------
		else if (intent.getAction().equals(ACTION_LOCATION_NOTIFICATION)){
			
			// The notification is cancelled first, whatever action the user chose.
			ToolBox.notification_cancel(context, intent.getIntExtra(
					LOCATION_NOTIFICATION_KEY_NOTID, 
					-1));
			
            // selectedAction picks one case; CONFIGURE passes userDBLocationId on to the prompt
            // under the same extra key.
            int selectedAction = intent.getIntExtra(
            		LOCATION_NOTIFICATION_KEY_ACTION, 
            		0);
            // A missing location id reads as 0 and is used as is for the database lookup and the
            // prompt extra.
            long userDBLocationId = intent.getLongExtra(
            		LOCATION_NOTIFICATION_KEY_LOCATIONID, 
            		0);

            switch(selectedAction){
               case LOCATION_NOTIFICATION_ACTION_NOT_REMIND:
            	   
            	    if(ApplicationBase.debugMode){
            	    	Log.d(Constants.TAG, "Do not remind selected");
            	    }
            	    
            	    //Update reminder option for this location to NOT_REMIND
            	    DBLocation location = 
            	    		SQLite.getInstance(context).
            	    			getDBHelper().getLocation(userDBLocationId);
            	    // No update happens when no row matches userDBLocationId, and the update
            	    // result is used only for a debug log.
            	    if(location!=null){
            	    	boolean updated = SQLite.getInstance(context).
            	    			getDBHelper().updateLocationRemindOption(
            	    					location, 
            	    					1);
            	    	if(updated){
            	    		if(ApplicationBase.debugMode){
            	    			Log.d(Constants.TAG, "DB Location remind Option Updated!");
            	    		}
            	    	}
            	    }
            	             	    
                   break;
               
               case LOCATION_NOTIFICATION_ACTION_CONFIGURE:
            	   
            	   if(ApplicationBase.debugMode){
            		   Log.d(Constants.TAG, "Configure.");
            	   }
            	   
            	   //App Alerts Prompt:
            	   Intent i = new Intent(
            			   context.getApplicationContext(), 
            			   PromptLocattionAlertsConfigure.class);
            	   
            	   //Extras. We pass the id in the table for the selected location.
            	   i.putExtra(LOCATION_NOTIFICATION_KEY_LOCATIONID, 
            			   userDBLocationId);
            	   // NEW_TASK is needed because the activity is started from the application
            	   // context rather than from an activity. CLEAR_TOP closes any activities above
            	   // an existing PromptLocattionAlertsConfigure in the task.
            	   i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	   i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            	   context.getApplicationContext().startActivity(i);

            	   break;
            	   
               case LOCATION_NOTIFICATION_ACTION_CLOSE:
            	   
            	   if(ApplicationBase.debugMode){
            		   Log.d(Constants.TAG, "Close selected");
            	   }            	   
            	   
                   // Close only logs; the notification is dismissed by the cancel above and the
                   // status bar close below.
                   break;
                   
            }
			
			// ToolBox.statusBarClose runs after every selection, including an unmatched action
			// value.
			ToolBox.statusBarClose(context);
		}
		//---------------------------------------------------------------------------------------------------------
		
		
		//LOCATION PROVIDERS CHANGES -------------------------------------------------------------------------------
		else if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
			
			//Received when location providers are enabled or disabled.
	        LocationManager locManager =
	        		(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	        // Without a LocationManager, the provider change is ignored.
	        if(locManager!=null){

	        	boolean isGPSProviderEnabled = 
	        			locManager.isProviderEnabled ( LocationManager.GPS_PROVIDER );
	        	boolean isNetworkProviderEnabled =
	        			locManager.isProviderEnabled ( LocationManager.NETWORK_PROVIDER );

	        	// The web side is told only when both the GPS and network providers are off. With
	        	// either one on, the other branch may restart the proximity service.
	        	if(!isGPSProviderEnabled && !isNetworkProviderEnabled){
	        	
		        	//We tell app that there is no way to access to location
		        	if(ApplicationBase.appWebJSInterface!=null && 
		        			ApplicationBase.enableLocationWebResetOnGPSDisabled){
		        		ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(true, false);
		        	}	        		        		        
	        	}else{
	        		
	        		// All three flags must be set. For example, with permissions granted but
	        		// enableInitialLocation false, enabling GPS does not start the service.
	        		if(ApplicationBase.permissionsLocationGranted &&
	        				ApplicationBase.enableLocation && 
	        				ApplicationBase.enableInitialLocation){

	        			//Starts the proximity location service
	        			((ApplicationBase)context.
		        				getApplicationContext()).
		        					startProximityLocationService();
	        		}	        			        		
	        	}
	        }
		}
		//---------------------------------------------------------------------------------------------------------
	}

    /**
     * Returns true only for hours 9 through 22 in the device's default time zone, so 22:59 passes
     * while 23:00 and 08:59 do not; minutes are ignored.
     */
    private boolean checkCommercialTime(){
    	boolean isCommercialTime = false;
    	
    	Calendar cal = Calendar.getInstance();
    	// HOUR_OF_DAY uses the 24-hour clock, 0 to 23, unlike Calendar.HOUR.
    	int currentTime = cal.get(Calendar.HOUR_OF_DAY);
    	
    	if(currentTime<9 || currentTime>22){
    		isCommercialTime = false;
    	}else{
    		isCommercialTime = true;
    	}	
    	
    	return isCommercialTime;
    }        
}
