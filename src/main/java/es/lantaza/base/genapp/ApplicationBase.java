package es.lantaza.base.genapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.drive.TBDrive;
import es.lantaza.android.lib.toolbox.location.service.LocationService;
import es.lantaza.android.lib.toolbox.messenger.Mezzenger;
import es.lantaza.android.lib.toolbox.net.image.ImageDownloader;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;
import es.lantaza.base.genapp.net.ImageUtils;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Provides an application base for sharing codes and methods
 * between applications implemented as a hybrid model (HTML/CSS/JS/
 * Java/Android native code).
 *
 */
public class ApplicationBase extends Application{

	/**
	 * How the WebView may treat mixed content; ALLOW is the default set in mixedModeAlwaysAllowed.
	 */
	public enum MIXED_MODE_ALLOWANCE {ALLOW, ALLOW_ALL, DISALLOW};
	//Analytics trackers
	public enum TrackerName { APP_TRACKER, GLOBAL_TRACKER }


	/** Debug mode. */
    public static boolean debugMode = false;
    
    /** Mode used for strict checking. This is independent from debugMode. */
    public static boolean debugModeEnableStrictChecks = false;

    //APPLICATION FEATURES/OPTIONS
    //------------------------------------------
    
    /** Enable ads support module. */
    public static boolean enableAds = false;
    
    /** Enable push module. */
    public static boolean enablePush = false;
    
    /** Enable dynamic web menu items module. */
    public static boolean enableWebMenu = false;
    
    /** Enable QR reading. */
    public static boolean enableQR = false;
    
    /** Define if a tooltip dialog will be shown the first time 
     * the action to scan is shown in the web page. */
    public static boolean enableQRTooltipDialog = false;
    
    /** Enable QR reading to be handled by the web page. */
    public static boolean enableQRReadInApp = true;


    /** Enable analytics support module. */
    public static boolean enableAnalytics = false;
    
    /** Enable location. */
    public static boolean enableLocation = true;
    
    /** Enable the Location Proximity Service. */
    public static boolean enableLocationProximityService = false;
    
    /** The location is acquired the first time the user access. This is a preliminar step 
     * because the location service may start after de app is loaded. */
    public static boolean enableInitialLocation = true;
    
    /** Inform the web page that the GPS configuration has been disabled so reset last 
     * known location if any. */
    public static boolean enableLocationWebResetOnGPSDisabled = false;
    
    /** If the web informs the native last known location then the location service is started if this 
     * flag is enabled. */
    public static boolean enableLocationAfterInformLastLocation = false;
    
    
    /** Enable exit confirmation. */
    public static boolean enableExitConfirmation = true;
    
    /** Enable Google Drive. */
    public static boolean enableGDrive = false;
    
    /** Enable auto update. */
    public static boolean enableAutoUpdate = true;
    
    /** Enable SQLite. */
    public static boolean enableSQLite = false;
    
    /** Enable or disable zoom on the web view screen. */
    public static boolean enableWebviewZoomSupport = false;
    
    /** Explain the permissions need on fully denial. */
    public static boolean showRememberPermissionOnFullyDenial = true;
    
    /** Enable history back button. Disable it if the web-app manages a web history */
    public static boolean enableBackButtonHistory = true;
    
    /** Enable all web cookies clear when the exit option is pressed. */
    public static boolean enableDeleteAllCookiesWhenExit = false;
    
    /** Enables a dialog that will be shown if the device has the location and
     * the location service is disabled. Default is false. */
    public static boolean enableLocationServiceAskDialog = false;
    
    /** Enables not showing a SSL website loading error for trusted URLs. */
    public static boolean enableBypassSSLUrlFailures = false;
    
    /** 
     * Webview mixed content mode allowance. Configurable by the app.
     */
    public static MIXED_MODE_ALLOWANCE mixedModeAlwaysAllowed = MIXED_MODE_ALLOWANCE.ALLOW;
    
    /** Set the style. 
     * @see es.lantaza.android.lib.toolbox.ToolBox.EXIT_CONFIRMATION_STYLE */
    public static ToolBox.EXIT_CONFIRMATION_STYLE exitStyle = ToolBox.EXIT_CONFIRMATION_STYLE.BACK_PRESS;
    
    /** Enable usage of the native app drawer. */
    public static boolean enableNativeMenu = false;
    
    /** Lock the application in portrait rotation. */
    public static boolean lockInPortrait = false;
    
    /** Enable the showing of a what is new dialog just 
     * after the app has being upgraded/updated. */
    public static boolean enableWhatIsNewDialog = false;
    
    /** Play a sound when the device is started. */
    public static boolean enableBootSound = false;
    
    
    //ADS CONFIG
    //------------------------------------------
    public static String module_ads_banner_id = "ca-app-pub-3940256099942544/6300978111";
    public static String module_ads_interstitial_id = "ca-app-pub-3940256099942544/6300978111";
    
    //PUSH CONFIG
    //------------------------------------------
    /**
     * GCM
     */
    //GCM sender id.
    public static String module_gcm_server_id = "<gcm_sender_id>";
    public static String module_gcm_groupNotificationsKey = "basegenapp";
    
    /** Google Drive helper. */
    public TBDrive tbDrive = null;
    
    /** Inner messenger. */
    public static Mezzenger messengerInner = null;
    
    //LOCATION PROXIMITY SERVICE CONFIGURATION
    //------------------------------------------
    //Location service configuration
    public static int LOCATION_UPDATE_MIN_DISTANCE = 50; //Meters
    /**
     * 60*1000 = 60000 ms, one minute between location updates.
     */
    public static long LOCATION_UPDATE_MIN_TIME = 60*1000; //miliseconds
    public static int LOCATION_UPDATE_ACCURACY_THRESHOLD = 25; //Meters
    public static int API_PROXIMITY_RADIUS = 100; //Meters
    /**
     * Strictly more than: with the value 3, four or more items trigger an alert, and exactly three
     * do not.
     */
    public static int API_PROXIMITY_MIN_ITEMS_TO_NOTIFY = 3; //A proximity alert is generated if there are more than this items.
    /**
     * Minutes, not milliseconds; it is passed on unconverted when the proximity service starts.
     */
    public static int LOCATION_ALERT_TIME_THRESHOLD = 1; //Minutes
    
    /** This variable is used to know if the permissions has been granted or not
     * by the user when Android > Lollipop.*/
    public static boolean permissionsLocationGranted = false;
    public static boolean permissionsCameraGranted = false;
    
    /**
     * Runtime state flags, kept separate from the enable* options that only say whether a feature
     * may be used.
     */
    public static boolean locationServiceEnabled = false;
    public static boolean locationProximityServiceEnabled = false;
    public static boolean locationStopOnPause = true;
        
    //Current app location
    public static LocationInfo location = null;
    /**
     * Previous known location, kept alongside the current one in location.
     */
    public static LocationInfo locationLast = null;
    
    /** This is for some toast tips, but is nothing to do with the isGPSLocationEnabled method. */
    public static boolean isGPSProviderEnabled = false;
    
    public static WebAppJSInterface appWebJSInterface = null;
    
    //APP TRACKING
    //------------------------------------------
    public static boolean appIsDestroyed = false;
    /**
     * Process-wide static state, so every component that reads it sees the same value.
     */
    public static boolean appIsForeground = false;
    
    /*
     * Location service start if the page has to be
     */
    public static boolean isPageWithLocationBehavior = false;
    //Meta tag to extract used in App activity to detect 
    //WebView loading page to start location service or not.
    public static String EXTERNAL_USERID_INFORM_META_TAG_USERID = "ext-userid";
    /**
     * A page turns on location behaviour when this meta tag holds one of the values in
     * LOCATION_ENABLED_META_TAG_VALUES.
     */
    public static String LOCATION_ENABLED_META_TAG_NAME = "current-page";
	public static String[] LOCATION_ENABLED_META_TAG_VALUES = {"mobile-home-page"};

	/**
	 * URL fragments, not full URLs, so a page whose address contains one of them counts as
	 * location-enabled.
	 */
	public static String[] LOCATION_ENABLED_PAGES = { "tus-descuentos.action", "mobile/?uid=", "mobile/?t_source=" };

    //LOCATION PROXIMITY MGAPI CONFIGURATION
    //------------------------------------------
    public static String EXTERNAL_PROXIMITY_API_TOKEN = "<token>";
    

    //IMAGE DOWLOADER MODULE CONFIG
    //------------------------------------------
    private static ImageDownloader mImageDownloader = null;
    
    //Library used to download the url images.
    public static ImageUtils.URL_IMAGE_DOWNLOADER_LIB URL_IMAGE_DOWNLOADER = ImageUtils.URL_IMAGE_DOWNLOADER_LIB.CUSTOM;
    
	/* versionString, userToken and appName are stored here, 
	 * app in background or phone standby could affect its request.
	 */
	public static String versionString = null;
	/**
	 * Cached once per process; the getters fill these lazily and treat an empty string like null.
	 */
	public static String userToken = null;
	public static String appName = null;
	public static String appPlatform = null;
	//Time in milliseconds that the app has to wait for a timeout on the web load. Default 15 seconds.
	public static long urlLoadingTimeout = 15*1000;
	//Signals that a page has a loading error.
	public static boolean urlLoadingError = false;
	
	/** Application's tracker for google analytics. */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Inner class to store location related info.
	 *
	 */
	public static class LocationInfo{
		private Location location;
		private String country;
		private String countryCode;
		private String city;
		private String address;
		private String postalCode;

		/**
		 * Rebuilds the info from the bundle keys read below; Bundle.getString returns null for an
		 * absent key, so missing fields stay null.
		 */
		public LocationInfo(Bundle locationInfo){
			this.location = locationInfo.getParcelable(LocationProximityService.LOCATION_KEY);

			this.country = locationInfo.getString(LocationProximityService.LOCATION_COUNTRY_KEY);
			this.countryCode = locationInfo.getString(LocationProximityService.LOCATION_COUNTRY_CODE_KEY);
			this.city = locationInfo.getString(LocationProximityService.LOCATION_CITY_KEY);
			this.address = locationInfo.getString(LocationProximityService.LOCATION_ADDRESS_KEY);
			this.postalCode = locationInfo.getString(LocationProximityService.LOCATION_POSTAL_CODE_KEY);
		}
		
		/**
		 * location must not be null, because its latitude and longitude are read directly. Each
		 * field is looked up separately from the same coordinates.
		 */
		public LocationInfo(Context appContext, Location location){
			this.location = location;
			this.country = ToolBox.location_addressInfo(appContext, ToolBox.LOCATION_INFO_TYPE.COUNTRY, location.getLatitude(), location.getLongitude());
			this.countryCode = ToolBox.location_addressInfo(appContext, ToolBox.LOCATION_INFO_TYPE.COUNTRY_CODE, location.getLatitude(), location.getLongitude());
			this.city = ToolBox.location_addressInfo(appContext, ToolBox.LOCATION_INFO_TYPE.CITY, location.getLatitude(), location.getLongitude());
			this.address = ToolBox.location_addressInfo(appContext, ToolBox.LOCATION_INFO_TYPE.ADDRESS, location.getLatitude(), location.getLongitude());
			this.postalCode = ToolBox.location_addressInfo(appContext, ToolBox.LOCATION_INFO_TYPE.POSTAL_CODE, location.getLatitude(), location.getLongitude());
		}
		
		
		public Location getLocation() {
			return location;
		}
		
		public String getCountry() {
			return country;
		}
		
		public String getCountryCode() {
			return countryCode;
		}
		
		public String getCity() {
			return city;
		}
		
		public String getAddress() {
			return address;
		}

		public String getPostalCode() {
			return postalCode;
		}
		
	}
	
	/** Timer to use when acquiring location. */
	public static Timer locationAcquireTimer = null;
	/**
	 * Seconds.
	 */
	public static int locationWaitTime = 5; //Seconds
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Static, so the downloader is created once per process and reused if onCreate runs again.
		if(mImageDownloader==null){
			mImageDownloader = ImageDownloader.getInstance(getBaseContext());
		}
	}
	
	/**
	 * Returns the application name, by default the package name.
	 * @param context
	 * @return
	 */
	public static String getApplicationName(Context context){
		// An empty name counts as unset and is replaced by the package name, which is then cached.
		if(appName==null || (appName!=null && appName.length()==0)) 
			appName = ToolBox.application_packageName(context);
		
		return appName;
	}
	
	/**
	 * The platform this code runs as.
	 * @return
	 */
	public static String getApplicationPlatform(){
		// Defaults to "android" unless a non-empty value was set first.
		if(appPlatform==null || 
				(appPlatform!=null && appPlatform.length()==0))
			appPlatform = "android";
		
		return appPlatform;
	}
	
	/**
	 * Returns a user token (device identifier).
	 * 
	 * @return
	 */
	public static String getUserToken(Context appContext){
		if(userToken==null || (userToken!=null && userToken.length()==0)){
			
			String uToken = ToolBox.device_getId(appContext);
			// The token is cached on the first call, so changing debugMode later does not add or
			// remove the "TEST" prefix.
			userToken = (debugMode)? "TEST"+uToken:uToken;
		}
				
		return userToken;
	}
	
	/**
	 * Returns the version application string representation.<br/>
	 * ("versionNumber"."versionCode").
	 * @return the application string version
	 */
	public static String getApplicationVersionString(Context appContext){
		if(versionString==null || (versionString!=null && versionString.length()==0))
			versionString = ToolBox.application_getVersion(appContext)+"."+ToolBox.application_getVersionCode(appContext);
		
		return versionString;
	}
	
	/**
	 * System notification generator.
	 * 
	 * @param notSound
	 * @param notStyle
	 * @param notTicker
	 * @param notTitle
	 * @param notMessage
	 * @param notAction
	 */
	public static void generateSystemNotification(Context activityContext, ToolBox.NOTIFICATION_STYLE notStyle, 
			ToolBox.NOTIFICATION_PRIORITY notPriority, boolean notSound, Integer notSoundRawId,
			String notAction, String notTitle, String notMessage, String notTicker, String notContentInfo,
			ToolBox.NOTIFICATION_LOCK_SCREEN_PRIVACY lockScreenPrivacy,
			String notBigStyleTitle, String notBigStyleContent, String notBigStyleImage, 
			String notBigStyleInboxContent, String notBigStyleInboxLineSeparator, String notBigStyleLargeIcon, 
			String notBigStyleSummary, boolean wakeUp, Bundle extras, Integer notificationId, List<NotificationCompat.Action> actions){
		
		//Set the activity to call in case of running in background.
		final Class<?> actToCall = PrincipalActivity.class;

		// Any failure is logged and swallowed, so callers never see an exception from creating a
		// notification.
		try{
			if(notStyle==null)
				notStyle = ToolBox.NOTIFICATION_STYLE.NORMAL_STYLE;
			if(notAction==null)
				notAction = "INTERNAL_NOTIFICATION";
			if(lockScreenPrivacy==null)
				lockScreenPrivacy = ToolBox.NOTIFICATION_LOCK_SCREEN_PRIVACY.PRIVATE;
			//If a notification with id is not specified clear previous possible actions.
			if(notificationId==null && actions!=null){
				actions.clear();
				actions = null;
			}
			
			// Tapping the notification opens PrincipalActivity, and the extras are passed along
			// with it.
			ToolBox.notification_create(activityContext,notSound,notSoundRawId,false,false,
										"AppInternalNotification",notAction,
										notTitle, notMessage, notTicker, notContentInfo, 
										notBigStyleTitle, notBigStyleContent, notBigStyleSummary, notBigStyleImage, 
										notBigStyleInboxContent, notBigStyleInboxLineSeparator, 
										Constants.NOTIFICATION_BG_COLOR,
										actToCall,extras,wakeUp,notPriority,notStyle,lockScreenPrivacy,
										notBigStyleLargeIcon,null,notificationId, 
												ToolBox.NOTIFICATION_PROGRESSBAR_STYLE.NONE,null,null,actions,true);
		}catch(Exception e){
			Log.e(Constants.TAG, "Notification could not be created ["+e.getMessage()+"].", e);
		}

	}
	
	/**
	 * Returns a ImageDownloader usable across the application.
	 */
	public static ImageDownloader getImageDownloader(){
		// Null until the Application's onCreate has run.
		return mImageDownloader;
	}



	
	/**
	 *  Starts the location service unless the user disabled
	 *  location alerts.
	 */
	public synchronized void startLocationService(){
		// Unboxed below, so the preference read has to yield a Boolean.
		Boolean userDisabled = (Boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class);
		if(!userDisabled){
		
			Intent mLocServiceIntent = new Intent(getBaseContext(), LocationService.class);
			Bundle extras = new Bundle();
				// Fixed values sent to the service: 1 metre, 1000 ms, accuracy threshold 0. The
				// LOCATION_UPDATE_* fields are not used here.
				extras.putInt("LOCATION_UPDATE_MIN_DISTANCE", 1);
				extras.putLong("LOCATION_UPDATE_MIN_TIME", 1000);
				extras.putInt("LOCATION_UPDATE_ACCURACY_THRESHOLD", 0);
			mLocServiceIntent.putExtras(extras);
			startService(mLocServiceIntent);
			
			if(debugMode) Log.i(Constants.TAG, "Location service start command sent.");
		}
	}
	
	
	/**
	 * Stops the location tracking service.
	 */
	public synchronized void stopLocationService(){
		Intent mLocServiceIntent = new Intent(getBaseContext(), LocationService.class);
		stopService(mLocServiceIntent);
		
		if(debugMode) Log.d(Constants.TAG, "Location service stop command sent.");
	}
	

	
	/**
	 * Starts the proximity location service unless the user disabled
	 * location alerts.
	 * 
	 * @param deviceBooted
	 */
	public synchronized void startProximityLocationService(boolean deviceBooted){
		// Same user opt-out check as the plain location service; when it is set, nothing is
		// started.
		Boolean userDisabled = (Boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class);
		if(!userDisabled){
			
			Intent mLocServiceIntent = new Intent(getBaseContext(), LocationProximityService.class);
			Bundle extras = new Bundle();
				// The extra key names must match the ones LocationProximityService reads.
				extras.putInt(LocationProximityService.LOCATION_SERVICE_PARAM_MIN_DISTANCE, ApplicationBase.LOCATION_UPDATE_MIN_DISTANCE);
				extras.putLong(LocationProximityService.LOCATION_SERVICE_PARAM_MIN_TIME, ApplicationBase.LOCATION_UPDATE_MIN_TIME);
				// The int minutes value is widened to a long; 1 stays 1.
				extras.putLong(LocationProximityService.LOCATION_SERVICE_PARAM_MIN_TIME_BETWEEN_ALERTS, ApplicationBase.LOCATION_ALERT_TIME_THRESHOLD);
				extras.putInt(LocationProximityService.LOCATION_SERVICE_PARAM_ACCURACY_THRESHOLD, ApplicationBase.LOCATION_UPDATE_ACCURACY_THRESHOLD);
			
				//Check the case when the device has just booted up.
				if(deviceBooted)
					extras.putBoolean(LocationProximityService.LOCATION_SERVICE_PARAM_DEVICE_BOOTED, true);
			mLocServiceIntent.putExtras(extras);
			
			startService(mLocServiceIntent);
		}
	}
	
	
	/**
	 * Starts the proximity location service.
	 */
	public synchronized void startProximityLocationService(){
		// A normal start, so no device-booted extra is sent.
		startProximityLocationService(false);
	}
	
	
	/**
	 * Stops the proximity location service.
	 */
	public synchronized void stopProximityLocationService(){
		// Stopping a service that is not running is harmless to Android.
		Intent mLocServiceIntent = new Intent(getBaseContext(), LocationProximityService.class);
		stopService(mLocServiceIntent);
	}
	
 	
    /**
     * Returns a number of milliseconds used as webpage load timeout, 
     * depending of the network we have. If the network type is unknown 
     * the default 15 seconds is returned.
     * @param activeNetType the active network type.
     * @return the number of milliseconds that represents the loading timeout
     */
    public static long getLoadTimeout(ToolBox.NETWORK_TYPE activeNetType){
    	// Fallback for network types not listed below.
    	long res = 15000;
    	
    	// activeNetType must not be null; a switch on a null enum throws NullPointerException.
    	switch(activeNetType){
    		case WiFi:
    			res = 16000; break;
    		case _4G:
    			res = 16000; break;
    		case _3G:
    			res = 20000; break;
    		case _2G:
    			// Slower networks get longer timeouts: 2G waits 28 s, against 16 s on WiFi or 4G.
    			res = 28000; break;
    		default:
    			break;
    	}
    	
        return res;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * Example:<br/>
     * <code>
     * 	//Create the log entry
     * 	MobileAnalytics_appPageTrack("NOTIFICATION_UPGRADED");
     * </code>
     * 
     * @return tracker
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
      // Trackers are created lazily, one per name, and reused afterwards. The method is
      // synchronized because HashMap is not thread-safe.
      if (!mTrackers.containsKey(trackerId)) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker t = null;
        switch(trackerId){
        	case APP_TRACKER: t = analytics.newTracker(R.xml.app_tracker);break;
        	// Every name other than APP_TRACKER gets the global tracker configuration.
        	default: t = analytics.newTracker(R.xml.global_tracker); break;
        }
        mTrackers.put(trackerId, t);
      }
      return mTrackers.get(trackerId);
    }
	
}
