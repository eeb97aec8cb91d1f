package es.lantaza.base.genapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.ads.AdFragment;
import es.lantaza.android.lib.toolbox.ads.AdInterstitial;
import es.lantaza.android.lib.toolbox.analytics.CustomCampaignTrackingReceiver;
import es.lantaza.android.lib.toolbox.drive.TBDrive;
import es.lantaza.android.lib.toolbox.gcm.EnvironmentType;
import es.lantaza.android.lib.toolbox.gcm.NotificationModule;
import es.lantaza.android.lib.toolbox.gcm.core.CustomNotificationReceiver;
import es.lantaza.android.lib.toolbox.gcm.exception.GCMException;
import es.lantaza.android.lib.toolbox.json.GsonProcessor;
import es.lantaza.android.lib.toolbox.location.service.LocationService;
import es.lantaza.base.genapp.ads.InterstitialClickCallback;
import es.lantaza.base.genapp.ads.MyAdsFragment;
import es.lantaza.base.genapp.analytics.AnalyticsCampaignCallback;
import es.lantaza.base.genapp.barcodescan.ActivityQrCodeScanner;
import es.lantaza.base.genapp.drive.TBDriveConnectionFailureListener;
import es.lantaza.base.genapp.drive.TBDriveConnectionListener;
import es.lantaza.base.genapp.drive.TBDriveFileCreationListener;
import es.lantaza.base.genapp.drive.TBDriveSuspendedListener;
import es.lantaza.base.genapp.gcm.GCMNotOpenCallback;
import es.lantaza.base.genapp.gcm.GCMNotReceivedCallback;
import es.lantaza.base.genapp.gcm.GCMRegCallback;
import es.lantaza.base.genapp.gcm.GCMUnregCallback;
import es.lantaza.base.genapp.javascript.WebAppJSInterface;
import es.lantaza.base.genapp.prompt.PromptLocattionAlertsConfigure;
import es.lantaza.base.genapp.service.proximity.LocationProximityService;
import es.lantaza.base.genapp.sqllite.SQLite;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Principal activity of the application.<br/>
 * Configures, prepares and shows the main web view of the application.
 */
public class PrincipalActivity extends FragmentActivity {

	private static LinearLayout refreshZone=null;
	private static TextView refreshZoneText=null;
	private static ImageView refreshZoneIcon=null;
	private static FrameLayout gpsIcon=null;
	private static FrameLayout disabledZone=null;
	private static TextView notificationText=null;
	
	private static WebView myWebView = null;
	
	private CookieSyncManager syncManager=null;
	private CookieManager cookieManager=null;
	
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private FrameLayout pzonefb;
	
	private List<String> previous = new ArrayList<String>();
	private boolean urlLoadError=false;

	
	//Main URL
	private static String currURL = Constants.VV_URL_HOME;

	//Local data storage, SQLite
	private static SQLite sqLiteDB=null;
	
	//Banner Ads
	private AdFragment ads=null;
	//Interstitial Ads
	private InterstitialClickCallback interstitialClickcallback = null;
	
	//WebMenu integration from App to Web.
	private boolean integrateWithWebMenu=false;
	
	//Push notifications
	private NotificationModule notificationModule;
	//Receives custom messages with custom methods
	private CustomNotificationReceiver notReceiver;
	
	//GCM App Sender Id
	private String gcmAppSenderId;
	
	//Google Analytics
	private static Tracker tracker=null;
	
	//Used to post UI work from the cloud handler
	private Handler handler = new Handler();
	
	//Extra
	public PrincipalActivity thiz = null;
	/**
	 * Control to know that is the system asking to enable Location in a dialog and the interaction is taking place
	 * so to prevent flooding that can cause the previous dialog to disappear.
	 */
	private boolean askingForLocationEnable=false;
	/**
	 * Avoids showing The alert that warns the connection is down continuously. Just one alert.
	 */
	private boolean alertNoNetworkShown=false;
	/**
	 * To know if we have previously accessed the same or not url when loading a page.
	 * This is set in the onPageFinished of the WebView.
	 */
	private String lastUrl=null;
	/**
	 * Control to avoid showing the refresh screen every time you launch an external link and return
	 * from it because the content is not yet rendered.
	 */
	private boolean finishedRendering=true;
	/**
	 * Timer to control when a page could not be loaded within the loading timeout. So, show the connection request icon.
	 */
	private Timer myTimer=null;
	
	
	/**
	 * Own type of preferences in the cloud example: save a map to be synchronized with the service
	 */
	private AppData appData=new AppData();
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_principal);
		
		notificationText = (TextView) findViewById(R.id.textNotification);
		gpsIcon = (FrameLayout) findViewById(R.id.gpsicon);
		myWebView = (WebView) findViewById(R.id.webViewMain);
		progressBar = (ProgressBar) findViewById(R.id.pbar);
		pzonefb = (FrameLayout) findViewById(R.id.pzonefb);
		
		//Loading Web view
		initWebViewComponent(myWebView);
		
		//Cookies on exit
		if(ApplicationBase.enableDeleteAllCookiesWhenExit){
			boolean exitedNormally=(boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__EXIT_NORMALLY, Boolean.class);
			if(!exitedNormally){
				//Web View cookies
				ToolBox.webview_destroyAllCookies(null, null);
			}
			ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__EXIT_NORMALLY, Boolean.class, null);
		}
		
		//Loading refresh view to retry loading again the page
		initDisabledZone();
		initRefreshZone();
		if(ToolBox.net_isNetworkAvailable(this)){
			ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class, true);
			refreshZone.setVisibility(View.GONE);
		}else{
			ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class, false);
			showRefreshZone();
		}
		
		//Load the web
		if(savedInstanceState==null){
			myWebView.clearCache(true);
			myWebView.loadUrl(currURL);
		}
		
		if(ApplicationBase.debugMode){
			ToolBox.logging_enableDebug(true);
			notificationText.setVisibility(View.VISIBLE);
			ToolBox.enableStrictMode(ApplicationBase.debugModeEnableStrictChecks);
		}else{
			ToolBox.logging_enableDebug(false);
		}
		
		
		//Banner Advertisement
		FragmentManager fragmentManager = getSupportFragmentManager();
		ads =(MyAdsFragment) fragmentManager.findFragmentById(R.id.adFragment);
		
		//Interstitial Advertisement
		if(ApplicationBase.enableAds){
			if(interstitialClickcallback==null){
				interstitialClickcallback = new InterstitialClickCallback();
			}
			AdInterstitial.getInstance().requestInterstitial(ApplicationBase.module_ads_interstitial_id, this, interstitialClickcallback);
		}
		
		
		//PUSH NOTIFICATIONS
		boolean multipleNotifications = false;
		String groupNotificationsKey = ApplicationBase.module_gcm_groupNotificationsKey;
		gcmAppSenderId = ApplicationBase.module_gcm_server_id;
	
		
		if(ApplicationBase.enablePush){			
			notificationModule = NotificationModule.getInstance(
					this,//Android Context
					EnvironmentType.SANDBOX,//Development environment type
					gcmAppSenderId,//Senderid we obtain when registering in the Google Cloud Messaging SERVER
					new GCMRegCallback(),//Callback for GCM registration
					new GCMNotOpenCallback(),//Callback for GCM notification open by user
					new GCMUnregCallback(),//Callback for un-register from GCM (user un-registers from the service)
					new GCMNotReceivedCallback(),//Callback for GCM notification received report: received but not open
					false,
					groupNotificationsKey,//Text to use as a notification key to group notifications
					Constants.NOTIFICATION_BG_COLOR,//Hexadecimal color to use for the small icon of a new notification
					true
					);
	          
			if(notReceiver==null){
				//Custom notification receiver
				notReceiver = new CustomNotificationReceiver();
		        registerReceiver(notReceiver, new IntentFilter(NotificationModule.NEW_NOTIFICATION_ACTION));
			}
		}
		
		//Google Analytics initialization
		if(ApplicationBase.enableAnalytics){
			tracker = ((ApplicationBase) getApplication()).getTracker(ApplicationBase.TrackerName.APP_TRACKER);
		}
		
		//Campaign tracking callbacks initialization
		AnalyticsCampaignCallback analyticsCampaignCallback = new AnalyticsCampaignCallback();
		CustomCampaignTrackingReceiver.onCampaignInfoReceivedCallback=analyticsCampaignCallback;
				
		
		//Location service if enabled
		ApplicationBase.isPageWithLocationBehavior=false;
		if(ApplicationBase.enableLocation && ApplicationBase.enableInitialLocation){
			if(ApplicationBase.isPageWithLocationBehavior){
				prepareLocationModule();
			}else{
				((ApplicationBase) getApplication()).stopLocationService();
			}
		}else{
			((ApplicationBase) getApplication()).stopLocationService();
		}
				
		
		//Google Drive
		//The cloud storage consists of an application folder where all the data saved by an app can be stored
		if(ApplicationBase.enableGDrive){
			((ApplicationBase) getApplication()).tbDrive = TBDrive.getInstance(this,
					new TBDriveConnectionFailureListener(getApplicationContext()),
					new TBDriveConnectionListener(getApplicationContext()),
					new TBDriveSuspendedListener(getApplicationContext()));
		}
		
		//SqLite
		if(ApplicationBase.enableSQLite){
			new Thread(new Runnable() {
				@Override
				public void run() {
					//To create the database and perform maintenance tasks
					sqLiteDB = SQLite.getInstance(getApplicationContext());
				}
			}).start();
		}
		
		
		displayLocationOffersDisableAlert();
					
		//If launched from notification enable location based offers?
		if(((getIntent().getExtras()!=null && getIntent().getExtras().getInt("ToolBox-Notification-Flag")==1) || getIntent().getIntExtra("ToolBox-Notification-Flag", 0)==1) &&
			ToolBox.device_getAPILevel() < ToolBox.ApiLevel.LEVEL_16.getValue() &&
			!((Boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class))
			){
			Intent i = new Intent(getApplicationContext(), PromptLocattionAlertsConfigure.class);
			
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtras(getIntent().getExtras());//Passing previous extras
			
			getApplicationContext().startActivity(i);
		}
		
		
		//Getting application data
		ApplicationBase.getApplicationVersionString(getApplicationContext());
		ApplicationBase.getUserToken(getApplicationContext());
		ApplicationBase.getApplicationName(getApplicationContext());
		ApplicationBase.getApplicationPlatform();
		
		
		if(getIntent().getIntExtra(Constants.ACTION_OPEN_SMARTCOUPONING, 0)==1 && Constants.SMARTCOUPONING_OPEN_URL!=null){
			myWebView.loadUrl(Constants.SMARTCOUPONING_OPEN_URL);
		}
		
		
		//Check for deep links
		checkForDeepLink(getIntent());
		checkForDeepLinkInPushNotification(getIntent());
		
		thiz=this;
	}
	
	
	/**
	 * It is prepared to know the result of any of the requested app permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ToolBox.PermissionResult res=checkAskPermissionsResult(requestCode, permissions, grantResults);
		switch (res) {
			case DENIED:
				//Camera
				if(ToolBox.permission_isPermissionInList(permissions, Manifest.permission.CAMERA)){
					ApplicationBase.permissionsCameraGranted = false;
				}else{
					//Location
					ApplicationBase.permissionsLocationGranted = false;
				}
				break;
	
			case DENIED_NEVER_ASK_AGAIN:
				
				if(ToolBox.permission_isPermissionInList(permissions, Manifest.permission.CAMERA)){
					//Denied with Camera
					ApplicationBase.permissionsCameraGranted = false;
					ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__PERMISSIONS_CAMERA_DENIED_NOT_ASK, Boolean.class,true);
				}else{
					//Denied with Location
					ApplicationBase.permissionsLocationGranted = false;
					ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__PERMISSIONS_DENIED_NOT_ASK, Boolean.class,true);
				}			

				break;
				
			case GRANTED:
				
				if(ToolBox.permission_isPermissionInList(permissions, Manifest.permission.CAMERA)){
					//Camera
					ApplicationBase.permissionsCameraGranted = true;
					startActivityForResult(new Intent(this, ActivityQrCodeScanner.class),ActivityQrCodeScanner.INTENT_EXTRA_CODE_READER_REQUESTCODE);
				}else{
					//Location
					ApplicationBase.permissionsLocationGranted = true;
				}
				
				break;

			default:
				break;
		}
		
		if(ApplicationBase.debugMode){
			//Camera
			if(ToolBox.permission_isPermissionInList(permissions, Manifest.permission.CAMERA)){
				Log.d(Constants.TAG,"Camera permission granted? "+ApplicationBase.permissionsCameraGranted);
			}else{
			//Location
				Log.d(Constants.TAG,"Location permissions granted? "+ApplicationBase.permissionsLocationGranted);
			}	
		}
		
		//All other cases
		if(!ToolBox.permission_isPermissionInList(permissions, Manifest.permission.CAMERA)){
			//Start the location service
			initLocationModule();
		}
	}

	/**
	 * Checks the specific permissions request sent and returns the permission result to use the returned value
	 * to perform the corresponding action.
	 */
	private ToolBox.PermissionResult checkAskPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ToolBox.PermissionResult res=ToolBox.PermissionResult.DENIED;
		
		//Location permissions
		if(requestCode == 92){
			res=ToolBox.permission_checkAskPermissionsresult(this, permissions, grantResults);
		}
		//Camera permissions
		if(requestCode == 91){
			res=ToolBox.permission_checkAskPermissionsresult(this, permissions, grantResults);
		}
		
		return res;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    if(ApplicationBase.lockInPortrait){
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
		
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);        
        myWebView.restoreState(savedInstanceState);
        
        //If no network available, show the refresh zone
    	if(!(boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class)){
        	showRefreshZone();
        }
        
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }
	
	/**
	 * Called when the activity is ready for the user interaction.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		ApplicationBase.appIsForeground=true;
		
		//Resume sync
		syncManager.startSync();
		
		
		//BANNER ADVERTISEMENTS
		if(ApplicationBase.enableAds){
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Module - Ads: Enabled");
			
			ads.showAds();
		}else{
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Module - Ads: Disabled");
		}
		
		
		//PUSH NOTIFICATIONS
		if(ApplicationBase.enablePush){
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Module - Push: Enabled");
			
			try{
				notificationModule.gcmRegisterDevice(this, "Testing GCM", getClass());
			}catch(GCMException e){
				Log.e("lantaza-toolbox: NotificationModule", "Error registering with GCM: "+e.getMessage()+".",e);
			}
	
			//GCM things we need to check because of the life-cycle of our apps
			/*
			 * - We need to check if the app was launched by clicking on a GCM notification if not the proper GCM methods
			 * will not run because the methods are check onResume.
			 * Make sure this call goes in all you activities that launches from the notification bar
			 */
			notificationModule.gcmCheckForNotificationReceival(this, getIntent());
	
						
		}else{
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Module - Push: Disabled");
		}
		
		//Does the app integrate with WebMenu ?
		if(ApplicationBase.enableWebMenu){
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Component - WebMenu integration Enabled");
			integrateWithWebMenu=true;
		}else{
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG, "Component - WebMenu integration Disabled");
			integrateWithWebMenu=false;
		}
		
		//If we don't have the proper access permissions stop the location service
		//Actually it should never be in operation if not granted permissions.
		//Location service should always be stopped in any case if the permissions are not granted.
		if(!ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
			((ApplicationBase) getApplication()).stopLocationService();
		}else{
			//Location service
			if(ApplicationBase.enableLocation && ApplicationBase.enableInitialLocation){
				if(ApplicationBase.isPageWithLocationBehavior){
					prepareLocationModule();
				}else{
					((ApplicationBase) getApplication()).stopLocationService();
				}
			}else{
				((ApplicationBase) getApplication()).stopLocationService();
			}
		}
	}
	
	/**
	 * Called when the activity goes to the background.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		
		ApplicationBase.appIsForeground=false;
		lastUrl=null;
		
		//Stop sync
		syncManager.stopSync();
		
		//Google Drive
		if(ApplicationBase.enableGDrive){
			((ApplicationBase) getApplication()).tbDrive.drive_onPause();
		}
				
		//Stop location service
		if(ApplicationBase.locationStopOnPause){
			if(ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
				((ApplicationBase) getApplication()).stopLocationService();
			}
		}
		
	}
	
	/**
	 * Called when the activity is going to be destroyed.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		ApplicationBase.appIsForeground=false;
		
		//Toggle progress bar to close it or dialog
		toggleProgressIndicator(false, PROGRESS_INDICATOR_STYLE.PBAR);
		
		//Destroy receiver
		if(ApplicationBase.enablePush){
			unregisterReceiver(notReceiver);
		}
		
		//Stop location service
		if(ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
			((ApplicationBase) getApplication()).stopLocationService();
		}
		
		//Cookies on exit
		if(ApplicationBase.enableDeleteAllCookiesWhenExit){
			//Web View cookies
			ToolBox.webview_destroyAllCookies(null, null);
			
			ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__EXIT_NORMALLY, Boolean.class, true);
		}
		
		ApplicationBase.appIsDestroyed=true;
	}
	
	/**
	 * Called when the activity is first seen by the user.
	 * Send google analytics activity view
	 */
	@Override
	protected void onStart(){
		super.onStart();
		ApplicationBase.appIsDestroyed=false;
		
		//Google analytics
		if(tracker!=null){
			// Send a screen view.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		//If it is the first time the user log into application after installation show the messages of What is New 
		showWhatIsNewDialog();
		
		//Google Drive
		if(ApplicationBase.enableGDrive){
			((ApplicationBase) getApplication()).tbDrive.drive_connect();
		}
		
		
		
	}
	
	/**
	 * Called when the activity is no longer visible to the user
	 */
	@Override
	protected void onStop(){
		super.onStop();
		
		//If we don't have the proper access permissions stop the location service
		//Actually it should never be in operation if not granted permissions.
		//Location service should always be stopped in any case if the permissions are not granted.
		if(!ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
			((ApplicationBase) getApplication()).stopLocationService();
		}
	}
	
	
	
	
	/**
	 * Handles a new intent delivered to the already running activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		//Getting application data
		ApplicationBase.getApplicationVersionString(getApplicationContext());
		ApplicationBase.getUserToken(getApplicationContext());
		ApplicationBase.getApplicationName(getApplicationContext());
		ApplicationBase.getApplicationPlatform();
		
		if(intent.getIntExtra(Constants.ACTION_OPEN_SMARTCOUPONING, 0)==1 && Constants.SMARTCOUPONING_OPEN_URL!=null){
			myWebView.loadUrl(Constants.SMARTCOUPONING_OPEN_URL);
		}else if(ApplicationBase.enablePush){
			//Check if the activity was launched because the user has clicked on a notification
			notificationModule.gcmCheckForNotificationReceival(this, intent);
			
			//Check for a deep link inside the notification
			checkForDeepLinkInPushNotification(intent);
		}
		
		//Check for deep links
		checkForDeepLink(intent);
		
	}

	
	/**
	 * Creates and inflate the Android action bar with the configured menu options items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(ApplicationBase.enableNativeMenu){
			getMenuInflater().inflate(R.menu.principal, menu);
		}
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection from the corresponding menu xml definition
		int id = item.getItemId();
		switch (id){
			case R.id.action_about:
				Intent iAboutOpen = new Intent(this, AboutActivity.class);
				startActivity(iAboutOpen);
				return true;
				
			case R.id.action_show_banner:
				ads.showAds();
				return true;

			case R.id.action_hide_banner:
				ads.hideAds();
				return true;
				
			case R.id.action_show_interstitial:
				AdInterstitial.getInstance().requestInterstitial(ApplicationBase.module_ads_interstitial_id, this, interstitialClickcallback);
				return true;
				
			case R.id.action_exit:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if(finishedRendering){
						if (myWebView.getUrl()!=null && !urlIsHomeURL(myWebView.getUrl()) && previous.size()>0) {
							//Resets the back press counter when backing in the web view
							if(ApplicationBase.enableExitConfirmation && ApplicationBase.exitStyle==ToolBox.EXIT_CONFIRMATION_STYLE.BACK_PRESS)
								ToolBox.mBackPressed=0;
							//When backing in the web view
							webHistory_goBack();
						} else {
							if(ApplicationBase.enableExitConfirmation){
								switch (ApplicationBase.exitStyle) {
									case NONE:
										finish();
										break;
		
									case BACK_PRESS:
										ToolBox.backPressedAction(this, Constants.EXIT_BACK_PRESS_TIME_INTERVAL, getString(R.string.exit_confirmation), false, ToolBox.TOAST_TYPE.INFO);
										break;
		
									case DIALOG:
										ToolBox.dialog_showExitConfirmationDialog(this, R.string.action_exit_title, R.string.action_exit_message, R.string.action_yes, R.string.action_no, false);
										break;
								}
		
								
							}else{
								//When there is no more history for backing in the web view
								finish();
							}
						}
					}
					return true;
					
				case KeyEvent.KEYCODE_MENU:
					if(integrateWithWebMenu){
						ToolBox.webview_runJavascript(myWebView, "javascript:"+Constants.VV_JS_SHOWMENU_METHOD+"()", false, null);
						return true;
					}
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Handle result intent for the code scanners, the location service enabling request
	 * and the Google Drive integration (if enabled).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		//Google Drive
		if(ApplicationBase.enableGDrive){
			((ApplicationBase) getApplication()).tbDrive.drive_checkForResolutionResult(requestCode, resultCode, intent);
		}
		
		if(requestCode == ActivityQrCodeScanner.INTENT_EXTRA_CODE_READER_REQUESTCODE){
			//In-app code scanner
			if(intent!=null){
				String scanJSONResult=null;
				String code = intent.getStringExtra(ActivityQrCodeScanner.INTENT_EXTRA_CODE_READ_RESULT);
				String codeType = intent.getStringExtra(ActivityQrCodeScanner.INTENT_EXTRA_CODE_READ_TYPE);
				
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,"Scan code result: [code: '"+code+"', codeType: '"+codeType+"']");
	
				if(code!=null && code.length() > 0){
					String codeScanned = code.trim();
					String codeTypeScanned = (codeType!=null?codeType.trim():"none");
	
					scanJSONResult = "{\"resultCode\":"+JSONObject.quote(codeScanned)+",\"codeType\":"+JSONObject.quote(codeTypeScanned)+"}";
				}else{
					if(ApplicationBase.debugMode)
						Log.d(Constants.TAG,"Code could not be read");
					scanJSONResult = "{\"resultCode\":\"none\",\"codeType\":\"none\"}";
				}
				
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,"Scan code result JSON: "+scanJSONResult);
				
				//Call javascript to show result
				String jsonResult = urlEncode(scanJSONResult);
				ToolBox.webview_runJavascript(myWebView, "javascript:"+Constants.VV_JS_SCANCODERESULT_METHOD+"('"+jsonResult+"')", true, null);
			}

		}else if(requestCode == IntentIntegrator.REQUEST_CODE){
			//ZXing IntentIntegrator scanner
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			String scanJSONResult=null;
			
			if (scanResult != null && scanResult.getContents()!=null) {
				String readCode = scanResult.getContents();
				String codeType = scanResult.getFormatName();
				
				scanJSONResult = "{\"resultCode\":\""+readCode+"\",\"codeType\":\""+codeType+"\"}";
				
			}else{
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,"Code could not be read");
				scanJSONResult = "{\"resultCode\":\"none\",\"codeType\":\"none\"}";
			}
			
			if(ApplicationBase.debugMode)
				Log.d(Constants.TAG,"Scan code result JSON: "+scanJSONResult);

			//Call javascript to show result
			String jsonResult = urlEncode(scanJSONResult);
			ToolBox.webview_runJavascript(myWebView, "javascript:"+Constants.VV_JS_SCANCODERESULT_METHOD+"('"+jsonResult+"')", true, null);
			
		}else if(requestCode==105){
			//Location service enabling
			String gpsEnableResult=null;
			if(ApplicationBase.locationServiceEnabled){
				if(ApplicationBase.isGPSProviderEnabled){
					gpsEnableResult = "{\"gpsEnabled\":\"true\"}";
				}else{
					gpsEnableResult = "{\"gpsEnabled\":\"false\"}";
				}
			}else{
				gpsEnableResult = "{\"gpsEnabled\":\"false\"}";
			}
			String jsonResult = urlEncode(gpsEnableResult);
			
			ToolBox.webview_runJavascript(myWebView, "javascript:"+Constants.VV_JS_USERLOCATION_ENABLED_STATUS_METHOD+"('"+jsonResult+"')", true, null);
			
		}
	}
	
	
	/**
	 * Parse and reports any contents of the URL that launched the app in case it was launch from a URL. This indicates the app started
	 * via a deep link. If the "param1" parameter holds a URL of the application site, it is loaded in the web view,
	 * other web URLs are opened in the browser.
	 * 
	 * @param intent	The intent to check. Usually is the intent that has started the activity.
	 */
	private void checkForDeepLink(Intent intent){
		if(Intent.ACTION_VIEW.equals(intent.getAction())){
			try {
				// read parameters
				Map<String, List<String>> params = ToolBox.intent_getURIParameters(intent);

				//just to log them
				for(String p: params.keySet()){
					List<String> values = params.get(p);
					for(String val: values){
						Log.d(Constants.TAG, "Parameter: ["+p+"] -> Value: ["+val+"]");
					}
				}

				//redirection service
				if (params.containsKey("param1") && isHomeSiteUrl(params.get("param1").get(0))) {//url
					myWebView.loadUrl(params.get("param1").get(0));

				}else if (params.containsKey("param1") && URLUtil.isNetworkUrl(params.get("param1").get(0))) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("param1").get(0))));

				}else if (params.containsKey("param1")) {
					Log.w(Constants.TAG, "param1 URL parameter does not have a valid URL ["+params.get("param1").get(0)+"].");
				}
			} catch (Exception e) {
				Log.e(Constants.TAG, "Error getting parameters from the URL ["+e.getMessage()+"].",e);
			}
		}
	}

	/**
	 * Parse and reports any contents of the URL that the GCM notification could have. This indicates that a deep link could have
	 * been defined to open when the push notification is clicked. If the "param1" extra holds a URL of the application site,
	 * it is loaded in the web view, other web URLs are opened in the browser.
	 *
	 * @param intent	The intent to check. Usually is the intent that has started the activity.
	 */
	private void checkForDeepLinkInPushNotification(Intent intent){
		if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey(
			"param1")&& isHomeSiteUrl(intent.getExtras().getString("param1"))){
			String url = intent.getExtras().getString("param1");
			myWebView.loadUrl(url);

		}else if (intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("param1")
				&& URLUtil.isNetworkUrl(intent.getExtras().getString("param1"))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("param1"))));

		}else if (intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("param1")) {
			Log.w(Constants.TAG, "param1 URL parameter does not have a valid URL ["+intent.getExtras().getString("param1")+"].");
		}
	}


	/**
	 * Current Web View of the application
	 * 
	 * @return	the current main Web-View
	 */
	public WebView getWebView(){
		return myWebView;
	}
	

	
	/***************************************************************************************************
	 ************************************* LOCATION - BEGIN ********************************************
	 **************************************************************************************************/

	/**
	 * Prepares the location module.<br/>
	 * Asks the system for the required location permissions and from the result prosecutes or not with the 
	 * location module initialization.
	 */
	private void prepareLocationModule() {
		if(!ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
			//  Should we prompt the user for permissions:
		    //   - The system denies the request without receiving an indication when the user sets "Never ask again" flag.
		    //   - Permissions check occurs and success is the normal way.
			//   - Manual guide to the settings if enabled and the user wants to grant them.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			if(!((boolean)ToolBox.prefs_readPreference(PrincipalActivity.this, Constants.PREF_NAME, Constants.PREF_KEY__PERMISSIONS_DENIED_NOT_ASK, Boolean.class))){
		    	       //  Request permissions to the user
	    		        ToolBox.permission_askFor(PrincipalActivity.this,
	    		        		ToolBox.PERMISSION_LOCATION,
	    		        		92, 
	    		        		getString(R.string.permissions_required_title),
	    		        		getString(R.string.permissions_button_ok),
	    		        		getString(R.string.permissions_button_deny),
	    		        		getString(R.string.permissions_location_required_text),
	    		        		true);
	    	       }else if(ApplicationBase.showRememberPermissionOnFullyDenial){
	    	    	   //Show information about the need of permissions
	    	    	   ToolBox.dialog_showCustomActionsDialog(
							   PrincipalActivity.this, getString(R.string.permissions_required_title),
	    	    			   getString(R.string.permissions_enable_the_best),
	    	    			   "OK",
	    	    			   new Runnable() {//No action needed
								@Override
								public void run(){}
							   },
	    	    			   null, null,
	    	    			   null, null);
	    	       }
	    		}
	       });
			
		}else{
	    	ApplicationBase.permissionsLocationGranted = true;
	    	initLocationModule();
		}
		
	}
	
	/**
	 * Initializes the location service if the corresponding permissions are granted and
	 * user preferences allow it to be enabled.
	 */
	private void initLocationModule(){
		if(ApplicationBase.permissionsLocationGranted && ApplicationBase.enableLocation && ApplicationBase.enableInitialLocation){
			if(!ToolBox.location_checkAvalibility(this)){
				if(ApplicationBase.enableLocationServiceAskDialog && !askingForLocationEnable){
					
					if(!(boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ENABLE_ASK_DIALOG, Boolean.class)){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								askingForLocationEnable=true;
								ToolBox.dialog_showGPSDisabledAlert(
										PrincipalActivity.this,
										"Para poderte alertar de ofertas cercanas a tu posici\u00f3n necesitamos que habilites la localizaci\u00f3n, \u00bfDeseas hacerlo ahora?",
										"S\u00ed",
										new Runnable() {//No action needed
											@Override
											public void run(){
											}
										},
										"No",
										new Runnable() {
											@Override
											public void run(){
												//Informs that the user has not enable the location
												askingForLocationEnable=false;
												ToolBox.prefs_savePreference(thiz, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ENABLE_ASK_DIALOG, Boolean.class, null);
												ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(true, false);
											}
									});
							}
						});
						
						ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ENABLE_ASK_DIALOG, Boolean.class, askingForLocationEnable);
					}
				}else{
					ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(true, false);
				}
			}else{
				((ApplicationBase) getApplication()).startLocationService();
				
				//Proximity Notification Service
                if (ApplicationBase.enableLocationProximityService) {
                    ((ApplicationBase) getApplication()).startProximityLocationService();
                } else {
                    Log.i(Constants.TAG, "Location proximity service not enabled.");
                }

				//Try to get the last known location. The user may have not notify its location manually.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						ApplicationBase.locationAcquireTimer = new Timer();
						ApplicationBase.locationAcquireTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								sendLastKnownLocation();
							}
						}, (ApplicationBase.locationWaitTime*1000));
					}
				});
				t.start();
				
			}
		}else{
			ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(true, false);
		}
	}
	
	/**
	 * Broadcasts the last known network location, with its address information, as a location
	 * change. If there is no last known location, the web is informed.
	 */
	private void sendLastKnownLocation(){
		Location loc = ToolBox.location_getLastKnownLocation(getApplicationContext(), LocationManager.NETWORK_PROVIDER);
        if(loc!=null){
            
        	//Geocoder operation, it can take a while
            ToolBox.LocationInfo locInfo = ToolBox.location_addressInfo(getBaseContext(), loc.getLatitude(), loc.getLongitude());	
        	if(locInfo==null){
        		return;
        	}
            
            Bundle extras = new Bundle();
            extras.putParcelable(LocationProximityService.LOCATION_KEY, loc);
            extras.putInt(Constants.LOCATION_IS_LAST_KNOWN_KEY, 1);
            
            //Including Country and address information
            extras.putString(LocationProximityService.LOCATION_COUNTRY_KEY, locInfo.getCountry());
            extras.putString(LocationProximityService.LOCATION_COUNTRY_CODE_KEY, locInfo.getCountryCode());
            extras.putString(LocationProximityService.LOCATION_CITY_KEY, locInfo.getCity());
            extras.putString(LocationProximityService.LOCATION_ADDRESS_KEY, locInfo.getAddress());
            extras.putString(LocationProximityService.LOCATION_POSTAL_CODE_KEY, locInfo.getPostalCode());
           
            
            Intent intent = new Intent();
            intent.setAction(LocationService.ACTION_LOCATION_CHANGED);                
            intent.putExtras(extras);

            sendBroadcast(intent);
            
            if(ToolBox.LOG_ENABLE)
           	 	Log.d(Constants.TAG, "Manual location change broadcast message sent.");
            
        }else{
        	ApplicationBase.appWebJSInterface.androidAppInformLocationToWeb(true, false);
        }
	}
	
	
	/**
	 * Ask to enable the location based offers when they are disabled.
	 */
	private void displayLocationOffersDisableAlert(){
		if((boolean)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class)){
			
			ToolBox.dialog_showCustomActionsDialog(this,
					getResources().getString(R.string.offers_location_configure_prompt_title),
					getResources().getString(R.string.offers_location_disabled_prompt_text),
					getResources().getString(R.string.action_yes),
					new Runnable() {
						@Override
						public void run() {
							if(ApplicationBase.debugMode){
								Log.d(Constants.TAG, "Enable location based offers.");
							}
							doEnableLocationOfferAlerts();
						}
					},
					getResources().getString(R.string.action_no),
					new Runnable() {
						@Override
						public void run() {
							if(ApplicationBase.debugMode){
								Log.d(Constants.TAG, "Do not enable location based offers.");
							}
						}
					}, 
					null, null);
		}
	}

	/**
	 * Enables the location based offers alerts.
	 */
	private void doEnableLocationOfferAlerts(){		
		
		//Turning on location based offers alerts
		ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class, false);
		
		//Restarting the location service
		((ApplicationBase) getApplication()).stopLocationService();
		
		//Permissions on device and user enables its use
		prepareLocationModule();
	}
	
	
	/***************************************************************************************************
	 *************************************** LOCATION - END ********************************************
	 **************************************************************************************************/
		
	
	
	
	/**
	 * If it is the first time the user log into application after installation, or new version of
	 * application, then show the messages of What is New.
	 */
	public void showWhatIsNewDialog(){
		if(ApplicationBase.enableWhatIsNewDialog){
			final String previousVersion = (String)ToolBox.prefs_readPreference(this, Constants.PREF_NAME, Constants.PREF_KEY__CURRVERSION, String.class);
			final String currVersion = ToolBox.application_getVersion(this);
			
			if(previousVersion == null){//First time user login after installation show
				ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__CURRVERSION, String.class, currVersion);
				
			}else if(previousVersion != null){
				if(!previousVersion.equalsIgnoreCase(currVersion)){
					openWhatIsNewDialog();
					ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__CURRVERSION, String.class, currVersion);
				}
			}
		}
	}
	
	/**
	 * Shows the messages indicating the news in the current version.
	 */
	private void openWhatIsNewDialog() {
		final Dialog dialogn = new Dialog(this);
		dialogn.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogn.setContentView(R.layout.what_is_new);
 
		Button dialogButtonc = (Button) dialogn.findViewById(R.id.dialogNewsButtonOK);
		dialogButtonc.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  dialogn.dismiss();
          }
		});
 
		dialogn.show();
 
	}
	
	/**
	 * Shows a tip dialog before scanning a code. The user can choose not to see it again.
	 */
	public void createScanCodeTipDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.code_scan_tip, null);
		final CheckBox noTip = (CheckBox)v.findViewById(R.id.checkbox_scan_code_tip);
		
		builder.setView(v);
		builder.setPositiveButton(
			"OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if(noTip.isChecked()){
							ToolBox.prefs_savePreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__SHOWSCANTIP, Boolean.class, true);
						}
						initiateCodeScan();	
					}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		
		AlertDialog infoDialog = builder.create();
		infoDialog.show();
		
	}
	
	
	/**
	 * Toggle the activity progress indicator.
	 * 
	 * @param toggle
	 * @param style
	 */
	private void toggleProgressIndicator(boolean toggle, PROGRESS_INDICATOR_STYLE style){
		switch (style) {
			case PBAR:
				//PBAR used while the page is loading (like a browser)
				togglePBar(toggle);
				break;
				
			case PDIALOG:
				togglePDialog(toggle);
				break;
				
			case BOTH:
				togglePBar(toggle);
				togglePDialog(toggle);
				break;

			default:
				//Default
				togglePBar(toggle);
				break;
		}
	}
	/**
	 * Controls the progress indicator of when a page is loading.<br/>
	 * This toggle action is applied to the underling {@link ProgressDialog} used as an
	 * indicator of the activity is busy.<br/>
	 * This method also will handle the one click policy, it will disable the user capacity
	 * to interact with the interface. In other words, the app is busy.
	 * 
	 * @param toggle	to hide or not the progress dialog
	 */
	private void togglePDialog(boolean toggle){		
		if(toggle){
			if(progressDialog==null){
				createProgressDialog();
			}
			if(!progressDialog.isShowing()){
				progressDialog.show();
				toggleDisabledLayout(true);
			}
		}else{
			progressDialog.dismiss();

			toggleDisabledLayout(false);
		}
	}
	/**
	 * Controls the builtin progress indicator to indicate that a page is loading.<br/>
	 * This toggle action is applied to the underling ProgressBar component added to the
	 * layout (activity_principal.xml).<br/>
	 * This method also will controls the one click policy, it will disable the user capacity
	 * to interact with the interface. In other words, the app is busy.
	 * 
	 * @param toggle	to hide or not the progress bar
	 */
	private void togglePBar(boolean toggle){		
		if(toggle){
			if(progressBar.getVisibility()!=View.VISIBLE){
				pzonefb.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				toggleDisabledLayout(true);
			}
		}else{
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			pzonefb.setVisibility(View.GONE);
			
			//Don't forget it
			if(progressDialog!=null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			toggleDisabledLayout(false);
		}
	}
	/**
	 * Creates the progress dialog component used to indicate that a page is loading.
	 */
	private void createProgressDialog(){
		progressDialog = new ProgressDialog(this);
		//Non cancelable
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(getString(R.string.application_company));
		progressDialog.setMessage(getString(R.string.url_loading));
	}
	
	/**
	 * This toggles the disabled layout that makes the whole activity disabled questioning for an
	 * action from the user or make the app to show it is busy. 
	 * 
	 * @param toggle
	 */
	private void toggleDisabledLayout(boolean toggle){
		if(toggle){
			if(disabledZone.getVisibility() != View.VISIBLE){
				disabledZone.setVisibility(View.VISIBLE);
			}
		}else{
			disabledZone.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an alert indicating that no connection to the internet is in place.<br/>
	 * Checks in before performing any web load that there is a data connection. If not found,
	 * this alert is shown. However, for intermittent connections to the internet the received error
	 * in the {@link WebViewClient} can be used.
	 */
	private void showNoNetworkAlert(){
		if(!alertNoNetworkShown){
			lastUrl=null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.app_error_loading))
					.setCancelable(false)
					.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								alertNoNetworkShown=false;
							}
					});
			AlertDialog alert = builder.create();
			alert.show();
			alertNoNetworkShown=true;
		}		
	}
	
	
	/**
	 * Shows the refresh zone when an error is produced.
	 */
	private void showRefreshZone() {
		refreshZone.setVisibility(View.VISIBLE);
		refreshZoneText.setText(R.string.app_error_loading);
		refreshZoneIcon.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Shows the refresh zone when the page to be loaded has an error.
	 */
	public void showRefreshZoneErrorPage(){
		refreshZone.setVisibility(View.VISIBLE);
		refreshZoneText.setText(R.string.app_error_loading_page);
		refreshZoneIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Initializes the layout to make the whole activity disabled questioning for an
	 * action from the user. I.e.: do not allow touch events. 
	 */
	private void initDisabledZone(){
		disabledZone = (FrameLayout)findViewById(R.id.disabledZone);
		disabledZone.getBackground().setAlpha(75);
		disabledZone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//Consume event. Intercept the work away from the view
				v.performClick();
	            return true;
	        }
	    });
		disabledZone.setVisibility(View.GONE);
	}
	
	/**
	 * Initialize the refresh zone to add click event when pushed and use it as a 
	 * retry loading the server page for reloading data.
	 */
	private void initRefreshZone() {
		refreshZone = (LinearLayout) findViewById(R.id.refreshZone);
		refreshZoneText = (TextView) findViewById(R.id.refreshZoneText);
		refreshZoneIcon = (ImageView) findViewById(R.id.refreshZoneIcon);
		refreshZoneIcon.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//Performs a retry
				v.playSoundEffect(SoundEffectConstants.CLICK);
				//First look if the network is now available.
				if((boolean)ToolBox.prefs_readPreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class)){
					
					if(PrincipalActivity.myWebView.getUrl()==null || previous.isEmpty()){
						PrincipalActivity.myWebView.loadUrl(currURL);
					}else{
						PrincipalActivity.myWebView.loadUrl(previous.get(previous.size()-1));
					}					
					
		        }else{//No network is available
		        	showNoNetworkAlert();
		        }
		    }  
		});
	}
	
	
	
	
	/**
	 * Initialize the Web-View application component.
	 * 
	 * @param myWebView
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebViewComponent(final WebView myWebView) {
		myWebView.setBackgroundResource(android.R.color.white);
		myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setSupportMultipleWindows(false);
		
		//Android API Level < API18
		if(!ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_18)){
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		//Hardware acceleration from API19, software rendering before
		if (ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_19)){
			myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else{
			myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		//We make the webview to use a transparent background.
		myWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		
		//Adaptation options
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(ApplicationBase.enableWebviewZoomSupport);
		webSettings.setBuiltInZoomControls(ApplicationBase.enableWebviewZoomSupport);
		webSettings.setSaveFormData(true);
		
		//Geolocation web settings
		if(ToolBox.permission_areGranted(this, ToolBox.PERMISSION_LOCATION.keySet())){
			webSettings.setGeolocationEnabled(true);
		}else{
			webSettings.setGeolocationEnabled(false);
		}
		
		//Mixed mode (http content inside https)
		if (ToolBox.device_hasAPILevel(ToolBox.ApiLevel.LEVEL_21)) { //Only needed for API level 21 and higher. Lower levels have this behavior as default
			switch (ApplicationBase.mixedModeAlwaysAllowed) {
				case ALLOW:
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
					break;
					
				case ALLOW_ALL:
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					break;
					
				case DISALLOW:
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
					break;
			}
		}
		
		
		webSettings.setDomStorageEnabled(true);
		
		
		//Cookie management
		syncManager = CookieSyncManager.createInstance(myWebView.getContext());
		cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    if (android.os.Build.VERSION.SDK_INT > 19) {
	        cookieManager.setAcceptThirdPartyCookies(myWebView, true);
	    }
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setAllowContentAccess(true);
		}
		        
		
		//Enables JS and forces dialogs to be shown as separate dialog windows (activities).
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		
		//Note: JS is enabled in the WebView it is important to make sure that your application is safe from cross-site scripting attacks
		ApplicationBase.appWebJSInterface = new WebAppJSInterface(this);
		/*
		Important: When using addJavascriptInterface() to pass objects to JavaScript, remember that 
		there is a risk that malicious third-party web page content in the WebView will exploit those objects.

		*/
		myWebView.addJavascriptInterface(ApplicationBase.appWebJSInterface, "Android");
		
		//Custom user agent to identify the app
		myWebView.getSettings().setUserAgentString(myWebView.getSettings().getUserAgentString()+" "+Constants.APP_USER_AGENT_ANDROIDAPP_SUFFIX+" "+Constants.APP_USER_AGENT_SUFFIX);
		
		//WebView debugging only for debuggable builds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
		      WebView.setWebContentsDebuggingEnabled(true);
		}

		
		//Configures the WebView client
		configureCustomWebviewWebClient(this);
	}
	
	/**
	 * Configures the custom Web View client {@link WebViewClient} that presents the pages
	 * on the application.
	 * 
	 * @param activity	the activity calling
	 */
	private void configureCustomWebviewWebClient(final Activity activity){
		myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);

				//Chrome internal error page and blank page are not processed
				if(url.equals(Constants.CHROME_ERROR_PAGE_URL)){
					view.stopLoading();
					return;
				}else if(url.equals("about:blank")){
					return;
				}
				
				ApplicationBase.urlLoadingError=false;
				finishedRendering=false;
				askingForLocationEnable=false;
				ToolBox.prefs_savePreference(thiz, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ENABLE_ASK_DIALOG, Boolean.class, null);
				
				if(myTimer!=null){
					myTimer.cancel();
				}
				myTimer = new Timer();
				
				//Timeout when loading a URL according to network type
				ApplicationBase.urlLoadingTimeout = ApplicationBase.getLoadTimeout(ToolBox.net_getNetworkType(thiz));
				
				myTimer.schedule(new URLLoaderTimeoutCheckTask(), ApplicationBase.urlLoadingTimeout);
				
				ApplicationBase.isPageWithLocationBehavior=false;
				if(ApplicationBase.debugMode){
					Log.i(Constants.TAG,"Loading page: ["+url+"]");
					Log.i(Constants.TAG,"User Agent: ["+myWebView.getSettings().getUserAgentString()+"]");
				}
				
				//Live.adyen.com URLs ending with # are not loaded, we go back instead
				if(url.contains("live.adyen.com") && url.endsWith("#")){
					view.stopLoading();
					webHistory_goBack();
				}
				
				//On old API levels, check here if the URL must be overridden
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				    if (shouldOverrideUrlLoading(view, url)) {
				         view.stopLoading();
				    }
				}
				
				if(!(Boolean)ToolBox.prefs_readPreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class)){					
					view.stopLoading();
					showRefreshZone();
					showNoNetworkAlert();
				}else{				
					toggleProgressIndicator(true, PROGRESS_INDICATOR_STYLE.PBAR);
					
					//Touch the refresh zone if needed
					refreshZoneIcon.setVisibility(View.GONE);
					refreshZoneText.setText(R.string.url_loading);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				//Only open the url in the web view if it starts with the configured home url of the app
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG, "Processing web view shouldOverrideUrlLoading url click...");
				
				if(url.equals("about:blank"))
					return false;//Let the WebView load the page
				
				if(!urlStartsWithHomeURL(url)){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));       
					startActivity(browserIntent);
					
					return true;
				}else{
					if(!(Boolean)ToolBox.prefs_readPreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__NETWORK_STATUS, Boolean.class)){
						view.stopLoading();
						showRefreshZone();
						showNoNetworkAlert();
					}
					
					return false;//Let the WebView load the page
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {		
				view.clearCache(false);
								
				super.onPageFinished(view, url);
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG, "Finished loading URL: " + url);
				
				//Chrome internal error page and blank page are not processed
				if(url.equals(Constants.CHROME_ERROR_PAGE_URL)){
					view.stopLoading();
					return;
				}else if(url.equals("about:blank")){
					return;
				}
				
				
				syncManager.sync();

				//Toggle progress bar to hide it
				toggleProgressIndicator(false, PROGRESS_INDICATOR_STYLE.PBAR);
				
				//Toggle refresh icon (network icon)
				if(ToolBox.net_isNetworkAvailable(getApplicationContext()) && refreshZone.getVisibility()==View.VISIBLE && !urlLoadError){
					//Do not hide the icon when an error is shown
					if(!ApplicationBase.urlLoadingError){
						refreshZone.setVisibility(View.GONE);
					}
				}else{
					refreshZoneText.setText(R.string.app_error_loading);
					refreshZoneIcon.setVisibility(View.VISIBLE);
				}
				urlLoadError=false;
				
				//Saving page load in history		
				if(lastUrl==null ||
				   (lastUrl!=null && !lastUrl.equalsIgnoreCase(url))){
					
					webHistory_addPage(url);
					
					lookForLocationBahaviorInPage(view);
					lookForUserIdMetaTagInPage(view);
					
					//Informs the app version on the about page
					if(url.contains("acerca-de.action")){
						ApplicationBase.appWebJSInterface.androidInformAppVersion();
					}
				}
				lastUrl=url;
				
				//On Android 6+ without location permissions, the location of a page with location behavior is cleared manually
				if(ToolBox.device_getAPILevel()>=23 &&
				   !ToolBox.permission_areGranted(PrincipalActivity.this, ToolBox.PERMISSION_LOCATION.keySet())){
					if(ApplicationBase.debugMode)
			        	Log.d(Constants.TAG, "Android 6+ Detected. In this case, a web page geolocalization does not respond to "
			        			+ "WebView settings, it checks if the location is enabled in the system. Setting location to none manually.");
					if(ApplicationBase.isPageWithLocationBehavior){
						ToolBox.webview_runJavascript(view, "javascript:"+Constants.VV_JS_USERLOCATION_CLEARLOCATION_METHOD+"()", true, null);
					}
				}
				
				//Sends all the page content to the JS interface
				ToolBox.webview_runJavascript(
					 view,
					 "javascript:window.Android.getContent('<html>' + escape(document.getElementsByTagName('html')[0].innerHTML) + '</html>');",
					 true,
					 null);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(failingUrl.contains("live.adyen.com") && failingUrl.endsWith("#")){//We ignore the extra # of adyen
					return;
				}
				
				if(ApplicationBase.debugMode)
					Toast.makeText(activity, getString(R.string.url_loading_error) + description, Toast.LENGTH_SHORT).show();
				
				showRefreshZone();
				showNoNetworkAlert();
				
				urlLoadError=true;
				
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				     myWebView.clearView();
				else 
				     myWebView.loadUrl("about:blank");
			}
			
			

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if(ApplicationBase.debugMode)
					Log.e(Constants.TAG,"SSL Error ["+error.toString()+"]");
				
				if(!ApplicationBase.enableBypassSSLUrlFailures){
					handler.cancel();
												
					Toast.makeText(activity, getString(R.string.url_loading_error)+" SSL ERROR", Toast.LENGTH_SHORT).show();
					
					showRefreshZone();
					showNoNetworkAlert();
					
					urlLoadError=true;
					
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
					     myWebView.clearView();
					else 
					     myWebView.loadUrl("about:blank");
					
				}else{
					if(ApplicationBase.debugMode)
						Log.w(Constants.TAG,"SSL Error ["+error.toString()   +   "]. ATTENTION! Bypassing SSL restrictions.");
					handler.proceed();
				}
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				view.clearCache(false);
				super.onLoadResource(view, url);
			}
		});
		
		myWebView.setWebChromeClient(new WebChromeClient(){
			 public void onProgressChanged(WebView view, int progress) {
				 progressBar.setProgress(progress);
				 if(progress==100){
					 finishedRendering=true;
				 }
			 }

			 /**
			  * Web view title received.<br/>
			  * Gets the current page title.
			  */
			 @Override
			public void onReceivedTitle(WebView view, String title) {
				 if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,"Web title: "+title);
				 
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
			}
			 
			@Override
			public boolean onJsTimeout() {
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,"JS Timeout");
				return super.onJsTimeout();
			}

			/**
			 * Logs Javascript messages
			 */
			@Override
			public void onConsoleMessage(java.lang.String message, int lineNumber, java.lang.String sourceID){
				super.onConsoleMessage(message, lineNumber, sourceID);
				if(ApplicationBase.debugMode)
					Log.d(Constants.TAG,message + " -- From line "+ lineNumber + " of " + sourceID);
			}

			 @Override
			public boolean onJsAlert(WebView view,java.lang.String url,java.lang.String message,JsResult result) {
				 if(ApplicationBase.debugMode)
					 Log.d(Constants.TAG,"JS ALert");
				
				 AlertDialog.Builder alertBldr = new AlertDialog.Builder(activity);
		            alertBldr.setMessage(message);
		            alertBldr.setTitle("BaseGenApp");
		            alertBldr.show();
		            result.confirm();
		            return true;
			}
			 		 
			 /**
			 * Receive the Geolocation callback to use when a web page asks for the location.
			 * Location is allowed only if enabled in the app and the location permissions are granted.
			 */
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				if(ApplicationBase.debugMode){
					Log.d(Constants.TAG,"JS GeoLocation permission Prompt");
				}
				
				boolean allow=false;
				if(ApplicationBase.enableLocation && ToolBox.permission_areGranted(PrincipalActivity.this, ToolBox.PERMISSION_LOCATION.keySet())){
					allow=true;
				}
				
				WebSettings ws = myWebView.getSettings();
				ws.setGeolocationEnabled(allow);
				
				callback.invoke(origin, allow, false);
			}
			
			
			//Grants a web page camera request when location is enabled and granted, and the camera permission is granted
			@Override
		    public void onPermissionRequest(PermissionRequest request)
			{
				if(ApplicationBase.enableLocation && ToolBox.permission_areGranted(PrincipalActivity.this, ToolBox.PERMISSION_LOCATION.keySet())
						&& Arrays.asList(request.getResources()).equals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
						&& ToolBox.permission_areGranted(PrincipalActivity.this, ToolBox.PERMISSION_CAMERA.keySet())){
					request.grant(request.getResources());
					
				}else{
					if(ApplicationBase.debugMode){
						Log.d(Constants.TAG,"JS GeoLocation permission denied.");
					}
					request.deny();
				}
			}
	
		});
	}


	/**
	 * Checks in the given web view page if it has a meta tag with wheter it has location support or not.
	 * @param view		The Web View to check.
	 */
	@SuppressLint("NewApi")
	private void lookForLocationBahaviorInPage(WebView view) {
		
		ApplicationBase.isPageWithLocationBehavior=false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			//Gets the content of the meta tag, or false if not present
			String js="(function(c) { for (var a = document.getElementsByTagName(\"meta\"), b = 0;b < a.length;b++) { if (c == a[b].name || c == a[b].getAttribute(\"property\")) { return a[b].content; } } return false;})(\""+ApplicationBase.LOCATION_ENABLED_META_TAG_NAME+"\");";
			view.evaluateJavascript(js, new ValueCallback<String>(){
				@Override
				public void onReceiveValue(String html) {
					if(ApplicationBase.debugMode)
						Log.d("META TAG (" + ApplicationBase.LOCATION_ENABLED_META_TAG_NAME + ") get from Page: ", html);
	
					if(!html.equalsIgnoreCase("false")){//if the meta tag is present
						for(String s : ApplicationBase.LOCATION_ENABLED_META_TAG_VALUES){
							if(html.contains(s)){
								ApplicationBase.isPageWithLocationBehavior=true;
								
								//Access to discount map
						    	Thread t = new Thread(new Runnable(){
										@Override
										public void run() {
											ToolBox.prefs_savePreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__DISCOUNT_MAP_ACCESSED, Boolean.class, true);
											
											//Checking if location needs to be changed as a result of accessing a location based page
											checkServiceLocation();
											
										}
									});
						    	t.start();
								
								break;
							}
						}
					}
				}
			});
		}else{
			//Before Android 4.4
			if (!view.getUrl().endsWith("mobile/")){
				//For pages and other content
				for(String s: ApplicationBase.LOCATION_ENABLED_PAGES){
					if(view.getUrl().contains(s)){
						ApplicationBase.isPageWithLocationBehavior=true;
						break;
					}
				}
			}else{
				//For main page
				ApplicationBase.isPageWithLocationBehavior=true;
			}
			
			//Checking if location needs to be changed as a result of accessing a location based page
			checkServiceLocation();
		}
	}
	

	/**
	 * Checks in the given web view page if it has a meta tag with a known userid
	 * @param view		The Web View to check.
	 */
	@SuppressLint("NewApi")
	private void lookForUserIdMetaTagInPage(WebView view) {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			//Gets the content of the meta tag, or false if not present
			String js="(function(c) { for (var a = document.getElementsByTagName(\"meta\"), b = 0;b < a.length;b++) { if (c == a[b].name || c == a[b].getAttribute(\"property\")) { return a[b].content; } } return false;})(\""+ApplicationBase.EXTERNAL_USERID_INFORM_META_TAG_USERID+"\");";
			view.evaluateJavascript(js, new ValueCallback<String>(){
				@Override
				public void onReceiveValue(final String html) {
					if(ApplicationBase.debugMode)
						Log.d("META TAG (" + ApplicationBase.EXTERNAL_USERID_INFORM_META_TAG_USERID + ") get from Page: ", html);
					
					final String userIdText = html.replaceAll("\"", "");
					if(!(userIdText.equalsIgnoreCase("false"))){
						//Valid userid
						//Check if the current saved id is the same and if not the case update it.
						final Integer currentCVUserId = (Integer)ToolBox.prefs_readPreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__CV_USERID, Integer.class);
						if(currentCVUserId == null || (currentCVUserId!=null && !userIdText.equals(currentCVUserId.toString()))){
							Thread tt = new Thread(new Runnable() {
								@Override
								public void run() {
									Integer userId = null;
									try{
										userId = Integer.parseInt(userIdText);
										if(currentCVUserId == null || (currentCVUserId!=null && !currentCVUserId.equals(userId))){
											ToolBox.prefs_savePreference(getApplicationContext(), Constants.PREF_NAME, Constants.PREF_KEY__CV_USERID, Integer.class, userId);
											ApplicationBase.appWebJSInterface.androidInformExternalId(userId);
										}
									}catch(Exception e){
										if(ApplicationBase.debugMode)
											Log.e(Constants.TAG, "Exception when parsing CV UserId ("+userIdText+")");
									}
								}
							});
							tt.start();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Manages the location system setting of the current user position depending on the value
	 * of the corresponding global flags that indicate if the user browses a location based area or not.
	 * Used when loading the page in the web view.
	 */
	private void checkServiceLocation(){
		if(ApplicationBase.enableLocation && ApplicationBase.enableInitialLocation){
			if(ApplicationBase.isPageWithLocationBehavior){
				prepareLocationModule();
			}else{
				((ApplicationBase) getApplication()).stopLocationService();
			}
		}else{
			((ApplicationBase) getApplication()).stopLocationService();
		}		
	}

	/**
	 * Adds a page link to the current URL history.
	 * 
	 * @param url		URL of the page
	 */
	private void webHistory_addPage(String url){
		if(ApplicationBase.enableBackButtonHistory &&
			!url.equalsIgnoreCase(Constants.PAGE_404ERROR) &&
			!previous.contains(url) && !url.contains("live.adyen.com") &&
			!url.contains("offer-order-payment.action") &&
			(lastUrl==null || (lastUrl!=null && !lastUrl.equals(url)))){
			previous.add(url);
		}
	}
	
	/**
	 * Goes back in the web view history to display the previous web page rendered.
	 */
	private synchronized void webHistory_goBack(){
		if (!ApplicationBase.enableBackButtonHistory){
			ToolBox.backPressedAction(this, Constants.EXIT_BACK_PRESS_TIME_INTERVAL, getString(R.string.exit_confirmation), false, ToolBox.TOAST_TYPE.INFO);
			
		}else{
			previous.remove(previous.size()-1);
			if(previous.size()>0){
				//A page previously loaded
				String urlBack=previous.get(previous.size()-1);
				
				if(lastUrl == null){
					//Show previous page after last page in the pile
					if(urlBack!=null){
						myWebView.loadUrl(urlBack);
						previous.remove(previous.size()-1);
					}else{
						previous.clear();
						previous.add(urlBack);
						
						ToolBox.backPressedAction(this, Constants.EXIT_BACK_PRESS_TIME_INTERVAL, getString(R.string.exit_confirmation), false, ToolBox.TOAST_TYPE.INFO);
					}
					
				}else if(urlIsHomeURL(lastUrl)){
					//Back pressed again to exit
					previous.clear();
					previous.add(urlBack);
					
					ToolBox.backPressedAction(this, Constants.EXIT_BACK_PRESS_TIME_INTERVAL, getString(R.string.exit_confirmation), false, ToolBox.TOAST_TYPE.INFO);
				}else{		
					//Is the current last url present?

					if(!lastUrl.equalsIgnoreCase(urlBack))
						myWebView.loadUrl(urlBack);
					
					previous.remove(previous.size()-1);
				}
			}else{
				//Once there is no more history left
				//Ask for exiting
				ToolBox.backPressedAction(this, Constants.EXIT_BACK_PRESS_TIME_INTERVAL, getString(R.string.exit_confirmation), false, ToolBox.TOAST_TYPE.INFO);
				
			}
		}	
	}
	
	/**
	 * Show history on logcat.
	 */
	private void webHistory_show(){
		//Showing page list
		int i=0;
		for (String s : previous) {
			Log.d("BaseGenApp: History: ", "Position: " + i + " URL: " + s);
			i++;
		}
	}

		
	/**
	 * Starts a code scan, with the in-app scanner or with the ZXing IntentIntegrator.
	 */
	public void initiateCodeScan() {
		
		if(ApplicationBase.enableQRReadInApp){
			prepareCameraUsage();
		}else{
			IntentIntegrator integrator = new IntentIntegrator(this);
		    integrator.initiateScan();
		}
	    
	}
	
	/***************************************************************************************************
	 ****************************************** CAMERA *************************************************
	 **************************************************************************************************/

	/**
	 * Prepares the camera to be used by the app.<br/>
	 * Asks for the necessary permissions.
	 */
	private void prepareCameraUsage() {
		if(!ToolBox.permission_areGranted(this, ToolBox.PERMISSION_CAMERA.keySet())){
			//  Should we prompt the user for permissions:
		    //   - The system denies the request without receiving an indication when the user sets "Never ask again" flag.
		    //   - Permissions check occurs and success is the normal way.
			//   - Manual guide to the settings if enabled and the user wants to grant them.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			if(!((boolean)ToolBox.prefs_readPreference(PrincipalActivity.this, Constants.PREF_NAME, Constants.PREF_KEY__PERMISSIONS_CAMERA_DENIED_NOT_ASK, Boolean.class))){
		    	       //  Request permissions to the user
	    		        ToolBox.permission_askFor(PrincipalActivity.this,
	    		        		ToolBox.PERMISSION_CAMERA,
	    		        		91, 
	    		        		getString(R.string.permissions_required_title),
	    		        		getString(R.string.permissions_button_ok),
	    		        		getString(R.string.permissions_button_deny),
	    		        		getString(R.string.permissions_camera_required_text),
	    		        		true);
	    	       }else if(ApplicationBase.showRememberPermissionOnFullyDenial){
	    	    	   //Show information about the need of permissions
	    	    	   ToolBox.dialog_showCustomActionsDialog(
							   PrincipalActivity.this, getString(R.string.permissions_required_title),
	    	    			   getString(R.string.permissions_camera_enable_the_best),
	    	    			   "OK",
	    	    			   new Runnable() {//No action needed
								@Override
								public void run(){}
	    	    			   },
	    	    			   null, null,
	    	    			   null, null);
	    	       }
	    		}
	       });
		    
		}else{
			ApplicationBase.permissionsCameraGranted = true;
	    	startActivityForResult(new Intent(this, ActivityQrCodeScanner.class),ActivityQrCodeScanner.INTENT_EXTRA_CODE_READER_REQUESTCODE);
		}
	}
	
	/***************************************************************************************************
	 ************************************** CAMERA - END ***********************************************
	 **************************************************************************************************/
	
	/**
	 * Encodes the given data to be passed in an URL.
	 * 
	 * @param data
	 * @return	the encoded data. "ERROR": Unsupported Encoding
	 */
	private String urlEncode(String data){
		String res="ERROR";
		try {
			res=URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(Constants.TAG,"WebAppInterface. Error encoding to UTF-8 the result for the web [" + e.getMessage() + "]");
		} 
		
		return res;
	}
		
	/**
	 * Return if the given URL is one of the home URLs
	 * 
	 * @param url
	 * @return
	 */
	private boolean urlIsHomeURL(String url) {
		boolean res=false;
		
		for (String h : Constants.VV_URL) {
			if(h.equals(url.replaceAll("[?&](?!amp;)t_source=androidapp", ""))){
				res=true;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Return if the given URL starts with any of the main site.
	 * 
	 * @param url
	 * @return
	 */
	private boolean urlStartsWithHomeURL(String url) {
		boolean res=false;
		
		for (String h : Constants.VV_URL) {
			if(removeHTTPprotocolFromURL(url).startsWith(removeHTTPprotocolFromURL(h))){
				res=true;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Return if the given URL is an HTTP/s URL of the main site.
	 * 
	 * @param url
	 * @return
	 */
	private boolean isHomeSiteUrl(String url) {
		return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && urlStartsWithHomeURL(url);
	}
	
	/**
	 * Removes the HTTP/s protocol from the passed URL
	 * @param url
	 * @return	the URL without the protocol
	 */
	private String removeHTTPprotocolFromURL(String url){
		url = url.replaceAll("https://", "");
		url = url.replaceAll("http://", "");
		return url;
	}
	
	
	/***************************************************************************************************
	 ****************************************** CLOUD **************************************************
	 **************************************************************************************************/
	
	//CLOUD
	int step=0;
	
	/**
	 * To test the cloud synchronization
	 */
	private void testCloud() {
		
		if(step == 0){
			
			//Testing
			//Save preferences in google cloud
			
			step++;
			appData.addData("Edad", 39);
			
			savePrefsInCloud(appData, "appdata.txt");
			
		}else if(step == 1){
			
			//Testing
			//Load from google cloud
			
			step++;
			appData = null;
			
			getPrefsFromCloud("appdata.txt");
			
		}else if(step == 2){
			
			//Testing
			//Reading the loaded data
			
			step++;
			if(appData.getData("Edad")!=null){
				((Double)appData.getData("Edad")).intValue();
			}
			
		}else{
			step = 0;
			
			if(ApplicationBase.enableGDrive){
				
			}
		}
		
	}
		
	/**
	 * Save preferences to the Google Drive cloud data.<br>
	 * After saving it the cloud a message to the handler is sent.<br>
	 * <p/>
	 * <b>The entity to save must be JSON serializable.</b>
	 * 
	 * @param data
	 * @param fileName		the name of the file where to save the data
	 * @return	false
	 */
	private boolean savePrefsInCloud(AppData data, final String fileName){
	
		boolean res = false;
		
		if(ApplicationBase.enableGDrive){
			
			String jsonData=null;
			
			try{
				
				jsonData = GsonProcessor.getInstance().getGson().toJson(data);				
				((ApplicationBase) getApplication()).tbDrive.saveStringDataInCloud(jsonData, fileName, new TBDriveFileCreationListener(getApplicationContext()), handlerCloud, false);
				
			}catch(Exception e){
				Log.e(Constants.TAG,"Error saving preferences in the cloud ["+e.getMessage()+"]",e);
			}
		}
		
		return res;
		
	}
	
	
	/**
	 * Gets the preferences entity from the the JSON String stored in the cloud.<br>
	 * After loading the data from the cloud a message to the handler is sent.<br>
	 * 
	 * @param fileName		the name of the file where to load the data from
	 */
	private void getPrefsFromCloud(final String fileName){
	
		if(ApplicationBase.enableGDrive){
			((ApplicationBase) getApplication()).tbDrive.getStringDataFromCloud(fileName, handlerCloud);
		}
	}
	
	
	/**
	 * Preferences in the cloud handler
	 */

	Handler handlerCloud = new Handler(new Handler.Callback() {	     
	     @Override
	     public boolean handleMessage(Message msg) {
	     	final String content = (String)msg.obj;
	         TBDrive.CloudOperationResult opResult = TBDrive.CloudOperationResult.getCloudOperationResult(msg.what);
	         
	         switch (opResult) {
	             case OK_SAVE:
	            	 if(ApplicationBase.debugMode)
	            		 Log.d(Constants.TAG, "Content saved.");
	            	 
	            	 handler.post(new Runnable() {         
	     	        	public void run() {   		
	     	        		ToolBox.dialog_showToastAlert(thiz,
	     	        			"Data saved to the cloud.",
	     	        			false,
	     	        			false,
	     	        			ToolBox.TOAST_TYPE.INFO);
	     	        	}
	     	         });
	            	 break;
	            	 
	             case OK_LOAD:
	            	 if(ApplicationBase.debugMode)
	            		 Log.d(Constants.TAG, "Content loaded: "+content);
	            	 
		             appData = GsonProcessor.getInstance().getGson().fromJson(content, AppData.class);
		             
	            	 break;

	             case LOAD_ERROR:
	            	 
	            	 handler.post(new Runnable() {         
	     	        	public void run() {   		
	     	        		ToolBox.dialog_showToastAlert(thiz,
	     	        			"Error loading data from the cloud ["+content+"].",
	     	        			false,
	     	        			false,
	     	        			ToolBox.TOAST_TYPE.ERROR);
	     	        	}
	     	         });
            	 
	            	 break;
	            	
	            	 
	             case WRITE_ERROR:
	            	 
	            	 handler.post(new Runnable() {         
	     	        	public void run() {   		
	     	        		ToolBox.dialog_showToastAlert(thiz,
	     	        			"Error saving data to the cloud ["+content+"].",
	     	        			false,
	     	        			false,
	     	        			ToolBox.TOAST_TYPE.ERROR);
	     	        	}
	     	         });
            	 
	            	 break;
	            	 
	             case NOT_EXISTS:
	            	 
	            	 handler.post(new Runnable() {         
	     	        	public void run() {   		
	     	        		ToolBox.dialog_showToastAlert(thiz,
	     	        			"Error. Data file to load does not exist!",
	     	        			false,
	     	        			false,
	     	        			ToolBox.TOAST_TYPE.ERROR);
	     	        	}
	     	         });
            	 
	     		break;
	             
	     		default:
	            	 break;
	         }      
	         return false;
	     }
	});
	
	
	//CLOUD - testing
	class AppData{
		
		//Syncronized data tokens
		private Map<String, Object> dataTokens = Collections.synchronizedMap(new HashMap<String, Object>());
		
		public AppData(){}
		
		public void addData(String key, Object data){ dataTokens.put(key, data); }
		public Object getData(String key){
			
			Object res=null;
			
			if(dataTokens.containsKey(key)){
				res = dataTokens.get(key);
			}
			
			return res;
		}
		
	}
	
	
	/***************************************************************************************************
	 ******************************** ADDITIONAL OVERLOADED CLASSES ************************************
	 **************************************************************************************************/
	
	/**
	 * Progress indicator styles for using with the activity
	 */
	private enum PROGRESS_INDICATOR_STYLE{
		PBAR,
		PDIALOG,
		BOTH
	};
	
	
	/***************************************************************************************************
	 *********************************** INNER CLASSES SECTION *****************************************
	 **************************************************************************************************/
	
	/**
	 * To check that the page content loaded event has been reached or not, within the timeframe, and show an error if not.
	 */
	class URLLoaderTimeoutCheckTask extends TimerTask {
	    public void run() {
	    	if(!finishedRendering){
	    		if(ApplicationBase.debugMode)
	    			Log.d(Constants.TAG, "Load page times Up!");
	    		
	    		//Needs to run on the UI thread
	    		ToolBox.application_runOnUIThread(null, new Runnable() {
	    		
					@Override
					public void run() {
						ApplicationBase.urlLoadingError=true;
						showRefreshZoneErrorPage();
						myWebView.stopLoading();
					}
				});
	    	}else{
	    		ApplicationBase.urlLoadingError=false;
	    	}
	    }
	}
}
