// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua.server;

public class UaServerException extends Exception {
	public UaServerException(String message) { super(message); }
}
