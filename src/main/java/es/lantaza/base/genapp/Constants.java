/*
 * Collects the fixed strings and numbers shared by the app: log tag, preference file and keys,
 * timing limits, user-agent suffixes, web URLs, JavaScript method names, API URL templates and
 * notification settings. Being an interface, every field is implicitly public static final, so any
 * class can read them directly or by implementing it. ApplicationBase reads TAG for logging,
 * PREF_NAME with PREF_KEY__LOCATION_ALERTS_DISABLED to decide whether location services start, and
 * NOTIFICATION_BG_COLOR for notifications. Values built from other constants are computed once,
 * when the interface is initialized.
 */
package es.lantaza.base.genapp;

/**
 * Application constants.
 * 
 */
public interface Constants{

	/**
	 * Used as the Log tag by ApplicationBase, both for debug messages and for the error logged
	 * when a notification cannot be created.
	 */
	public static final String TAG = "BaseGenApp";
	public static final String TOUCAN_APP_PUB_KEY = "toucan_app_pub_key";
	public static final String TOUCAN_API_TOKEN = "toucan_srv_api_token";
	
	/** Preferences names. */
	public static final String PREF_NAME="app_prefs_general";
	public static final String PREF_KEY__INSTALLREFERRER="pref_key__installreferrer";
	public static final String PREF_KEY__LOGGED = "pref_key__logged";
	
	public static final String PREF_KEY__LOCATION_GPS_STATUS = "pref_key__location_gps_status";
	public static final String PREF_KEY__LOCATION_NETWORK_STATUS = "pref_key__location_network_status";
	public static final String PREF_KEY__LOCATION_GPS_TRY = "pref_key__location_gps_acquire_tried";
	public static final String PREF_KEY__LOCATION_NETWORK_TRY = "pref_key__location_network_acquire_tried";
	
	/**
	 * Read from the PREF_NAME preferences by startLocationService and
	 * startProximityLocationService; when it reads true, neither method sends its start command to
	 * the service.
	 */
	public static final String PREF_KEY__LOCATION_ALERTS_DISABLED = "pref_key__location_alerts_location_disabled";
	public static final String PREF_KEY__LOCATION_ENABLE_ASK_DIALOG = "pref_key__showAskLocationEnable";
	public static final String PREF_KEY__SHOWSCANTIP = "pref_key__showScanTip";
	public static final String PREF_KEY__CURRVERSION = "pref_key__currentVersion";
    public static final String PREF_KEY__NETWORK_STATUS = "pref_key__network_status";
    //Store if the last time the activity finalized normally.
    public static final String PREF_KEY__EXIT_NORMALLY = "pref_key__exited_normally";
    public static final String PREF_KEY__PERMISSIONS_DENIED_NOT_ASK = "pref_key__permissions_denied_not_ask_again";
    public static final String PREF_KEY__PERMISSIONS_CAMERA_DENIED_NOT_ASK = "pref_key__permissions_camera_denied_not_ask_again";
    public static final String PREF_KEY__DISCOUNT_MAP_ACCESSED = "pref_key__discount_map_accessed";
    public static final String PREF_KEY__CV_USERID = "pref_key__cv_userid";
      
    /**
     * Unlike TIME_BETWEEN_REQUEST and EXIT_BACK_PRESS_TIME_INTERVAL, which are longs of 2000, this
     * value is counted in seconds, so 15 means fifteen seconds.
     */
    public static final int MAX_LOCATION_ACQUIRE_WAIT_TIME = 15; //Seconds.
    public static final long TIME_BETWEEN_REQUEST = 2000l;  
    public static final int DISTANCE_BETWEEN_REQUEST = 5; //5 meters.
    
    /**URL request user-agent suffixes.*/
    public static final String APP_USER_AGENT_ANDROIDAPP_SUFFIX = "(AndroidApp)";
	public static final String APP_USER_AGENT_SUFFIX = "BaseGenAppAndroidApp";      
      
     
     /** Exit back-press time threshold. */
     public static final long EXIT_BACK_PRESS_TIME_INTERVAL = 2000l;
     

     /** Application broadcast actions prefix. */
     public static final String APP_RECEIVER_ACTION_PREFIX = "es.lantaza.base.genapp.";
	 
     /** Application boot sound file. */
     public static final String APP_BOOT_SOUND = "boot.mp3";
     
     
   //APPLICATION RESOURCE 
     //-------------------------------------------------------------------------------------------
     
     public final static String[] VV_URL = {"http://www.genapp.example/"};
     public final static String VV_URL_TRACKING = "t_source=androidapp";
 	 public final static String VV_URL_HOME = VV_URL[0] + ((VV_URL[0].indexOf('?')!=-1)?"&":"?") + VV_URL_TRACKING;
 	 
     /**
      * Points inside the assets packaged with the app, so the page can be shown without a network
      * connection.
      */
     public final static String PAGE_404ERROR = "file:///android_asset/404-error.html";
     
     
   //APPLICATION JAVASCRIPT INTERFACE (native-web communication)
   //-------------------------------------------------------------------------------------------
     public final static String LOCATION_IS_LAST_KNOWN_KEY = "location_is_last_known";
     public static final String VV_JS_GPUSHID_INFORM_METHOD = "informDeviceGPushId";
     public final static String VV_JS_USERLOCATION_INFORM_METHOD = "informUserLocation";
     public final static String VV_JS_USERLOCATION_NOJSON_INFORM_METHOD = "setAndroidAppLocation";
     public final static String VV_JS_USERLOCATION_LAST_KNOWN_NOJSON_INFORM_METHOD = "setAndroidAppLastKnownLocation";
     public final static String VV_JS_USERLOCATION_CLEARLOCATION_METHOD = "clearLocation";
     public static final String VV_JS_USERLOCATION_ENABLED_STATUS_METHOD = "informGPSStatus";
     
     public final static String VV_JS_SHOWMENU_METHOD = "showWebMenu";
     public final static String VV_JS_SCANCODERESULT_METHOD = "informScannedCode";
     
     /**
      * Holds a dotted name, so it refers to a member of an object in the page rather than to a
      * top-level function.
      */
     public final static String VV_JS_WEB_GO_BACK_METHOD = "headerBack.goBack";
     public static final String VV_JS_WEB_INFORM_VERSION = "setVersion";




	//LOCATION PROXIMITY SERVICE
	//-------------------------------------------------------------------------------------------
     public static final String MGAPI_CHECKAPP_URL = "http://api.genapp.example/v1/app/<app_name>/<app_platform>/version/check/<api_key>";
	 /**
	  * Contains angle-bracket placeholders such as <app_name>, <u_token> and <api_key>, so it is a
	  * template and not a usable URL as it stands.
	  */
	 public static final String MGAPI_LOG_URL = "http://api.genapp.example/v1/app/log/<app_name>/<app_platform>/<u_token>/vapp/<app_version>/lat/<a_lat>/lng/<a_lng>/loc_alert/<a_time>/proximity/<n_offers>/<api_key>";
     
     public static final String PROXIMITY_API_ENDPOINT = "https://proximity.genapp.example/";
     /**
      * Built by concatenation with PROXIMITY_API_ENDPOINT, so changing the endpoint also changes
      * this template; <api_token>, <location> and <radius> are placeholders.
      */
     public static final String PROXIMITY_API_GET_LOCATION_ITEMS = PROXIMITY_API_ENDPOINT + "items/v0/<api_token>?include_tags=false&include_stores=false&page_size=0&location=<location>&radius=<radius>";
     
     //Radius min distance (meters)
     public static final int PROXIMITY_MIN_RADIUS = 100;
     
     
   //WEBVIEW
   //-------------------------------------------------------------------------------------------
   public final static String CHROME_ERROR_PAGE_URL = "data:text/html,chromewebdata";







   //NOTIFICATIONS
   //-------------------------------------------------------------------------------------------     
   public static final String ACTION_OPEN_SMARTCOUPONING = "OPEN_SMARTCOUPONING";
   public static final String SMARTCOUPONING_OPEN_URL = null;
   
   public static final int SMARTCOUPONING_MIN_OFFERS_TO_NOTIFY = 3;
   /**
    * Passed as the background color to ToolBox.notification_create for every notification built by
    * ApplicationBase.generateSystemNotification.
    */
   public static final String NOTIFICATION_BG_COLOR = "#000000";
}
