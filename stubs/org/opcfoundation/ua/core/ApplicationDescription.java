// Stand-in for the OPC UA stack (not served): the description of an application.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.LocalizedText;

/**
 * Unlike the stack's class, this stub has no discovery URLs and no getters.
 */
public class ApplicationDescription {
	public LocalizedText applicationName;
	public String applicationUri, productUri;
	public ApplicationType applicationType;

	public void setApplicationName(LocalizedText applicationName) { this.applicationName = applicationName; }

	public void setApplicationUri(String applicationUri) { this.applicationUri = applicationUri; }

	public void setProductUri(String productUri) { this.productUri = productUri; }

	public void setApplicationType(ApplicationType applicationType) { this.applicationType = applicationType; }
}
