// Stand-in for the OPC UA server SDK (not served): an item of a subscription.
package com.prosysopc.ua.server;

import org.opcfoundation.ua.builtintypes.NodeId;

public class MonitoredItem {
	private final NodeId nodeId;

	MonitoredItem(NodeId nodeId) { this.nodeId = nodeId; }

	public NodeId getNodeId() { return nodeId; }
}
