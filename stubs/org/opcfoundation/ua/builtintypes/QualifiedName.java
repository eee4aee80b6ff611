// Stand-in for the OPC UA stack (not served): a name within a namespace.
package org.opcfoundation.ua.builtintypes;

public class QualifiedName {
	public final int namespaceIndex;
	public final String name;

	public QualifiedName(int namespaceIndex, String name) {
		this.namespaceIndex = namespaceIndex;
		this.name = name;
	}
}
