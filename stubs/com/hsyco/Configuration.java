/*
 * Stand-in for the server's configuration: the two log switches that the plug-in reads, set from
 * the system properties "verboseLog" and "eventsLog" (both off by default).
 */
package com.hsyco;

public class Configuration {
	public static boolean verboseLog = Boolean.getBoolean("verboseLog");
	public static boolean eventsLog = Boolean.getBoolean("eventsLog");
}
