// Stand-in for the OPC UA server SDK (not served): the server. It opens no endpoint: it keeps what is set, holds the
// namespaces and node managers, and its browse, read and write run the node managers' hooks.
package com.prosysopc.ua.server;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.PkiFileBasedCertificateValidator;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UaApplication;
import com.prosysopc.ua.nodes.UaNode;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.BrowseDirection;
import org.opcfoundation.ua.core.BrowseResultMask;
import org.opcfoundation.ua.core.NodeClass;
import org.opcfoundation.ua.core.ReferenceDescription;
import org.opcfoundation.ua.core.UserTokenPolicy;
import org.opcfoundation.ua.transport.security.HttpsSecurityPolicy;
import org.opcfoundation.ua.transport.security.SecurityMode;

public class UaServer {
	public final Map<UaApplication.Protocol, Integer> ports = new EnumMap<>(UaApplication.Protocol.class);
	public final List<UserTokenPolicy> userTokenPolicies = new ArrayList<>();
	public PkiFileBasedCertificateValidator certificateValidator;
	public String serverName;
	public Set<InetAddress> bindAddresses;
	public ApplicationIdentity applicationIdentity;
	public SecurityMode[] securityModes;
	public volatile boolean running;
	private final HttpsSettings httpsSettings = new HttpsSettings();
	private final SessionManager sessionManager = new SessionManager();
	private final SubscriptionManager subscriptionManager = new SubscriptionManager();
	private final NamespaceTable namespaceTable = new NamespaceTable();
	private final NodeManagerTable nodeManagerTable = new NodeManagerTable();
	private final List<NodeManager> nodeManagers = new ArrayList<>();
	private NodeManagerRoot nodeManagerRoot;

	public void setCertificateValidator(PkiFileBasedCertificateValidator validator) { certificateValidator = validator; }

	public void setPort(UaApplication.Protocol protocol, int port) { ports.put(protocol, port); }

	public void setServerName(String serverName) { this.serverName = serverName; }

	public void setBindAddresses(Set<InetAddress> bindAddresses) { this.bindAddresses = bindAddresses; }

	public void setApplicationIdentity(ApplicationIdentity identity) { applicationIdentity = identity; }

	public void setSecurityModes(SecurityMode[] securityModes) { this.securityModes = securityModes; }

	public void addUserTokenPolicy(UserTokenPolicy policy) { userTokenPolicies.add(policy); }

	public HttpsSettings getHttpsSettings() { return httpsSettings; }

	public SessionManager getSessionManager() { return sessionManager; }

	public SubscriptionManager getSubscriptionManager() { return subscriptionManager; }

	public NamespaceTable getNamespaceTable() { return namespaceTable; }

	public NodeManagerTable getNodeManagerTable() { return nodeManagerTable; }

	public NodeManagerRoot getNodeManagerRoot() { return nodeManagerRoot; }

	/** Creates the standard nodes; before this no node manager may be added. */
	public void init() {
		nodeManagerRoot = new NodeManagerRoot();
		nodeManagers.add(null);
	}

	/**
	 * Only marks the server running: no endpoint is opened, whereas the SDK's start binds the
	 * configured ports and begins serving clients.
	 */
	public void start() throws UaServerException {
		if (nodeManagerRoot == null) {
			throw new UaServerException("Server not initialized");
		}
		running = true;
	}

	/**
	 * Ignores the delay and the reason and stops at once, whereas the SDK tells connected clients
	 * the reason and waits the given seconds.
	 */
	public void shutdown(int delaySeconds, LocalizedText reason) { running = false; }

	synchronized int addNodeManager(String namespaceUri, NodeManager nodeManager) {
		nodeManagers.add(nodeManager);
		return nodeManagers.size() - 1;
	}

	synchronized NodeManager getNodeManager(NodeId nodeId) throws StatusException {
		int index = nodeId.getNamespaceIndex();
		// Index 0 is rejected here, so namespace 0 nodes cannot be browsed, read or written
		// through this stub, whereas the SDK serves them through its root node manager.
		if (index <= 0 || index >= nodeManagers.size()) {
			throw new StatusException("Bad_NodeIdUnknown: " + nodeId);
		}
		return nodeManagers.get(index);
	}

	/** A client's browse of a node: all its references. */
	public List<ReferenceDescription> browse(NodeId nodeId) throws ServiceException, StatusException {
		List<ReferenceDescription> result = new ArrayList<>();
		getNodeManager(nodeId).browseNode(null, result, nodeId, 0, BrowseDirection.Both, null, true, null,
				EnumSet.allOf(NodeClass.class), EnumSet.allOf(BrowseResultMask.class), null, 0);
		return result;
	}

	/** A client's read of a variable's value. */
	public DataValue read(NodeId nodeId) {
		DataValue dataValue = new DataValue();
		try {
			NodeManager nodeManager = getNodeManager(nodeId);
			if (nodeManager.hasNode(nodeId) && nodeManager.getIoManager().readValue(null, nodeId, null, dataValue)) {
				return dataValue;
			}
		} catch (StatusException e) {
			// answered below
		}
		dataValue.setStatusCode(StatusCode.BAD);
		return dataValue;
	}

	/** A client's write of a variable's value. */
	public StatusCode write(NodeId nodeId, DataValue dataValue) {
		try {
			NodeManager nodeManager = getNodeManager(nodeId);
			if (nodeManager.hasNode(nodeId) && nodeManager.getIoManager().writeValue(null, nodeId, null, dataValue)) {
				return StatusCode.GOOD;
			}
		} catch (StatusException e) {
			// answered below
		}
		return StatusCode.BAD;
	}

	public class NodeManagerTable {
		public NodeManagerRoot getNodeManagerRoot() { return nodeManagerRoot; }

		/** The standard nodes held here are the Objects folder alone. */
		public UaNode getNode(NodeId nodeId) throws StatusException {
			// Only the Objects folder is found here, whereas the SDK's table resolves every
			// standard node and the nodes of all node managers.
			if (nodeManagerRoot != null && nodeManagerRoot.getObjectsFolder().getNodeId().equals(nodeId)) {
				return nodeManagerRoot.getObjectsFolder();
			}
			throw new StatusException("Bad_NodeIdUnknown: " + nodeId);
		}
	}

	/** Expanded node ids here carry their namespace index, so the two forms convert directly. */
	public static class NamespaceTable {
		public ExpandedNodeId toExpandedNodeId(NodeId nodeId) {
			return new ExpandedNodeId(null, nodeId.getNamespaceIndex(), nodeId.getValue());
		}

		public NodeId toNodeId(ExpandedNodeId nodeId) throws ServiceResultException {
			return new NodeId(nodeId.getNamespaceIndex(), nodeId.getValue());
		}
	}

	public static class HttpsSettings {
		public HttpsSecurityPolicy[] httpsSecurityPolicies;
		public PkiFileBasedCertificateValidator certificateValidator;

		public void setHttpsSecurityPolicies(HttpsSecurityPolicy[] policies) { httpsSecurityPolicies = policies; }

		public void setCertificateValidator(PkiFileBasedCertificateValidator validator) { certificateValidator = validator; }
	}

	public static class SessionManager {
		public int maxSessionCount;
		public double maxSessionTimeout;

		public void setMaxSessionCount(int count) { maxSessionCount = count; }

		public void setMaxSessionTimeout(double timeout) { maxSessionTimeout = timeout; }
	}

	public static class SubscriptionManager {
		public int maxSubscriptionCount;

		public void setMaxSubscriptionCount(int count) { maxSubscriptionCount = count; }
	}
}
