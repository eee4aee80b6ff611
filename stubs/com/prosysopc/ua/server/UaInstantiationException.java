// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua.server;

public class UaInstantiationException extends Exception {
	public UaInstantiationException(String message) { super(message); }
}
