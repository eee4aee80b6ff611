// Stand-in for the OPC UA stack (not served): the message security modes.
package org.opcfoundation.ua.transport.security;

public enum SecurityMode {
	NONE, SIGN, SIGN_AND_ENCRYPT;

	public static final SecurityMode[] ALL = values();
}
