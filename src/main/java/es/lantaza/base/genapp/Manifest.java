package es.lantaza.base.genapp;

/**
 * Wrapper for constant fields in AndroidManifest.xml
 * 
 */
public final class Manifest{

	public static final class permission{
		/**
		 * Must equal the permission name declared in AndroidManifest.xml.
		 */
		public static final String C2D_MESSAGE = "es.lantaza.base.genapp.permission.C2D_MESSAGE";
	}
}
