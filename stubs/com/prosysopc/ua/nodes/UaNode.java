// Stand-in for the OPC UA server SDK (not served): a node of the address space.
package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.NodeId;

public interface UaNode {
	NodeId getNodeId();
}
