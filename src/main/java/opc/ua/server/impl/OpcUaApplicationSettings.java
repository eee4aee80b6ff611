/*
 * Loads a Java properties file into one Properties table and gives each setting through a getter
 * that looks up a fixed key. load must run first; before it, or for an absent key, the String
 * getters return null.
 */
package opc.ua.server.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the OPC UA server, loaded from a properties file.
 */
public class OpcUaApplicationSettings
{
	private final Properties properties = new Properties();

	/**
	 * Load the settings.
	 * 
	 * @param fileName name of the properties file.
	 * @throws IOException if the file cannot be read.
	 */
	public void load(String fileName) throws IOException
	{
		// Try-with-resources closes the stream even when parsing fails; a missing file throws
		// FileNotFoundException, which is an IOException.
		try (InputStream in = new FileInputStream(fileName))
		{
			// A second load adds to and overwrites the keys already held rather than clearing
			// them.
			properties.load(in);
		}
	}

	public String getApplicationName()
	{
		return properties.getProperty("applicationName");
	}

	public String getVendorName()
	{
		return properties.getProperty("vendorName");
	}

	public String getVendorUrl()
	{
		return properties.getProperty("vendorUrl");
	}

	public int getPort()
	{
		// An absent or non-numeric value makes parseInt throw NumberFormatException; the same
		// holds for httpsPort and orbPort.
		return Integer.parseInt(properties.getProperty("port"));
	}

	public int getHttpsPort()
	{
		return Integer.parseInt(properties.getProperty("httpsPort"));
	}

	public String getIssuerName()
	{
		return properties.getProperty("issuerName");
	}

	public String getPrivateKeyPassword()
	{
		return properties.getProperty("privateKeyPassword");
	}

	public String getOrbHost()
	{
		return properties.getProperty("orbHost");
	}

	public int getOrbPort()
	{
		return Integer.parseInt(properties.getProperty("orbPort"));
	}

	public String getServiceId()
	{
		return properties.getProperty("serviceId");
	}

	public String getServiceKind()
	{
		return properties.getProperty("serviceKind");
	}

	public String getAddressSpaceUrl()
	{
		return properties.getProperty("addressSpaceUrl");
	}
}
