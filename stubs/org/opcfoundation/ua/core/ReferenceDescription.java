// Stand-in for the OPC UA stack (not served): one reference of a browse result.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;

public class ReferenceDescription {
	public NodeId referenceTypeId;
	public boolean isForward;
	public ExpandedNodeId nodeId, typeDefinition;
	public QualifiedName browseName;
	public LocalizedText displayName;
	public NodeClass nodeClass;
}
