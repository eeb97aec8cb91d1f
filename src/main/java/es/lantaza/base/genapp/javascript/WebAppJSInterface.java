package es.lantaza.base.genapp.javascript;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.android.lib.toolbox.gcm.NotificationModule;
import es.lantaza.android.lib.toucan.client.ToucanClient;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.PrincipalActivity;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.external.ProximityExternalApiTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class is used to set the methods that can be called from
 * the web application (Javascript).
 * 
 */
public class WebAppJSInterface {
	
	private Context mContext;
	private PrincipalActivity pActivity;
	 
	/**
	 * Instantiate the interface and set the context
	 */
    public WebAppJSInterface(PrincipalActivity pActivity) {
    	mContext = pActivity.getApplicationContext();
    	this.pActivity = pActivity;
    }

    @JavascriptInterface
    public void androidAppScanCode(){
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Scan code command send from web.");
    	    	    	    	
        if(!ApplicationBase.enableQR){ //Module not enabled
        	if(ApplicationBase.debugMode)
        		Log.d(Constants.TAG, "Scan code module not enabled.");
        	
	        ToolBox.webview_runJavascript(pActivity.getWebView(),"javascript:"+Constants.VV_JS_SCANCODERESULT_METHOD+"(null)", true, null);
        }else{ //Module enabled
        	if(ApplicationBase.enableQRTooltipDialog){
        		//Show a information dialog for the first time
	        	boolean showTip = (Boolean) ToolBox.prefs_readPreference(mContext, 
	        			Constants.PREF_NAME, Constants.PREF_KEY__SHOWSCANTIP, Boolean.class);
	    		if(!showTip){
	    			pActivity.createScanCodeTipDialog();
		        }else{
		        	pActivity.initiateCodeScan();
		        }
        	}else{
    			pActivity.initiateCodeScan();
        	}
        }    	
    }
    
    @JavascriptInterface
    public void androidAppRecoverUserGPushId(){
    	if(ApplicationBase.debugMode)
    			Log.d("BaseGenApp::WebJSInterface", 
    					"Get GCM Registration-ID command send from web.");
    	
    	String resJS = null,
    			gPushId = "none";
    	
    	if(!ApplicationBase.enablePush){ //Module not enabled	        	
        	if(ApplicationBase.debugMode)
        		Log.d(Constants.TAG, "GCM module not enabled.");
        	
        	gPushId = "none";
        	
        	resJS = "{\"resultCode\":\"module_not_enabled\",\"gPushId\":\""+gPushId+"\"}";
        	
    	}else{ //Module enabled
    		gPushId = NotificationModule.getRegistrationId(NotificationModule.APPLICATION_CONTEXT);
    		if(gPushId!=null && gPushId.length()==0){
    			gPushId = "none";
    		}
    			    		
        	resJS = "{\"resultCode\":\"module_enabled\",\"gPushId\":\""+gPushId+"\"}";
    	}
    	resJS = urlEncode(resJS);
    	ToolBox.webview_runJavascript(pActivity.getWebView(),
    			"javascript:"+Constants.VV_JS_GPUSHID_INFORM_METHOD+"('"+resJS+"')", true, null);
    }
        
    @JavascriptInterface
    /**
     * Sends the current location to the web. The JS call is done in a
     * different thread through the thread pool executor.
     */
	public void androidAppInformLocationToWeb(final boolean setToNone,final boolean isAndroidLastKnownLocation){
		
		if(!ApplicationBase.appIsDestroyed){
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				if(!ApplicationBase.isPageWithLocationBehavior){
					return;
				}
			}
			
			if(ApplicationBase.debugMode)
				Log.d("BaseGenApp::WebJSInterface", "Sending current location to the web.");
			String jsReturn = "null,null,null,null"; //String with the parameters
	
			if(ApplicationBase.enableLocation && ApplicationBase.locationServiceEnabled && ApplicationBase.location!=null
					&& !setToNone){
				
				String address = ApplicationBase.location.getAddress();
				if(ApplicationBase.location.getAddress()==null
						|| (ApplicationBase.location.getAddress()!=null && ApplicationBase.location.getAddress().length()==0)){
					address = mContext.getResources().getString(R.string.location_address_not_available);
				}
				//Escape the address so it is a valid JS string literal
				address = address.replace("\\", "\\\\").replace("'", "\\'");
				jsReturn = "'"+address+"',"+ApplicationBase.location.getLocation().getLatitude()+","+ApplicationBase.location.getLocation().getLongitude()+","
								+"'"+ApplicationBase.location.getCountryCode()+"'";
				
				//This final var is needed to send the location to the runnable block.
				final String jsonResult=jsReturn;
				
				//Move to application thread executor.
				JSTaskExecutor.addTask(new Runnable() {
					
					@Override
					public void run() {

						String jsFunction = Constants.VV_JS_USERLOCATION_NOJSON_INFORM_METHOD;
						if(ApplicationBase.enableLocationAfterInformLastLocation 
								&& isAndroidLastKnownLocation){
							jsFunction = Constants.VV_JS_USERLOCATION_LAST_KNOWN_NOJSON_INFORM_METHOD;
						}
						
						ToolBox.webview_runJavascript(pActivity.getWebView(),
								"javascript:"+jsFunction+"("+jsonResult+")", true, null);
				    	if(ApplicationBase.locationAcquireTimer!=null){
							ApplicationBase.locationAcquireTimer.cancel();
							ApplicationBase.locationAcquireTimer = null;
						}
					}
				}, "androidAppInformLocationToWeb_isLastLocKnown["+isAndroidLastKnownLocation+"]");
				
		    	if(ApplicationBase.debugMode)
		    		Log.d("BaseGenApp::WebJSInterface", 
		    				"Sending current location ["+jsonResult+"]to the web, done.");
		    	
			}else if(setToNone){
		    	ToolBox.webview_runJavascript(pActivity.getWebView(),
		    			"javascript:"+Constants.VV_JS_USERLOCATION_CLEARLOCATION_METHOD+"()", true, null);
		    	
		    	if(ApplicationBase.debugMode)
		    		Log.d("BaseGenApp::WebJSInterface", 
		    				"Clearing current location in the web, done.");
			}
		}
	}

    /**
     * Sends the location to the web.
     * The current location will be sent if not null else, the last known location will be taken.
     */
    @JavascriptInterface
	public void androidAppInformLastLocationToWeb(){

    	if(!ApplicationBase.appIsDestroyed){
    	
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				if(!ApplicationBase.isPageWithLocationBehavior){
					return;
				}
			}
			
			String jsReturn = "null,null,null,null"; //String with the parameters
			
			if(ApplicationBase.location != null || ApplicationBase.locationLast != null){
				
				//try to send the current or last stored
				ApplicationBase.LocationInfo informLocation = ApplicationBase.location!=null?
													ApplicationBase.location:ApplicationBase.locationLast;
				
				String address = informLocation.getAddress();
				if(informLocation.getAddress()==null
						|| (informLocation.getAddress()!=null && informLocation.getAddress().length()==0)){
					address = mContext.getResources().getString(R.string.location_address_not_available);
				}
				//Escape the address so it is a valid JS string literal
				address = address.replace("\\", "\\\\").replace("'", "\\'");
				jsReturn = "'"+address+"',"+informLocation.getLocation().getLatitude()+","+informLocation.getLocation().getLongitude()+","
								+"'"+informLocation.getCountryCode()+"'";
				
				ToolBox.webview_runJavascript(pActivity.getWebView(),
						"javascript:"+Constants.VV_JS_USERLOCATION_NOJSON_INFORM_METHOD+"("+jsReturn+")", true, null);
		    	
		    	if(ApplicationBase.debugMode)
		    		Log.d("BaseGenApp::WebJSInterface", 
		    				"Sending current location ["+jsReturn+"]to the web, done.");
			}
		}
	}

	@JavascriptInterface
    public void androidCallWebGoBack(){
    	
    	ToolBox.webview_runJavascript(pActivity.getWebView(),"javascript:"+Constants.VV_JS_WEB_GO_BACK_METHOD+"()", true, null);
    	
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Sending go back command to the web, done.");
    }

    @JavascriptInterface
    public void androidInformAppVersion(){
    	
    	ToolBox.webview_runJavascript(pActivity.getWebView(),"javascript:"+Constants.VV_JS_WEB_INFORM_VERSION+"('"+ApplicationBase.versionString+"')", true, null);
    	
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Sending app version to the web, done.");
    }

    @JavascriptInterface
    public void androidIsLocationEnabled(){
    	
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Is Location Enabled asked from web.");
    	
    	pActivity.getWebView().post(new Runnable(){
	  		@Override
			public void run() {
	  			if(	!ToolBox.isLocationEnabled(mContext) 
    					|| !ApplicationBase.permissionsLocationGranted
    					|| !ApplicationBase.enableLocation
    					|| !ApplicationBase.enableInitialLocation){
	  				
    	    		ToolBox.webview_runJavascript(pActivity.getWebView(),"javascript:"+Constants.VV_JS_USERLOCATION_CLEARLOCATION_METHOD+"()", false, null);
    	    	}
			}
	  	});	    	
    }
        
    @JavascriptInterface
    public void androidAppGetUserLocation(){
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Current location command send from web.");

    	String resJS = "{\"resultCode\":\"CAUSE\",\"lat\":LATITUDE,\"lng\":LONGITUDE}",
    			resultCode = null, 
    			latitude = null,
    			longitude = null;
    	
    	if(!ApplicationBase.enableLocation){ //Module not enabled	        	
        	if(ApplicationBase.debugMode)
        		Log.d(Constants.TAG, "Location module not enabled.");
        	
        	resultCode = "module_not_enabled";
        	latitude = "100"; //Not a valid value as it should be between -90 and 90 (out of bounds).
        	longitude = "100"; //Not a valid value as it should be between -180 and 180 (out of bounds).
        	       	
        }else{ //Module enabled
        	if(ApplicationBase.locationServiceEnabled && ApplicationBase.location!=null){
        		
        		resultCode = "module_enabled";
        		latitude = ApplicationBase.location.getLocation().getLatitude()+"";
        		longitude = ApplicationBase.location.getLocation().getLongitude()+"";

        	}else{
        		resultCode = "module_enabled";
            	latitude = "100"; //Not a valid value as it should be between -90 and 90 (out of bounds).
            	longitude = "100"; //Not a valid value as it should be between -180 and 180 (out of bounds).
        	}
        }
        	resJS = resJS.replace("CAUSE", resultCode);
    		resJS = resJS.replace("LATITUDE", latitude);
    		resJS = resJS.replace("LONGITUDE", longitude);
    		resJS = urlEncode(resJS);
	    	ToolBox.webview_runJavascript(pActivity.getWebView(),
	    			"javascript:"+Constants.VV_JS_USERLOCATION_INFORM_METHOD+"('"+resJS+"')", true, null);
    }

    @JavascriptInterface
    public void androidAppRequestGPSLocation(){
    	
    	if(ApplicationBase.debugMode)
    		Log.d("BaseGenApp::WebJSInterface", 
    				"Request GPS location command send from web.");
    	
    	String resJS = "{\"resultCode\":\"CAUSE\",\"gpsEnabled\":false}",
    			resultCode = null;
    	
    	if(!ApplicationBase.enableLocation){ //Module not enabled 
        	if(ApplicationBase.debugMode)
        		Log.d(Constants.TAG, "Location module not enabled.");
        	
        	resultCode = "module_not_enabled";
        	
        	resJS = resJS.replace("CAUSE", resultCode);
        	resJS = urlEncode(resJS);

	        ToolBox.webview_runJavascript(pActivity.getWebView(),"javascript:"+Constants.VV_JS_USERLOCATION_ENABLED_STATUS_METHOD+"('"+resJS+"')", true, null);
	        
        }else{ //Module enabled
        	if(!ApplicationBase.locationServiceEnabled){     //Enabled but not started
        		if(ApplicationBase.debugMode)
            		Log.d(Constants.TAG, "Location module enabled but service not running.");
        		
            	resultCode = "service_not_running";
            	
        		resJS = resJS.replace("CAUSE", resultCode);
            	resJS = urlEncode(resJS);

    	        ToolBox.webview_runJavascript(pActivity.getWebView(),
    	        		"javascript:"+Constants.VV_JS_USERLOCATION_ENABLED_STATUS_METHOD+"('"+resJS+"')", true, null);
        		
        	}else{ //Enabled and started
        		if(!ApplicationBase.isGPSProviderEnabled){
            		ToolBox.dialog_showGPSDisabledAlert(pActivity, 
            				"El GPS esta deshabilitado. Se necesita dicha función. ¿Desea hacerlo?",
            					"Activar GPS", "Cancelar");
        		}else{            		
                	resultCode = "module_enabled";
                	resJS = "{\"resultCode\":\"CAUSE\",\"gpsEnabled\":true}";
            		resJS = resJS.replace("CAUSE", resultCode);
                	resJS = urlEncode(resJS);

        	        ToolBox.webview_runJavascript(pActivity.getWebView(),
        	        		"javascript:"+Constants.VV_JS_USERLOCATION_ENABLED_STATUS_METHOD+"('"+resJS+"')", true, null);
        		}
        	}
        }
    }
    /**
     * Android application should be informed by the web through this method when
     * a user location has been successfully acquired.
     * This information will be used to stop the location service and no further
     * locations acquired.
     */
    @JavascriptInterface
    public void androidLocationAcquired(){
    	if(ApplicationBase.debugMode)
    		Log.d(Constants.TAG,
    				"Location successfully acquired from web.");
		
    	//Stop location service as it is not needed anymore
    	pActivity.getWebView().post(new Runnable(){
	  		@Override
			public void run() {
	  			if(!ApplicationBase.appIsDestroyed){
					((ApplicationBase)pActivity.getApplication()).stopLocationService();
	  			}
			}
	  	});
    }

    @JavascriptInterface
    public void androidRefresh(){
    	if(ApplicationBase.debugMode)
    		Log.d(Constants.TAG,
    				"Refresh command send from web.");
    	
    	pActivity.getWebView().post(new Runnable(){
	  		@Override
			public void run() {	  			
	  			pActivity.getWebView().reload();
			}
	  	});
    }
    
    @JavascriptInterface
    public void androidAppExit(){
    	if(ApplicationBase.debugMode)
    		Log.d(Constants.TAG,
    				"Exit command send from web. Finishing app.");
    	
    	pActivity.finish();
    }
    
    @JavascriptInterface
    public void getContent(String htmlRaw){
    	
        String htmlCode = null;
        try{
        	htmlCode = URLDecoder.decode(htmlRaw,"UTF-8");
        }catch(Exception e){
        	//Not received code
        }
        
    	if(ApplicationBase.debugMode)
    		Log.d(Constants.TAG,"Content: "
    					+(htmlCode!=null?htmlCode:"not_available"));
    	
        if(htmlCode!=null 
        		&& (htmlCode.contains("Proxy Error")
        				|| htmlCode.contains("Bad Gateway")
        					|| htmlCode.contains("Service Unavailable"))){

        		ToolBox.application_runOnUIThread(null, new Runnable(){
   		 			@Override
   		 			public void run() {   		 				
   		 				ApplicationBase.urlLoadingError = true;
   		 				pActivity.showRefreshZoneErrorPage();
   		 				pActivity.getWebView().stopLoading();
   		 			}
   		 		});

        }else{
        	ApplicationBase.urlLoadingError = false;
        }
    }
    
    /**
     * External identifier received from the web page. It can be used to place
     * any user identification known like a user id, etc.
     * It is sent to the Toucan client.
     * 
     * @param externalId value
     **/
    @JavascriptInterface
    public void androidInformExternalId(Integer externalId){
    	 if(ApplicationBase.debugMode){
    		 Log.d("BaseGenApp::WebJSInterface", "ExternalId received: "+externalId);
    	 }
    	 
    	 ToucanClient.getInstance(mContext, Constants.TOUCAN_API_TOKEN, Constants.TOUCAN_APP_PUB_KEY).informExternalId(externalId, null);
    }
    
    /**
     * Allows to set the proximity API Key at runtime. Use with care as
     * the value gets persistent.
     * 
     * @param proximityApiKey
     */
    @JavascriptInterface
    public void androidInformProximityAPIKey(String proximityApiKey){
    	if(proximityApiKey!=null && proximityApiKey.length()>0){
    		
   			ApplicationBase.EXTERNAL_PROXIMITY_API_TOKEN = proximityApiKey;
   			ToolBox.prefs_savePreference(mContext, ProximityExternalApiTask.PREF_FILE_NAME, ProximityExternalApiTask.PREF_PARAM_API_TOKEN, String.class, proximityApiKey);
   				
    	}
    }
    
    /**
     * Encodes the data and handles the exception if needed really easy.
     * @param data
     * @return
     */
    private String urlEncode(String data){
    	
    	String res = "ERROR";	//In case of error we return the literal string "ERROR"
    	
    	try{
    		 res = URLEncoder.encode(data, "UTF-8");
    	}catch(UnsupportedEncodingException e){
    		Log.e(Constants.TAG,
    				"WebAppInterface. Error encoding to UTF-8 the result for"
    				+ " the web ["+e.getMessage()+"]");
    	}

    	return res;
    }
}
