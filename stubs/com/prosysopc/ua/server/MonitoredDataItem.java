// Stand-in for the OPC UA server SDK (not served): a monitored value; the notifications wait in a queue for the client.
package com.prosysopc.ua.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

public class MonitoredDataItem extends MonitoredItem {
	double samplingInterval;
	public final BlockingQueue<DataValue> notifications = new LinkedBlockingQueue<DataValue>();

	MonitoredDataItem(NodeId nodeId, double samplingInterval) {
		super(nodeId);
		this.samplingInterval = samplingInterval;
	}

	public double getSamplingInterval() { return samplingInterval; }

	public void notifyDataChange(DataValue dataValue) { notifications.add(dataValue); }
}
