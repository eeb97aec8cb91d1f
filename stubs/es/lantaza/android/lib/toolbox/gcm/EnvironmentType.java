/* Stand-in for the maker's toolbox library (GCM push module): the push environment, written from
 * its callers. */
package es.lantaza.android.lib.toolbox.gcm;

public enum EnvironmentType {
	SANDBOX
}
