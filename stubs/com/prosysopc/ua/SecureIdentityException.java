// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua;

public class SecureIdentityException extends Exception {
	public SecureIdentityException(String message) { super(message); }
}
