// Stand-in for the OPC UA stack (not served): a point in time in milliseconds.
package org.opcfoundation.ua.builtintypes;

public class DateTime {
	private final long millis;

	public DateTime() { this(System.currentTimeMillis()); }

	private DateTime(long millis) { this.millis = millis; }

	public static DateTime currentTime() { return new DateTime(); }

	public static DateTime fromMillis(long millis) { return new DateTime(millis); }

	public long getTimeInMillis() { return millis; }
}
