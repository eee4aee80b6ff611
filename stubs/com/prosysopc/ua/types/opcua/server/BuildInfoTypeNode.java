// Stand-in for the OPC UA server SDK (not served): the server's build info.
package com.prosysopc.ua.types.opcua.server;

import org.opcfoundation.ua.builtintypes.DateTime;

public class BuildInfoTypeNode {
	public String manufacturerName, softwareVersion, buildNumber;
	public DateTime buildDate;

	public void setManufacturerName(String manufacturerName) { this.manufacturerName = manufacturerName; }

	public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }

	public void setBuildNumber(String buildNumber) { this.buildNumber = buildNumber; }

	public void setBuildDate(DateTime buildDate) { this.buildDate = buildDate; }
}
