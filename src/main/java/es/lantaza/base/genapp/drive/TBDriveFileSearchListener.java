/*
 * Logs, at info level, the title of each file in the inherited search result.
 */
package es.lantaza.base.genapp.drive;

import android.content.Context;
import android.util.Log;

import es.lantaza.android.lib.toolbox.drive.callback.TBDriveFileSearchCallback;

public class TBDriveFileSearchListener extends TBDriveFileSearchCallback{
	
	public TBDriveFileSearchListener(Context context) {
		super(context);
	}

	@Override
	public void doWork() {
		// An empty result logs nothing; a null searchResult would make this loop throw a
		// NullPointerException.
		for(FileInfo fInfo:searchResult){
			Log.i("TBDriveAppTest::Search", fInfo.getMetaData().getTitle());
		}
	}

}
