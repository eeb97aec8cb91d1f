package es.lantaza.base.genapp.net;

import android.content.Context;
import android.widget.ImageView;

import es.lantaza.base.genapp.ApplicationBase;

/**
 * Provides image utility methods.
 * 
 *
 */
public class ImageUtils{

	
	/**
	 * Only static helpers live here, so the constructor is private to prevent instances.
	 */
	private ImageUtils(){}
	
	/**
	 * Loads an URL image to an image view using the image downloader
	 * configured in ApplicationBase.
	 * <p>
	 * Note: Use <A HREF="#loadURLImage(URL_IMAGE_DOWNLOADER_LIB, Context, String, ImageView)">loadURLImage</A>
	 * 		method to specify an image loading library.
	 * </p>
	 * 
	 * @param ctx Context of the view.
	 * @param imageURL	URL of the image to load.
	 * @param img	Image view where the image will be loaded.
	 */
	public static void loadURLImage(Context ctx, String imageURL, ImageView img){
		
		// The downloader is chosen by the global ApplicationBase setting; only CUSTOM loads
		// anything, and any other value leaves the view unchanged.
		switch (ApplicationBase.URL_IMAGE_DOWNLOADER) {
		case CUSTOM:
			loadImage(imageURL, img);
			break;

		default:
			break;
		}		
	}
	
	
	/**
	 * Libraries to download images
	 *
	 */
	public static enum URL_IMAGE_DOWNLOADER_LIB{
		CUSTOM
	}
	
	/**
	 * Loads an URL image into an imageView based on the library we use to load the image.
	 * 
	 * @param libraryToUse Library to use for loading the image.
	 * @param ctx Context of the view.
	 * @param imageURL URL of the image.
	 * @param img The image view where the image should be loaded
	 */
	public static void loadURLImage(URL_IMAGE_DOWNLOADER_LIB libraryToUse, Context ctx, String imageURL, ImageView img){
		
		// Same dispatch as the overload above, but the caller picks the library instead of
		// ApplicationBase.
		switch (libraryToUse) {
		case CUSTOM:
			loadImage(imageURL, img);
			break;

		default:
			break;
		}		
	}
	
	
	//Private methods to customize the method the lib is using the load images.
	
	private static void loadImage(String imageURL, ImageView img){
		// Both overloads end here, so they share the configured downloader's behaviour.
		ApplicationBase.getImageDownloader().download(imageURL, img);
	}
}
