package es.lantaza.base.genapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;

/**
 * Receives Network connection change from NetworkChangeReceiver class in order to keep 
 * the network status of the app stored in the general preferences.
 * 
 *
 */
public class NetworkStatusReceiver extends BroadcastReceiver{
	
	/**
	 * These action strings must match what NetworkChangeReceiver sets, since the two receivers are
	 * linked only by them.
	 */
	public static final String NET_RECOVERED_INTENT = "es.lantaza.base.genapp.intent.action.NET_RECOVERED";
	public static final String NET_LOST_INTENT = "es.lantaza.base.genapp.intent.action.NET_LOST";

	@Override
	public void onReceive(Context context, Intent intent){
		if(ApplicationBase.debugMode){
			Log.d("BaseGenApp: Network Status Receiver", "Connection change signal received from NetworkChangeReceiver.");
		}

		// Any other action is ignored, so Constants.PREF_KEY__NETWORK_STATUS changes only on these two
		// signals.
		if(intent.getAction().equals(NET_RECOVERED_INTENT)){
			
			ToolBox.prefs_savePreference(	
					context, 
					Constants.PREF_NAME, 
					Constants.PREF_KEY__NETWORK_STATUS, 
					Boolean.class, 
					true);
			
		}else if(intent.getAction().equals(NET_LOST_INTENT)){
			
			ToolBox.prefs_savePreference(	
					context, 
					Constants.PREF_NAME, 
					Constants.PREF_KEY__NETWORK_STATUS, 
					Boolean.class, 
					false);
		}
	}	
}
