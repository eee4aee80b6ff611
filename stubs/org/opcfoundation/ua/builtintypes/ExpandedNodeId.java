// Stand-in for the OPC UA stack (not served): a node id that may name its namespace by URI (unused here).
package org.opcfoundation.ua.builtintypes;

public class ExpandedNodeId extends NodeId {
	public ExpandedNodeId(String namespaceUri, int namespaceIndex, Object value) {
		super(namespaceIndex, value);
	}
}
