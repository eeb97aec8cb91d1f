/* Stand-in for the maker's toolbox library (Drive module): the file search callback, written from
 * its callers. */
package es.lantaza.android.lib.toolbox.drive.callback;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/** Run with the files found in searchResult. */
public abstract class TBDriveFileSearchCallback {

	public Context context;
	public List<FileInfo> searchResult = new ArrayList<FileInfo>();

	public TBDriveFileSearchCallback(Context context) {
		this.context = context;
	}

	public abstract void doWork();

	/** A file found, with its metadata. */
	public static class FileInfo {
		private final MetaData metaData;

		public FileInfo(String title) {
			this.metaData = new MetaData(title);
		}

		public MetaData getMetaData() { return metaData; }
	}

	public static class MetaData {
		private final String title;

		public MetaData(String title) {
			this.title = title;
		}

		public String getTitle() { return title; }
	}
}
