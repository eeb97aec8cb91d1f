/*
 * Shows the splash screen, reads the application values from ApplicationBase, optionally plays a
 * boot sound, and then either checks remotely for a newer version or goes straight to a delayed
 * launch of the main screen. The check runs in an AsyncTask. Its doWork step fetches JSON on a
 * background thread and stores the latest version code and force flag in task fields. It also
 * copies any remote location and proximity settings into ApplicationBase statics and preferences.
 * onPostExecute then runs on the UI thread, compares version codes, and shows a dialog or a toast.
 * Every path that does not finish the activity ends in continueLaunching, which schedules the
 * shared TimerTask; onDestroy cancels that task.
 */
package es.lantaza.base.genapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.google.gson.Gson;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.crypto.PRNGFixes;
import es.lantaza.android.lib.toolbox.net.HttpOperations;
import es.lantaza.base.genapp.external.ProximityExternalApiTask;
import es.lantaza.base.genapp.updates.ApplicationInfo;
import es.lantaza.base.genapp.updates.Response;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FragmentActivity {

	/**
	 * Delay in milliseconds between continueLaunching and the start of PrincipalActivity, because
	 * Timer.schedule reads its delay in ms.
	 */
	private int splashDelay = 3000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
			
		// Prepare the application variables
		ApplicationBase.getApplicationVersionString(getApplicationContext());
		ApplicationBase.getUserToken(getApplicationContext());
		ApplicationBase.getApplicationName(getApplicationContext());
		ApplicationBase.getApplicationPlatform();
		
		//Boot sound
		if(ApplicationBase.enableBootSound){
			ToolBox.media_soundPlayFromAssetFolder(getApplicationContext(), Constants.APP_BOOT_SOUND);
		}

		//Configure the Splash animation and associated task
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread once the delay expires, so any extras the splash
				// was started with are carried on to PrincipalActivity.
				Intent mainIntent = new Intent().setClass(
						SplashActivity.this, PrincipalActivity.class);
				if (getIntent().getExtras()!=null){                    
                    if(mainIntent.getExtras()==null){
                        mainIntent.putExtras(getIntent().getExtras());
                    }else{
                        mainIntent.getExtras().putAll(getIntent().getExtras());
                    }
                }
				//Load splash
				ToolBox.animation_applyAnimationToActivityLoad(SplashActivity.this, mainIntent, R.anim.fadein, R.anim.fadeout);
			}
		};


		//Apply PRNG fixes
		PRNGFixes.apply();
		
		// Must come after task is assigned, because every route out of the version check that
		// keeps the app open calls continueLaunching, which schedules task.
		launchAppversionCheck();
	}
	
	private void launchAppversionCheck() {
		
		if(ApplicationBase.enableAutoUpdate){
			String url = "https://updates.genapp.example/v1/app/<app_name>/<app_platform>/version/check/YOUR_API_KEY";
			// Fills the URL placeholders with this app's package name and the fixed platform name
			// before the request is made.
			url = url.replaceAll("<app_name>", ToolBox.application_packageName(SplashActivity.this));
			url = url.replaceAll("<app_platform>", "android");
			
			new CheckForLastVersionOperationTask(url, ToolBox.application_getVersionCode(SplashActivity.this)).execute();
		}else{
			continueLaunching();
		}
	}
		
	/**
	 * Shared by onCreate, continueLaunching and onDestroy; a TimerTask can be scheduled only once,
	 * and each path calls continueLaunching at most once.
	 */
	private TimerTask task = null;
	
	/**
	 * Checks for a newer application version and loads the remote configuration.
	 *
	 */
	class CheckForLastVersionOperationTask extends AsyncTask<Void, Void, Boolean> {
		private String url;
		private int currentVersionCode;
		/**
		 * Written by doWork on the background thread and read in onPostExecute; if the request
		 * fails it stays 0 and the result is false.
		 */
		private int lastVersionCode;
		/**
		 * A value of 1 marks the update as forced: the dialog text changes and declining closes
		 * the app.
		 */
		private int forceUpdate = 0;
						
		public CheckForLastVersionOperationTask(String url, int currentVersionCode) {
			this.url = url;
			this.currentVersionCode = currentVersionCode;
		}
		
		@Override
		protected void onPreExecute() {			
			setProgressBarIndeterminateVisibility(true);
			ToolBox.dialog_showToastAlert(SplashActivity.this, getResources().getText(R.string.update_process_looking).toString(), false, false, ToolBox.TOAST_TYPE.INFO);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Without network doWork is skipped, so the result is false and onPostExecute shows
			// the no-network toast and carries on launching.
			boolean done = false;
			if(ToolBox.net_isNetworkAvailable(SplashActivity.this)){
				done = doWork();	
			}
			
			return done;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
						
			setProgressBarIndeterminateVisibility(false);
			if(result){	
				// For example, installed code 5 and remote code 7 show the dialog, while 7 against
				// 7 shows a toast and continues.
				if(currentVersionCode<lastVersionCode){
					//upgradable
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					if(forceUpdate==1){
						builder.setMessage(R.string.update_dialog_forced);
					}else{
						builder.setMessage(R.string.update_dialog);
					}
					// Not cancelable, so the user has to press a button and cannot dismiss a
					// forced update with back.
					builder.setCancelable(false)
							 .setPositiveButton(R.string.update_process_update_yes, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   // Opens the store listing and finishes the splash
							        	   // without scheduling task, so the main screen never
							        	   // opens.
							        	   Intent i = ToolBox.market_getMarketAppIntent(getApplication().getPackageName());
							        	   startActivity(i);
							        	   finish();
							           }
							 })
							 .setNegativeButton(R.string.update_process_update_no, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   if(forceUpdate==1){
							        		   finish();
							        	   }else{
							        		   dialog.dismiss();								        		   
							        		   continueLaunching();
							        	   }
							           }
							});
					AlertDialog alert = builder.create();
					alert.show();
						
				}else{
					//Not upgradable
					ToolBox.dialog_showToastAlert(SplashActivity.this, getResources().getText(R.string.update_process_not_found).toString(), false, false, ToolBox.TOAST_TYPE.INFO);
					continueLaunching();
				}
			}else{
				// Network is checked again here only to pick the message: no network, or a failed
				// or rejected request.
				if(!ToolBox.net_isNetworkAvailable(SplashActivity.this)){
					ToolBox.dialog_showToastAlert(SplashActivity.this, getResources().getText(R.string.update_process_error_no_network).toString(), false, false, ToolBox.TOAST_TYPE.ERROR);
				}else{
					ToolBox.dialog_showToastAlert(SplashActivity.this, getResources().getText(R.string.update_process_error).toString(), false, false, ToolBox.TOAST_TYPE.ERROR);
				}
				continueLaunching();
			}	
			
		}
		
		private boolean doWork() {
			boolean res = false;
			try{
				// A network exception is caught by the outer catch, which leaves res false.
				String resJson = HttpOperations.doGet(url, null, true);
				
				es.lantaza.base.genapp.updates.Response response;
				Gson gson = new Gson();
				try{
					response = gson.fromJson(resJson, Response.class);
					// Only errorCode 200 counts as success, and any other code leaves res false,
					// so the error toast is shown and launching continues.
					if(response.getErrorCode()==200){
						//Get specific data
						ApplicationInfo appInfo = new ApplicationInfo(resJson);
						lastVersionCode = appInfo.version;
						forceUpdate = appInfo.force;
						// Remote config is optional; when present it overrides the static location
						// and proximity values and saves radius and minimum items to the
						// preference file named by ProximityExternalApiTask.
						if(appInfo.isConfigAvailable){
							ApplicationBase.LOCATION_UPDATE_MIN_TIME = appInfo.configLocMinTime;
							ApplicationBase.LOCATION_UPDATE_MIN_DISTANCE = appInfo.configLocMinDistance;
							ApplicationBase.LOCATION_UPDATE_ACCURACY_THRESHOLD = appInfo.configLocAccuracyThreshold;
							ApplicationBase.LOCATION_ALERT_TIME_THRESHOLD = appInfo.configLocTimeBetweenNotifications;
							ApplicationBase.API_PROXIMITY_RADIUS = appInfo.configLocProximityRadius;
							ApplicationBase.API_PROXIMITY_MIN_ITEMS_TO_NOTIFY = appInfo.configLocProximityMinOffersToNotify;
							
							ToolBox.prefs_savePreference(getBaseContext(), 
							   	     				 	 ProximityExternalApiTask.PREF_FILE_NAME, 
							   	     				 	 ProximityExternalApiTask.PREF_PARAM_MIN_ITEMS,
							   	     				 	 Integer.class, 
							   	     				 	 ApplicationBase.API_PROXIMITY_MIN_ITEMS_TO_NOTIFY);
							ToolBox.prefs_savePreference(getBaseContext(), 
							   	     				 	 ProximityExternalApiTask.PREF_FILE_NAME, 
							   	     				 	 ProximityExternalApiTask.PREF_PARAM_RADIUS,
							   	     				 	 Integer.class, 
							   	     				 	 ApplicationBase.API_PROXIMITY_RADIUS);
							
							if(ApplicationBase.debugMode){
								Log.d(Constants.TAG, "Custom configuration applied");
							}
						}
						res = true;
					}
				}catch(Exception e){
					// Also catches parse failures and a null response, which Gson returns for
					// empty input before getErrorCode is called.
					Log.e(Constants.TAG, "ERROR: "+e.getMessage(), e);
				}
			}catch(Exception e){
				Log.e(Constants.TAG, "ERROR doing call to check for an update ["+e.getMessage()+"]", e);
			}
			
			return res;
		}
	}
	
	@Override
	protected void onDestroy() {
		//The main screen is not opened once the user has left the splash
		task.cancel();
		super.onDestroy();
	}

	/**
	 * Continue launching the app.
	 */
	private void continueLaunching() {
		//Normal process
		new Timer().schedule(task, splashDelay);
	}
}
