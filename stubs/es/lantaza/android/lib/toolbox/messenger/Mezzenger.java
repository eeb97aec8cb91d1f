/* Stand-in for the maker's toolbox library: the inner messenger type, written from its callers. */
package es.lantaza.android.lib.toolbox.messenger;

/**
 * Inner messenger. The app only holds a reference of this type.
 */
public class Mezzenger {
}
