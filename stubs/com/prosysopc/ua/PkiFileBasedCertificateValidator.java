// Stand-in for the OPC UA server SDK (not served): the certificate store; nothing is checked or written here.
package com.prosysopc.ua;

import java.io.File;

public class PkiFileBasedCertificateValidator {
	public File getBaseDir() { return new File("PKI", "CA"); }
}
