/* Replacement for ZBar's Android binding (net.sourceforge.zbar), whose native library does not
 * load here: the configuration constants the code names, with ZBar's values. */
package net.sourceforge.zbar;

public class Config {
	public static final int ENABLE = 0;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
