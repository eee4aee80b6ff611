// Stand-in for the OPC UA server SDK (not served): the application's certificates, named by their subjects only.
package com.prosysopc.ua;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.KeyPair;

public class ApplicationIdentity {
	public final KeyPair certificate;
	public KeyPair httpsCertificate;

	private ApplicationIdentity(KeyPair certificate) { this.certificate = certificate; }

	/**
	 * Unlike the SDK, which loads or creates certificate files, these methods write nothing and
	 * build each KeyPair from one name, ignoring the other arguments.
	 */
	public static KeyPair loadOrCreateIssuerCertificate(String issuerName, File privatePath, String password,
			int daysValid, boolean renew) {
		return new KeyPair(issuerName);
	}

	public static ApplicationIdentity loadOrCreateCertificate(ApplicationDescription description,
			String organisation, String password, File privatePath, KeyPair issuer, int[] keySizes,
			boolean enableRenew, String[] hostNames) {
		return new ApplicationIdentity(new KeyPair(description.applicationUri));
	}

	public static KeyPair loadOrCreateHttpsCertificate(ApplicationDescription description, String hostName,
			String password, KeyPair issuer, File privatePath, boolean enableRenew) {
		return new KeyPair(hostName);
	}

	public static String getActualHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	public void setHttpsCertificate(KeyPair httpsCertificate) { this.httpsCertificate = httpsCertificate; }
}
