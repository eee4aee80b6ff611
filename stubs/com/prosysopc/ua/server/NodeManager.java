// Stand-in for the OPC UA server SDK (not served): the base of a node manager, the host of one namespace's nodes.
package com.prosysopc.ua.server;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaReference;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.core.BrowseDirection;
import org.opcfoundation.ua.core.BrowseResultMask;
import org.opcfoundation.ua.core.NodeClass;
import org.opcfoundation.ua.core.ReferenceDescription;
import org.opcfoundation.ua.core.ViewDescription;

public abstract class NodeManager {
	private final UaServer server;
	private final int namespaceIndex;
	private IoManager ioManager;

	public NodeManager(UaServer server, String namespaceUri) {
		this.server = server;
		this.namespaceIndex = server.addNodeManager(namespaceUri, this);
	}

	public int getNamespaceIndex() { return namespaceIndex; }

	public UaServer.NamespaceTable getNamespaceTable() { return server.getNamespaceTable(); }

	public UaServer.NodeManagerTable getNodeManagerTable() { return server.getNodeManagerTable(); }

	public IoManager getIoManager() { return ioManager; }

	public void setIoManager(IoManager ioManager) { this.ioManager = ioManager; }

	public abstract boolean hasNode(NodeId nodeId);

	protected abstract UaReference[] getReferences(NodeId nodeId, UaNode node);

	protected abstract QualifiedName getBrowseName(ExpandedNodeId nodeId, UaNode node);

	protected abstract LocalizedText getDisplayName(ExpandedNodeId nodeId, UaNode node, Locale locale);

	protected abstract NodeClass getNodeClass(NodeId nodeId, UaNode node);

	protected abstract ExpandedNodeId getTypeDefinition(ExpandedNodeId nodeId, UaNode node);

	protected abstract void afterCreateMonitoredDataItem(ServiceContext serviceContext, Subscription subscription,
			MonitoredDataItem item);

	protected abstract void afterModifyMonitoredDataItem(ServiceContext serviceContext, Subscription subscription,
			MonitoredDataItem item);

	protected abstract void deleteMonitoredItem(ServiceContext serviceContext, Subscription subscription,
			MonitoredItem item) throws StatusException;

	/** Tells the listeners of this manager; the stand-in has none. */
	protected void fireAfterModifyMonitoredDataItem(ServiceContext serviceContext, Subscription subscription,
			MonitoredDataItem item) {
	}

	/**
	 * Adds a description of each of the node's references; the names, class and type definition
	 * are filled for targets in this manager's namespace. Every reference fits in one answer.
	 */
	protected BrowseContinuationPoint browseNode(ServiceContext serviceContext,
			List<ReferenceDescription> referenceDescriptions, NodeId nodeId, int maxReferences,
			BrowseDirection browseDirection, NodeId referenceTypeId, Boolean includeSubTypes,
			QualifiedName browseName, EnumSet<NodeClass> nodeClassSet, EnumSet<BrowseResultMask> resultSet,
			ViewDescription viewDescription, int startIndex) throws ServiceException, StatusException {
		// Unlike the SDK, which filters by browse direction, reference type, node class and view
		// and splits long results by maxReferences and startIndex, this stub ignores those
		// arguments, passes a null node to getReferences and lists every reference of the node.
		for (UaReference reference : getReferences(nodeId, null)) {
			ReferenceDescription description = new ReferenceDescription();
			description.referenceTypeId = reference.getReferenceTypeId();
			description.isForward = !reference.getIsInverse(nodeId);
			ExpandedNodeId target = description.isForward ? reference.getTargetId() : reference.getSourceId();
			description.nodeId = target;
			if (target.getNamespaceIndex() == namespaceIndex) {
				description.browseName = getBrowseName(target, null);
				description.displayName = getDisplayName(target, null, Locale.ENGLISH);
				description.nodeClass = getNodeClass(target, null);
				description.typeDefinition = getTypeDefinition(target, null);
			}
			referenceDescriptions.add(description);
		}
		return null;
	}
}
