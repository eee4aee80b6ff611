// Stand-in for the OPC UA server SDK (not served): a client's subscription; its calls run the node manager's monitored-item hooks.
package com.prosysopc.ua.server;

import com.prosysopc.ua.StatusException;

import org.opcfoundation.ua.builtintypes.NodeId;

public class Subscription {
	private final UaServer server;
	private final double publishingInterval;

	public Subscription(UaServer server, double publishingInterval) {
		this.server = server;
		this.publishingInterval = publishingInterval;
	}

	public double getPublishingInterval() { return publishingInterval; }

	public MonitoredDataItem createMonitoredDataItem(NodeId nodeId, double samplingInterval) throws StatusException {
		NodeManager nodeManager = server.getNodeManager(nodeId);
		if (!nodeManager.hasNode(nodeId)) {
			throw new StatusException("Bad_NodeIdUnknown: " + nodeId);
		}
		MonitoredDataItem item = new MonitoredDataItem(nodeId, samplingInterval);
		// The hook gets a null service context here, whereas the SDK's server passes the calling
		// client's context.
		nodeManager.afterCreateMonitoredDataItem(null, this, item);
		return item;
	}

	public void modifyMonitoredDataItem(MonitoredDataItem item, double samplingInterval) throws StatusException {
		item.samplingInterval = samplingInterval;
		server.getNodeManager(item.getNodeId()).afterModifyMonitoredDataItem(null, this, item);
	}

	public void deleteMonitoredItem(MonitoredItem item) throws StatusException {
		server.getNodeManager(item.getNodeId()).deleteMonitoredItem(null, this, item);
	}
}
