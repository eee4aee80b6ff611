// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua;

public class ServiceException extends Exception {
	public ServiceException(String message) { super(message); }
}
