package es.lantaza.base.genapp.external;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.net.HttpOperations;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.receiver.proximity.LocationProximityChangedReceiver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tasks that makes operations to the external Proximity API.<br>
 *
 */
public class ProximityExternalApiTask {

	/**Proximity API response key for the total items result.*/
	private final static String PROXIMITY_API_JSON_RESPONSE_TOTAl_ITEMS_KEY = "\"results_current_count\":";


	/** Proximity preferences file.*/
	public final static String PREF_FILE_NAME = "prefs_proximity_api";
	/** Proximity external API token preference key.*/
	public final static String PREF_PARAM_API_TOKEN = "LOCATION_PROXIMITY_PARAM_API_TOKEN";
	/** Proximity external API minimum items to notify preference key.*/
	public final static String PREF_PARAM_MIN_ITEMS = "LOCATION_PROXIMITY_PARAM_MIN_ITEMS";
	/** Proximity external API search radius preference key.*/
	public final static String PREF_PARAM_RADIUS = "LOCATION_PROXIMITY_PARAM_RADIUS";

	/**Control to avoid launching more than one task to check proximity items.*/
	private static Boolean calling_API_proximityItemsCheck = false;
	/**Control to avoid launching more than one task to log a proximity alert.*/
	private static Boolean calling_API_proximityAlertLog = false;

	/**The application context*/
	static Context appContext;

	/** Action to open SmartCouponing.*/
	public static final String ACTION_OPEN_SMARTCOUPONING = "OPEN_SMARTCOUPONING";




	private ProximityExternalApiTask(){}
	
	

	/**
	 * Asynchronous call to check for proximity items put with the external API.
	 * 
	 * @param context
	 * @param lat Latitude to search
	 * @param lng Longitude to search
	 * @param dbLocationId The location record ID in DB.
	 * @param extras Extras to include in PendingIntent if user press the generated notification.
	 */
	public static void queryForProximityOffers(Context context, double lat, double lng, Long dbLocationId, Bundle extras){
		//Only launch lookup if not calling.
		synchronized(ProximityExternalApiTask.class){
			if(!calling_API_proximityItemsCheck){
				appContext = context;
				launchGetProximityItems(appContext, lat, lng, dbLocationId, extras);
			}
		}
	}

	/**
	 *
	 * @param context
	 * @param lat Latitude to search
	 * @param lng Longitude to search
	 * @param dbLocationId The location record ID in DB.
	 * @param extras Extras to include in PendingIntent if user press the generated notification.
	 */
	private static void launchGetProximityItems(Context context, double lat, double lng, Long dbLocationId, Bundle extras){
		//Get some parameters of the API
		if(ToolBox.prefs_existsPref(context, PREF_FILE_NAME, PREF_PARAM_API_TOKEN)){
			ApplicationBase.EXTERNAL_PROXIMITY_API_TOKEN = (String)ToolBox.prefs_readPreference(context, PREF_FILE_NAME, PREF_PARAM_API_TOKEN, String.class);
		}
		if(ToolBox.prefs_existsPref(context, PREF_FILE_NAME, PREF_PARAM_MIN_ITEMS)){
			ApplicationBase.API_PROXIMITY_MIN_ITEMS_TO_NOTIFY = (Integer)ToolBox.prefs_readPreference(context, PREF_FILE_NAME, PREF_PARAM_MIN_ITEMS, Integer.class);
		}
		if(ToolBox.prefs_existsPref(context, PREF_FILE_NAME, PREF_PARAM_RADIUS)){
			ApplicationBase.API_PROXIMITY_RADIUS = (Integer)ToolBox.prefs_readPreference(context, PREF_FILE_NAME, PREF_PARAM_RADIUS, Integer.class);
		}

		if(ApplicationBase.EXTERNAL_PROXIMITY_API_TOKEN!=null && ApplicationBase.EXTERNAL_PROXIMITY_API_TOKEN.length()>0 && 
				ApplicationBase.API_PROXIMITY_MIN_ITEMS_TO_NOTIFY>0 && ApplicationBase.API_PROXIMITY_RADIUS>Constants.PROXIMITY_MIN_RADIUS){
			String url = Constants.PROXIMITY_API_GET_LOCATION_ITEMS
					.replaceAll("<api_token>", ApplicationBase.EXTERNAL_PROXIMITY_API_TOKEN)
					.replaceAll("<location>", lat+","+lng)
					.replaceAll("<radius>", String.valueOf(ApplicationBase.API_PROXIMITY_RADIUS));

			CheckLocationProximityOffersTask task = new CheckLocationProximityOffersTask(url, ApplicationBase.API_PROXIMITY_MIN_ITEMS_TO_NOTIFY, context, dbLocationId, lat, lng, extras);
			task.execute();
		}else{
			if(ApplicationBase.debugMode){
				Log.d(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> Check not done because no API token or no valid radius or items.");
			}
		}
	}


	/**
	 * Logs in the remote server that a proximity alert has been shown,
	 * unless such a log call is already running.
	 * 
	 * @param context
	 * @param numOffers
	 */
	private static void notifyToServerLocAlert(Context context, int numOffers, double lat, double lng){
		if(ApplicationBase.debugMode){
			Log.i(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Trying to log the proximity alert...");
		}
		if(!calling_API_proximityAlertLog){
			if(ApplicationBase.debugMode){
				Log.i(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Logging the proximity alert...");
			}
			appContext = context;
			launchLogInRemoteLocAlert(context, numOffers, lat, lng);
		}else{
			if(ApplicationBase.debugMode){
				Log.i(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Not logging the proximity alert.");
			}
		}
	}

	/**
	 * 
	 * @param context
	 */
	private static void launchLogInRemoteLocAlert(Context context, int numOffers, double lat, double lng){
		if(ApplicationBase.getUserToken(context)!=null && ApplicationBase.getUserToken(context).length()>0){
			String url = "https://logapi.example/v1/app/log/<app_name>/<app_platform>/<u_token>/vapp/<app_version>/lat/<a_lat>/lng/<a_lng>/loc_alert/<a_time>/proximity/<n_offers>/API_KEY_PLACEHOLDER"
					.replaceAll("<n_offers>", numOffers+"")
					.replaceAll("<app_name>", ApplicationBase.getApplicationName(context))
					.replaceAll("<app_platform>", ApplicationBase.getApplicationPlatform())
					.replaceAll("<u_token>", URLEncoder.encode(ApplicationBase.getUserToken(context)))
					.replaceAll("<a_time>", String.valueOf(new Date().getTime()))
					.replaceAll("<app_version>", String.valueOf(ToolBox.application_getVersionCode(context)))
					.replaceAll("<a_lat>", URLEncoder.encode(String.valueOf(lat)))
					.replaceAll("<a_lng>", URLEncoder.encode(String.valueOf(lng)));

			LogInRemoteLocAlertTask task = new LogInRemoteLocAlertTask(url, context);
			task.execute();
		}else{
			if(ApplicationBase.debugMode){
				Log.w(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Could not log the proximity alert. No userToken.");
			}
		}
	}
	


	/**
	 * Async task to check in the external API the proximity items put.
	 *
	 */
	static class CheckLocationProximityOffersTask extends AsyncTask<Void, Void, Boolean>{

		private String url;
		private int minItems;
		private int results_total_count = 0;
		private double lat;
		private double lng;
		Bundle extras;
		Long dbLocationId;

		Context context;

		/**
		 * Constructor.
		 * @param url
		 * @param minItems
		 * @param context
		 * @param dbLocationId The location record ID in DB.
		 * @param lat
		 * @param lng
		 * @param extras
		 */
		public CheckLocationProximityOffersTask(String url, int minItems, Context context, Long dbLocationId, double lat, double lng, Bundle extras){
			this.url = url;
			this.minItems = minItems;
			this.context = context;
			this.dbLocationId = dbLocationId;
			this.lat = lat;
			this.lng = lng;
			this.extras = extras;
		}

		@Override
		protected void onPreExecute(){
			if(ApplicationBase.debugMode){
				Log.i(Constants.TAG, "PROXIMITY_API_ITEMS_CHECK >>> Looking for proximity items...");
			}
			calling_API_proximityItemsCheck = true;
		}

		@Override
		protected Boolean doInBackground(Void... notUsed) {
			if(ToolBox.net_isNetworkAvailable(context)){
				return doWork();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){

				if(ApplicationBase.debugMode){
					Log.d(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> Debug Mode: Enabled manually the proximity notifications when app is in foreground!.");
				}

				//If results satisfy the threshold...
				if(results_total_count>minItems && (!ApplicationBase.appIsForeground)){
					if(ApplicationBase.debugMode){
						Log.i(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> There are a lot of offers. Create proximity notification!");
					}

					final Integer notificationId = 88;

					//Action to handle it in the intent
					final List<NotificationCompat.Action> actions = prepareNotificationActions(context, notificationId, dbLocationId);
					extras.putInt(ACTION_OPEN_SMARTCOUPONING, 1);

					//Create the notification
					final Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Log.d(Constants.TAG, "LocationChangeWakefulService: Creating notification!");
							ApplicationBase.generateSystemNotification(
									context,
									ToolBox.NOTIFICATION_STYLE.NORMAL_STYLE,
									ToolBox.NOTIFICATION_PRIORITY.DEFAULT,
									true,
									null,
									null,
									ToolBox.application_nameInfo(appContext, appContext.getPackageName()),
									context.getResources().getString(R.string.offers_location_alert),
									null, null,
									null, null, null, null, null,
									null,
									String.valueOf(R.drawable.ic_icon_proximity_color), null,
									true,
									extras, notificationId,
									actions);

						}
					});
					t.start();

					//Save in remote server that we have shown the notification
					notifyToServerLocAlert(context, results_total_count, lat, lng);
				}
			}

			calling_API_proximityItemsCheck = false;
		}

		/**
		 * Create the action buttons to customize the notification and show it up
		 *
		 * @param context
		 * @param notificationId
		 * @param dbLocationId
		 * @return
		 */
		private List<NotificationCompat.Action> prepareNotificationActions(Context context, Integer notificationId, Long dbLocationId){
			Bundle extras = new Bundle();
			extras.putInt(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_ACTION, LocationProximityChangedReceiver.LOCATION_NOTIFICATION_ACTION_CONFIGURE);
			if(dbLocationId!=null) {
				extras.putLong(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, dbLocationId);
			}

			NotificationCompat.Action actionConfigurar = ToolBox.notification_createActionButton(
					context,
					ToolBox.NOTIFICATION_ACTION_TARGET_TYPE.RECEIVER,
					LocationProximityChangedReceiver.ACTION_LOCATION_NOTIFICATION,
					LocationProximityChangedReceiver.class,
					LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_NOTID,
					notificationId,
					android.R.drawable.ic_menu_preferences,
					context.getResources().getString(R.string.offers_location_alert_configure),
					extras);

			List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
			actions.add(actionConfigurar);

			return actions;
		}

		/**
		 * Do the call to the external proximity API looking for items nearby
		 * @return
		 */
		private boolean doWork(){
			boolean res = false;

			try{
				String resJson = HttpOperations.doGet(url, null, true);

				if(resJson!=null && resJson.length()>0){
					int totalOffersPos = resJson.indexOf(PROXIMITY_API_JSON_RESPONSE_TOTAl_ITEMS_KEY);
					if(totalOffersPos!=-1){
						int totalOffersPosEnd = resJson.indexOf(",", totalOffersPos);
						String totalOffers = resJson.substring(totalOffersPos+PROXIMITY_API_JSON_RESPONSE_TOTAl_ITEMS_KEY.length(), totalOffersPosEnd).trim();
						if(totalOffers!=null && totalOffers.length()>0){
							results_total_count = Integer.parseInt(totalOffers);
							if(ApplicationBase.debugMode){
								Log.i(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> Total items: " + results_total_count);
							}
							res = true;
						}
					}else{
						Log.w(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> There is no property \""+PROXIMITY_API_JSON_RESPONSE_TOTAl_ITEMS_KEY+"\" in the received JSON from proximity API.");
					}
				}else{
					Log.w(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> No JSON received from proximity API.");
				}

			}catch(Exception e){
				Log.e(Constants.TAG, "PROXIMITY_API_CHECK_ITEMS >>> Error doing call to Proximity API ["+e.getMessage()+"]", e);
			}

			return res;
		}

	}


	/**
	 * Async task to log to remote server a Location Alert.
	 *
	 */
	static class LogInRemoteLocAlertTask extends AsyncTask<Void, Void, Boolean>{

		private String url;
		private Context context;

		public LogInRemoteLocAlertTask(String url, Context context){
			this.url = url;
			this.context = context;
		}

		@Override
		protected void onPreExecute(){
			if(ApplicationBase.debugMode){
				Log.i(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> starting to log...");
			}
			calling_API_proximityAlertLog = true;
		}

		@Override
		protected Boolean doInBackground(Void... notUsed) {
			if(ToolBox.net_isNetworkAvailable(context)){
				return doWork();
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){

			}

			calling_API_proximityAlertLog = false;
		}

		/**
		 * Do the call to the remote server logging the proximity alert
		 * @return
		 */
		private boolean doWork(){
			boolean res = false;

			try {

				String resJson = HttpOperations.doGet(url, null, true);
				if (ApplicationBase.debugMode) {
					Log.d(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Logged. Received JSON: [" + resJson + "]");
				}

				if (resJson != null && resJson.length() > 0 && resJson.contains("\"errorCode\":200")) {
					res = true;
				} else {
					Log.w(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Could not complete the operation (log alert).");
				}
			}catch(Exception e){
				Log.e(Constants.TAG, "API_LOG_NOTIFIED_PROXIMITY_ALERT >>> Error doing call to MAPGGAPI ["+e.getMessage()+"]", e);
			}

			return res;
		}
	}

}
