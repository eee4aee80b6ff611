// Stand-in for the OPC UA stack (not served): the TLS policies of the HTTPS transport.
package org.opcfoundation.ua.transport.security;

public enum HttpsSecurityPolicy {
	TLS_1_2, TLS_1_3;

	public static final HttpsSecurityPolicy[] ALL = values();
}
