/*
 * Turns an ACTION_1 broadcast into a start of SimpleWakefulService under a wake lock taken through
 * WakefulBroadcastReceiver. For any other action it calls completeWakefulIntent on the received
 * intent instead.
 */
package es.lantaza.base.genapp.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.service.SimpleWakefulService;

/**
 *
 * Example of a wakeful receiver that has to start a service.
 * 
 * 
 */
public class SimpleWakefulReceiver extends WakefulBroadcastReceiver{

	public static final String ACTION_1 = "es.lantaza.base.genapp.intent.action.ACTION_1";

	@Override
	public void onReceive(Context context, Intent intent){
		// Logs every broadcast, unlike the debug-mode check used before the service start.
		Log.d(Constants.TAG, "Application receiver.");
		
    	Bundle extras = intent.getExtras();
    	
    	if(intent.getAction().equals(ACTION_1)){
    	
    		Intent serviceIntent = new Intent(context, SimpleWakefulService.class);
    		
    		if(ApplicationBase.debugMode){
    			Log.d(Constants.TAG, "Starting Wakeful service @ " + SystemClock.elapsedRealtime());
    		}
    		// The wake lock taken here stays held until completeWakefulIntent is called with this
    		// service intent.
    		startWakefulService(context, serviceIntent);
    	}else{
    		//Release the wake lock held for this intent
   			completeWakefulIntent(intent);
    	}
	}
}
