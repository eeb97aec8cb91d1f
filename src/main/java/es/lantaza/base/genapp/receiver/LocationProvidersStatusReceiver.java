/*
 * Copies the on/off state of the GPS and network location providers into the Constants.PREF_NAME
 * preferences each time a broadcast arrives. For each provider it reads the live state from
 * LocationManager and the stored Boolean under that provider's own key. It writes the live value
 * back only when the two differ. The two providers go through identical, independent steps, so one
 * provider's result never affects the other's.
 */
package es.lantaza.base.genapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.Constants;

/**
 * @Deprecated Do not use.
 * 
 * Receives location providers changes.
 * 
 *
 */
@Deprecated
public class LocationProvidersStatusReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){

        LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // When the location service is unavailable, nothing is read or written.
        if(locManager!=null){

        	boolean oldGPSProvStatus;
        	boolean newGPSProvStatus;
        	boolean oldNetworkProvStatus;
        	boolean newNetworkProvStatus;
        	
        	//GPS provider status
        	newGPSProvStatus = locManager.isProviderEnabled ( LocationManager.GPS_PROVIDER );
        	oldGPSProvStatus = ((Boolean)ToolBox.prefs_readPreference(
        					context, 
        					Constants.PREF_NAME,
        					Constants.PREF_KEY__LOCATION_GPS_STATUS, 
        					Boolean.class)).booleanValue();
        	// Writes only on a change: live true with stored false saves true, while live true
        	// with stored true leaves the preference untouched and skips a write.
        	if(newGPSProvStatus!=oldGPSProvStatus){
        		ToolBox.prefs_savePreference(
        				context, 
        				Constants.PREF_NAME,
        				Constants.PREF_KEY__LOCATION_GPS_STATUS, 
        				Boolean.class, 
        				newGPSProvStatus);
        	}
        	
        	//Network provider status
        	newNetworkProvStatus = locManager.isProviderEnabled ( LocationManager.NETWORK_PROVIDER );
        	oldNetworkProvStatus = ((Boolean)ToolBox.prefs_readPreference(
        						context, 
	        					Constants.PREF_NAME,
	        					Constants.PREF_KEY__LOCATION_NETWORK_STATUS, 
	        					Boolean.class)).booleanValue();        				    	
        	if(newNetworkProvStatus!=oldNetworkProvStatus){
        		ToolBox.prefs_savePreference(
        				context, 
        				Constants.PREF_NAME,
        				Constants.PREF_KEY__LOCATION_NETWORK_STATUS, 
        				Boolean.class, 
        				newNetworkProvStatus);
        	}
    	}
	}	
}
