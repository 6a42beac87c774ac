/*
 * Stand-in for ZBar's net.sourceforge.zbar.Config (ZBar is not served): the configuration
 * constants the app passes to ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int ENABLE = 0;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
