// Stand-in for the OPC UA server SDK (not served): reads and writes the values of a node manager's variables.
package com.prosysopc.ua.server;

import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaVariable;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

public abstract class IoManager {
	/** Fills dataValue with the variable's value; false when it was not read. */
	protected abstract boolean readValue(ServiceContext serviceContext, NodeId nodeId, UaVariable node,
			DataValue dataValue) throws StatusException;

	/** Writes dataValue to the variable; false when it was not written. */
	protected abstract boolean writeValue(ServiceContext serviceContext, NodeId nodeId, UaVariable node,
			DataValue dataValue) throws StatusException;
}
