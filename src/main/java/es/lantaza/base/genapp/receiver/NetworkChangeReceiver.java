package es.lantaza.base.genapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import es.lantaza.base.genapp.ApplicationBase;

/**
 * Receives Network connection change events and sends this signal 
 * to other parts of the application changing the signal to 
 * the corresponding intent of network recovering or lost signal. 
 * 
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){
		
		ConnectivityManager connMgr = (ConnectivityManager) 
							context.getSystemService(Context.CONNECTIVITY_SERVICE);			

		//Check if the network is already UP from WiFi or mobile data.
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null for a type the device lacks; the null checks below treat
		// that as not connected.
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// This intent carries only an action, with no extras, so NetworkStatusReceiver tells the
		// states apart by action alone.
		Intent i = new Intent();

		//we are connected to a network
        if ((wifi!=null && wifi.isConnected()) || (mobile!=null && mobile.isConnected())){
        	if(ApplicationBase.debugMode){
        			Log.d("BaseGenApp: Network Available", "Recovering contact...");
        	}
        	// One connected type, WiFi or mobile, is enough to report recovery.
        	i.setAction(NetworkStatusReceiver.NET_RECOVERED_INTENT);
        	
        }else{
        	//not connected
        	if(ApplicationBase.debugMode){
        		Log.d("BaseGenApp: Network Not Available", "Connection lost, using cache first.");
        	}
        	// Lost is reported only when neither type is connected, including when both are null.
        	i.setAction(NetworkStatusReceiver.NET_LOST_INTENT);
        	
        }
        
        //Broadcast the network status to the app
        context.sendBroadcast(i);
	}
}
