/* Stand-in for the maker's toolbox library: the image downloader, written from its callers. */
package es.lantaza.android.lib.toolbox.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads URL images into image views.
 */
public class ImageDownloader {

	private static ImageDownloader instance = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageDownloader(){}

	/** Returns the downloader shared by the application. */
	public static synchronized ImageDownloader getInstance(Context context){
		if(instance==null) instance = new ImageDownloader();
		return instance;
	}

	/**
	 * Fetches the image in a background thread and sets it on the view in the
	 * main thread. A failed fetch leaves the view unchanged.
	 */
	public void download(final String url, final ImageView imageView){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = con.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					con.disconnect();
					if(bitmap==null) return;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}catch(Exception e){
					Log.w("ToolBox", "Image not downloaded ["+url+"]: "+e.getMessage());
				}
			}
		}).start();
	}
}
