package es.lantaza.base.genapp.updates;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The "data" part of the update server's answer: last version, forced flag and, when the
 * "config" object is present, the remote location configuration.
 * <br><br>
 * {"errorCode":200,"data":{"version":1,"force":0,"config":{"loc_min_time":60000,...}}}
 */
public class ApplicationInfo {

	/** Last version code published. */
	public int version;
	/** 1 when the update is forced. */
	public int force;
	/** False when the answer has no "config" object; the configLoc* values are then not set. */
	public boolean isConfigAvailable;

	/** Milliseconds. */
	public long configLocMinTime;
	/** Meters. */
	public int configLocMinDistance;
	/** Meters. */
	public int configLocAccuracyThreshold;
	/** Minutes. */
	public int configLocTimeBetweenNotifications;
	/** Meters. */
	public int configLocProximityRadius;
	public int configLocProximityMinOffersToNotify;

	public ApplicationInfo(String json) {
		JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
		version = data.get("version").getAsInt();
		force = data.get("force").getAsInt();

		JsonObject config = data.getAsJsonObject("config");
		isConfigAvailable = config!=null;
		if(isConfigAvailable){
			configLocMinTime = config.get("loc_min_time").getAsLong();
			configLocMinDistance = config.get("loc_min_distance").getAsInt();
			configLocAccuracyThreshold = config.get("loc_accuracy_threshold").getAsInt();
			configLocTimeBetweenNotifications = config.get("loc_time_between_notifications").getAsInt();
			configLocProximityRadius = config.get("loc_proximity_radius").getAsInt();
			configLocProximityMinOffersToNotify = config.get("loc_proximity_min_offers_to_notify").getAsInt();
		}
	}
}
