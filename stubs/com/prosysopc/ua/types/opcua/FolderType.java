// Stand-in for the OPC UA server SDK (not served): a folder node that keeps its references.
package com.prosysopc.ua.types.opcua;

import com.prosysopc.ua.nodes.UaNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.core.ReferenceDescription;

public class FolderType implements UaNode {
	private final NodeId nodeId;
	public final List<ReferenceDescription> references = new CopyOnWriteArrayList<ReferenceDescription>();

	public FolderType(NodeId nodeId) { this.nodeId = nodeId; }

	@Override
	public NodeId getNodeId() { return nodeId; }

	public void addReference(NodeId target, NodeId referenceTypeId, boolean isInverse) {
		ReferenceDescription reference = new ReferenceDescription();
		reference.nodeId = new ExpandedNodeId(null, target.getNamespaceIndex(), target.getValue());
		reference.referenceTypeId = referenceTypeId;
		reference.isForward = !isInverse;
		references.add(reference);
	}
}
