package es.lantaza.base.genapp.prompt;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import es.lantaza.android.lib.toolbox.ToolBox;
import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;
import es.lantaza.base.genapp.R;
import es.lantaza.base.genapp.receiver.proximity.LocationProximityChangedReceiver;

/**
 * Prompt opened by the proximity notification's Configure action and by PrincipalActivity.
 * Lets the user turn the location offer alerts off for good (the location services then refuse
 * to start, and PrincipalActivity offers to turn them on again) or keep them. Either choice
 * closes it.
 */
public class PromptLocattionAlertsConfigure extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prompt_location_alerts);

		findViewById(R.id.promptLocationAlertsDisable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableLocationAlerts();
				finish();
			}
		});
		findViewById(R.id.promptLocationAlertsKeep).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Turns the location offer alerts off and stops both location services.
	 */
	private void disableLocationAlerts(){
		ToolBox.prefs_savePreference(this, Constants.PREF_NAME, Constants.PREF_KEY__LOCATION_ALERTS_DISABLED, Boolean.class, true);

		((ApplicationBase) getApplication()).stopProximityLocationService();
		((ApplicationBase) getApplication()).stopLocationService();

		if(ApplicationBase.debugMode){
			Log.d(Constants.TAG, "Location offer alerts disabled (notified location row: "+
					getIntent().getLongExtra(LocationProximityChangedReceiver.LOCATION_NOTIFICATION_KEY_LOCATIONID, 0)+").");
		}
	}
}
