// Stand-in for the OPC UA stack (not served): a failed service call.
package org.opcfoundation.ua.common;

public class ServiceResultException extends Exception {
	public ServiceResultException(String message) { super(message); }
}
