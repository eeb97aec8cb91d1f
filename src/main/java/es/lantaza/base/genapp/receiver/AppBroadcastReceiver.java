/*
 * Handles broadcasts as a plain BroadcastReceiver, without the wake lock a wakeful receiver takes.
 * It logs each broadcast when ApplicationBase.debugMode is set, then compares the action with
 * ACTION_1.
 */
package es.lantaza.base.genapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;

/**
 * Broadcast receiver to manage intents. This is a simple non wakeful receiver.
 * 
 *
 */
public class AppBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Same string as SimpleWakefulReceiver.ACTION_1, so one broadcast with this action passes both
	 * receivers' action checks.
	 */
	public static final String ACTION_1 = "es.lantaza.base.genapp.intent.action.ACTION_1";

	@Override
	public void onReceive(Context context, Intent intent){
		if(ApplicationBase.debugMode){
			Log.d(Constants.TAG, "Application receiver.");
		}

    	Bundle extras = intent.getExtras();
    	
    	if(intent.getAction().equals(ACTION_1)){
    	
    	}
	}
}
