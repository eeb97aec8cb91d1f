/*
 * Runs a fixed demo job on the IntentService worker thread, logging five progress steps, then
 * releases the wake lock that SimpleWakefulReceiver holds for it.
 */
package es.lantaza.base.genapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.receiver.SimpleWakefulReceiver;

/**
 * A simple wakeful intent service.
 * 
 */
public class SimpleWakefulService extends IntentService {

	/**
	 * App launching constructor
	 */
	public SimpleWakefulService() {
		super("Simple Wakeful Service");
	}

	public SimpleWakefulService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Five passes of 5000 ms each keep the job running for about 25 seconds.
		for (int i = 0; i < 5; i++) {
			Log.i("SimpleWakefulReceiver",
					"Running service " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		
		if(ApplicationBase.debugMode){
			Log.d(Constants.TAG, "Completed Wakeful service @ "+SystemClock.elapsedRealtime());
		}
		// Must come last, because once the receiver's wake lock is released the device may sleep.
		SimpleWakefulReceiver.completeWakefulIntent(intent);
	}
}
