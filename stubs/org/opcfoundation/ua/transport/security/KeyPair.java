// Stand-in for the OPC UA stack (not served): a certificate with its private key, named by its subject only.
package org.opcfoundation.ua.transport.security;

public class KeyPair {
	public final String subject;

	public KeyPair(String subject) { this.subject = subject; }
}
