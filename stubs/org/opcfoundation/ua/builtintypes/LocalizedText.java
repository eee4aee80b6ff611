// Stand-in for the OPC UA stack (not served): a text in a locale.
package org.opcfoundation.ua.builtintypes;

import java.util.Locale;

public class LocalizedText {
	public static final Locale NO_LOCALE = null;
	public final String text;
	public final Locale locale;

	public LocalizedText(String text, Locale locale) {
		this.text = text;
		this.locale = locale;
	}
}
