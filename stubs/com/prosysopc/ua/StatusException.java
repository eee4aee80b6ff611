// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua;

public class StatusException extends Exception {
	public StatusException(String message) { super(message); }
}
