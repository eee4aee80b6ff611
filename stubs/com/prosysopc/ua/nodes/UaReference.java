// Stand-in for the OPC UA server SDK (not served): a reference between two nodes.
package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;

public abstract class UaReference {
	public abstract void delete();

	public abstract boolean getIsInverse(NodeId nodeId);

	public abstract boolean getIsInverse(UaNode node);

	public abstract UaReferenceType getReferenceType();

	public abstract NodeId getReferenceTypeId();

	public abstract ExpandedNodeId getSourceId();

	public abstract UaNode getSourceNode();

	public abstract ExpandedNodeId getTargetId();

	public abstract UaNode getTargetNode();
}
