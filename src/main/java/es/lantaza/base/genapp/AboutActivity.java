package es.lantaza.base.genapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import es.lantaza.android.lib.toolbox.ToolBox;

/**
 * About screen, opened by the action_about menu item: shows the application's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		((TextView)findViewById(R.id.aboutAppName)).setText(
				ToolBox.application_nameInfo(this, getPackageName()));
		((TextView)findViewById(R.id.aboutAppVersion)).setText(
				getString(R.string.about_version, ApplicationBase.getApplicationVersionString(getApplicationContext())));
	}
}
