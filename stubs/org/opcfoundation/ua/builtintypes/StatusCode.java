// Stand-in for the OPC UA stack (not served): the status of a value or a call.
package org.opcfoundation.ua.builtintypes;

public class StatusCode {
	public static final StatusCode GOOD = new StatusCode(0);
	public static final StatusCode BAD = new StatusCode(0x80000000L);
	private final long value;

	public StatusCode(long value) { this.value = value; }

	public boolean isGood() { return (value & 0xC0000000L) == 0; }
}
