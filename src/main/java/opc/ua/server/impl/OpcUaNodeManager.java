/*
 * Exposes a path-addressed external OPC service as an OPC UA address space that is filled on
 * demand. Each node has a string NodeId whose value is the service path, and each known path is
 * cached as an OpcUaDataItem in dataItems. Items are added lazily by resolveDataItem, which
 * fetches a node together with its parent, and by getReferences, which registers the children of a
 * browsed node. Browse callbacks from the base NodeManager read names, classes, type definitions
 * and references from these items, while the monitored-item callbacks keep monitoredItems in step
 * and subscribe, change or unsubscribe the matching path at the service. Values arrive through
 * notifyDataChanges, and notifyServiceState refreshes every monitored path and pushes the current
 * values to all monitored items.
 */
package opc.ua.server.impl;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaReference;
import com.prosysopc.ua.nodes.UaReferenceType;
import com.prosysopc.ua.nodes.UaVariable;
import com.prosysopc.ua.server.BrowseContinuationPoint;
import com.prosysopc.ua.server.MonitoredDataItem;
import com.prosysopc.ua.server.MonitoredItem;
import com.prosysopc.ua.server.NodeManager;
import com.prosysopc.ua.server.ServiceContext;
import com.prosysopc.ua.server.Subscription;
import com.prosysopc.ua.server.UaServer;
import com.prosysopc.ua.types.opcua.FolderType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import opc.ua.server.corba.OpcEvent;
import opc.ua.server.corba.OpcNode;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.BrowseDirection;
import org.opcfoundation.ua.core.BrowseResultMask;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.NodeClass;
import org.opcfoundation.ua.core.ReferenceDescription;
import org.opcfoundation.ua.core.ViewDescription;

/**
 * OPC UA node manager, based on the Prosys NodeManager class.
 */
public class OpcUaNodeManager extends NodeManager
{
    private static Logger LOGGER = Logger.getLogger(OpcUaNodeManager.class);

    /**
     * Wrapper to access the OPC interface.
     */
    private final OpcUaService serviceWrapper;

    /**
     * Reference built on the fly from ids alone, for the references that getReferences reports.
     * Source and target are kept as ExpandedNodeIds, and the node accessors below return null.
     */
    public class HiVisionUaReference extends UaReference
    {
        private final NodeId referenceTypeId;
        private final ExpandedNodeId sourceId;
        private final ExpandedNodeId targetId;

        public HiVisionUaReference(ExpandedNodeId sourceId, ExpandedNodeId targetId, NodeId referenceType)
        {
            this.sourceId      = sourceId;
            this.targetId      = targetId;
            this.referenceTypeId = referenceType;
        }

        public HiVisionUaReference(NodeId sourceId, NodeId targetId, NodeId referenceType)
        {
            // Uses the enclosing manager's namespace table to turn plain NodeIds into
            // ExpandedNodeIds before delegating to the main constructor.
            this(getNamespaceTable().toExpandedNodeId(sourceId), getNamespaceTable().toExpandedNodeId(targetId), referenceType);
        }

        @Override
        public void delete()
        {
            // Deleting is not supported and throws an unchecked exception carrying the status code
            // name as its message.
            throw new RuntimeException("StatusCodes.Bad_NotImplemented");
        }

        @Override
        public boolean getIsInverse(NodeId nodeId)
        {
            // The source is checked first, so the given node is reported as forward (false) when
            // it is the source and as inverse (true) when it is the target; a self-reference
            // counts as forward. A node that is neither throws, and a failed id conversion is
            // wrapped in a RuntimeException.
            try {
                if (nodeId.equals(getNamespaceTable().toNodeId(sourceId)))
                    return false;
                if (nodeId.equals(getNamespaceTable().toNodeId(targetId)))
                    return true;
            } catch (ServiceResultException e) {
                throw new RuntimeException(e);
            }

            throw new RuntimeException("not a source nor target");
        }

        @Override
        public boolean getIsInverse(UaNode node)
        {
            return getIsInverse(node.getNodeId());
        }

        @Override
        public UaReferenceType getReferenceType()
        {
            try {
                // Resolves the type node through the server-wide node manager table and casts it;
                // a StatusException from the lookup is rethrown unchecked.
                return (UaReferenceType) getNodeManagerTable().getNode(getReferenceTypeId());
            } catch (StatusException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public NodeId getReferenceTypeId()
        {
            return referenceTypeId;
        }

        @Override
        public ExpandedNodeId getSourceId()
        {
            return sourceId;
        }

        @Override
        public UaNode getSourceNode()
        {
            return null;
        }

        @Override
        public ExpandedNodeId getTargetId()
        {
            return targetId;
        }

        @Override
        public UaNode getTargetNode()
        {
            return null;
        }
    }

    /**
     * Cache of known nodes keyed by service path, which is also the string value of their NodeId.
     * A put for an existing path replaces the earlier item object.
     */
    private final Map<String, OpcUaDataItem> dataItems = new ConcurrentSkipListMap<String, OpcUaDataItem>();

    /**
     *  List of currently monitored data items.
     *  List of subscriptions for each data item.
     *  Used for notifyDataChange from service listener and subscribe/unsubscribe to/from service.
     */    
    private final Map<OpcUaDataItem, Collection<MonitoredDataItem>> monitoredItems = new ConcurrentHashMap<OpcUaDataItem, Collection<MonitoredDataItem>>();

    /**
     * ID of the root node, which represents the hiVision namespace, not the real root node.
     */
    private ExpandedNodeId hiVisionRootNode;

    /**
     * OPC UA node manager constructor.
     * 
     * @param server OPC UA service.
     * @param namespaceUri HiVision namespace identifier.
     * @param serviceWrapper wrapper to access OPC interface.
     */
    public OpcUaNodeManager(UaServer server, String namespaceUri,
            final OpcUaService serviceWrapper)
    {
        super(server, namespaceUri);
        this.serviceWrapper = serviceWrapper;
        // The I/O manager gets both this manager and the service wrapper; notifyServiceState later
        // casts getIoManager() back to OpcUaIoManager.
        setIoManager(new OpcUaIoManager(this, serviceWrapper));

        // The root id's value is the service root path in this manager's namespace;
        // resolveDataItem compares against it so that the root is never resolved through a parent.
        hiVisionRootNode = new ExpandedNodeId(null, getNamespaceIndex(), serviceWrapper.getRootNode().path);
        try {
            FolderType objectsFolder = this.getNodeManagerTable().getNodeManagerRoot().getObjectsFolder();
            // The root item is registered up front with the Objects folder as its parent, so
            // getReferences on the root reports a HasComponent reference coming from the Objects
            // folder.
            this.addDataItem(objectsFolder.getNodeId(), serviceWrapper.getRootNode());

            // Links the standard Objects folder to the namespace root with Organizes, which makes
            // this namespace reachable when a client browses from Objects.
            objectsFolder.addReference(this.getNamespaceTable().toNodeId(hiVisionRootNode), Identifiers.Organizes, false);
        } catch (ServiceResultException e) {
            throw new RuntimeException(e);
        }
    }

    protected OpcUaService getServiceWrapper()
    {
        return serviceWrapper;
    }

    private String getNodeName(ExpandedNodeId nodeId)
    {
        // Falls back to the raw identifier text when the path is not cached, e.g. an unknown "a.b"
        // is named "a.b".
        String name = nodeId.getValue().toString();
        OpcUaDataItem dataItem = this.getDataItem(nodeId);
        if (dataItem != null)
        {
            name = dataItem.getName();
        }
        
        return name;
    }

    protected final void addDataItem(NodeId parent, OpcNode node)
    {
        // The item is keyed by node.path. Re-adding a path, as getReferences does on every browse,
        // swaps in a new object, while monitoredItems may still hold the old one as its key.
        dataItems.put(node.path, new OpcUaDataItem(parent, node));
    }

    protected OpcUaDataItem getDataItem(ExpandedNodeId nodeId)
    {
        // Only string identifiers are expected here; any other identifier type fails this cast
        // with a ClassCastException.
        String name = (String) nodeId.getValue();
        return dataItems.get(name);
    }

    protected OpcUaDataItem getDataItem(NodeId nodeId)
    {
        String name = (String) nodeId.getValue();
        
        return dataItems.get(name);
    }
    
    protected OpcUaDataItem getDataItem(String path)
    {
        return dataItems.get(path);
    }
    
    
    public NodeId getVariableDataType(NodeId nodeId, UaVariable variable)
            throws StatusException
    {
        // The data type comes from the cached item alone; the variable argument is not consulted.
        OpcUaDataItem item = getDataItem(nodeId);
        return item.getDataType();
    }

    
    public boolean hasNode(NodeId nodeId)
    {
        // Tries to resolve an unknown node from the service first, then checks the cache again, so
        // the answer reflects whether the service knows the path.
        if (getDataItem(nodeId) == null)
        {
            resolveDataItem(nodeId);
        }
        
        return getDataItem(nodeId) != null;
    }

    /**
     * Called by the service listener to notify the OPC UA server about data changes.
     * 
     * @param events new values.
     */
    protected void notifyDataChanges(OpcEvent[] events)
    {
        // Each event path is turned into this namespace's NodeId and looked up in the cache. The
        // new value is stored on the item before the monitored items for it are notified.
        for (OpcEvent event : events) {
            LOGGER.debug("notifyDataChanges for " + event.path);
            ExpandedNodeId nodeId = new ExpandedNodeId(null, getNamespaceIndex(), event.path);
            
            OpcUaDataItem dataItem = this.getDataItem(nodeId);
            dataItem.setOpcValue(event.value);
            this.notifyMonitoredDataItems(dataItem);
        }
    }

    /**
     * Notify all listeners of a single data item update event.
     * 
     * @param dataItem the updated data item.
     */
    private void notifyMonitoredDataItems(OpcUaDataItem dataItem)
    {
        // Only items with a monitored-item list are notified. One DataValue is filled once and
        // shared by every monitored item in the list.
        Collection<MonitoredDataItem> c = this.monitoredItems.get(dataItem);
        if (c != null) {
            DataValue dataValue = new DataValue();
            dataItem.getDataValue(dataValue);
            for (MonitoredDataItem item : c)
            {
                item.notifyDataChange(dataValue);
                LOGGER.debug("notifyDataChange: " + item.getNodeId() + ", " + dataValue.getValue().toString());
            }
        }
    }

    /**
     * Add new subscription.
     */
    @Override
    protected void afterCreateMonitoredDataItem(ServiceContext serviceContext, Subscription subscription, MonitoredDataItem item) {
        OpcUaDataItem dataItem = this.getDataItem(item.getNodeId());  
        // A client may monitor a node it never browsed, so the item is resolved from the service
        // when it is not cached.
        if (dataItem == null) {
            dataItem = this.resolveDataItem(item.getNodeId());
        }
        // computeIfAbsent creates the list atomically. The copy-on-write list lets the
        // notification loops iterate while items are added or removed.
        Collection<MonitoredDataItem> c = monitoredItems.computeIfAbsent(dataItem, k -> new CopyOnWriteArrayList<MonitoredDataItem>());
        c.add(item);
        LOGGER.debug("afterCreateMonitoredDataItem: nodeId=" + item.getNodeId() + " c.size()=" + c.size());
        
        String[] paths = { dataItem.getPath() };
        double interval = item.getSamplingInterval();
        // A negative sampling interval means the subscription's publishing interval is used
        // instead, e.g. -1 with a publishing interval of 1000 gives 1000 ms.
        if (interval < 0) {			// get subscription publishing interval
            interval = subscription.getPublishingInterval();
        }
        // The interval is truncated to whole milliseconds (250.7 becomes 250). The path is
        // subscribed on every create call, even when it is already monitored, and only the first
        // rejected node is logged.
        OpcNode[] invalidNodes = this.serviceWrapper.subscribe(paths, (long)interval);
        if (invalidNodes.length > 0) {
            LOGGER.warn(String.format("Failed to subscribe to path %s (invalid node).", invalidNodes[0].path));
        } else {
            LOGGER.debug(String.format("Subscribed to path %s with interval %f", dataItem.getPath(), interval));
        }
    }

    /**
     * Remove an existing subscription.
     */
    @Override
    protected void deleteMonitoredItem(ServiceContext serviceContext, Subscription subscription, MonitoredItem item)
            throws StatusException
    {
        OpcUaDataItem dataItem = this.getDataItem(item.getNodeId());        
        // Resolves the item the same way as on creation, so the path can still be found when it is
        // no longer cached.
        if (dataItem == null)
        {
            dataItem = this.resolveDataItem(item.getNodeId());
        }
        Collection<MonitoredDataItem> c = monitoredItems.get(dataItem);
        if (c != null)
        {
            LOGGER.debug("deleteMonitoredItem: collection size=" + c.size());
            c.remove(item);
            // An emptied list is dropped, so notifyServiceState refreshes only paths that are
            // still monitored, and the service is unsubscribed only when no item is left.
            if (c.isEmpty())
            {
                monitoredItems.remove(dataItem);
                LOGGER.debug("deleteMonitoredItem: monitoredItems size=" + monitoredItems.size());
            }
        }

        // This check also covers an item that never had a list, so the path is unsubscribed in
        // that case too.
        if (!monitoredItems.containsKey(dataItem))
        {
            String[] paths = { dataItem.getPath() };
            this.serviceWrapper.unsubscribe(paths);
            LOGGER.debug("Removed subscription to path " + dataItem.getPath());
        }
    }

    /**
     * Modify an existing subscription.
     */
    @Override
    protected void afterModifyMonitoredDataItem(ServiceContext serviceContext, Subscription subscription, MonitoredDataItem item)
    {
        // Listeners are fired before the new interval is forwarded to the service.
        this.fireAfterModifyMonitoredDataItem(serviceContext, subscription, item);
        OpcUaDataItem dataItem = this.getDataItem(item.getNodeId());
        // For a node that is not cached, no change is sent to the service.
        if (dataItem != null) {
	        String[] paths = { dataItem.getPath() };
	        double interval = item.getSamplingInterval();
	        if (interval < 0) {			// get subscription publishing interval
	            interval = subscription.getPublishingInterval();
	        }
	        // Uses the same negative-interval rule and truncation to milliseconds as subscription
	        // creation.
	        this.serviceWrapper.changeSubscription(paths, (long)interval);
        }
    }
    
    @Override
    protected QualifiedName getBrowseName(ExpandedNodeId nodeId, UaNode node)
    {
        // The browse name uses the item's name, or the path when the node is unknown, qualified
        // with this manager's namespace index.
        String name = this.getNodeName(nodeId);

        return new QualifiedName(this.getNamespaceIndex(), name);
    }

    @Override
    protected LocalizedText getDisplayName(ExpandedNodeId nodeId, UaNode targetNode, Locale locale)
    {
        String name = this.getNodeName(nodeId);

        // The display name is always locale-neutral, whatever locale the client asked for.
        return new LocalizedText(name, LocalizedText.NO_LOCALE);
    }

    @Override
    protected NodeClass getNodeClass(NodeId nodeId, UaNode node)
    {
        // Nodes that are not cached are reported as Variable.
        OpcUaDataItem dataItem = this.getDataItem(nodeId);
        if (dataItem != null)
        {
            return dataItem.getNodeClass();
        }        
        return NodeClass.Variable;
    }

    /**
     * Called when a client browses a node.
     * Resolves the data item of the node from the OPC interface if it is not
     * known yet, then browses the node as usual.
     */
    @Override
    protected BrowseContinuationPoint browseNode(ServiceContext serviceContext,
            List<ReferenceDescription> referenceDescriptions, NodeId nodeId,
            int maxReferences, BrowseDirection browseDirection, 
            NodeId referenceTypeId, Boolean includeSubTypes,
            QualifiedName browseName, 
            EnumSet<NodeClass> nodeClassSet, 
            EnumSet<BrowseResultMask> resultSet, ViewDescription viewDescription, int startIndex)
            throws ServiceException, StatusException
    {
        LOGGER.debug("OPCUA: Browse node ID=" + nodeId);

        // The item is resolved before delegating, so that the per-node callbacks below find it in
        // the cache.
        if (this.getDataItem(nodeId) == null)
        {
            resolveDataItem(nodeId);
        }
           
        return super.browseNode(serviceContext, referenceDescriptions, nodeId, maxReferences, 
                browseDirection, referenceTypeId, includeSubTypes, browseName, nodeClassSet, 
                resultSet, viewDescription, startIndex);
    }

    /**
     * Return the references of nodeId: from its parent, to its type definition
     * and to each of its child nodes.
     * The child nodes are registered as data items.
     */
    @Override
    protected UaReference[] getReferences(NodeId nodeId, UaNode node)
    {
        // The item is expected to be cached already; browseNode resolves it before browsing.
        OpcUaDataItem dataItem = this.getDataItem(nodeId);        
        LOGGER.debug("OPCUA: get references ID=" + nodeId + ", Node=" + dataItem.getPath());

        OpcNode[] childNodes = this.serviceWrapper.getChildren(dataItem.getPath());
        // The array holds the children plus two fixed entries. With 3 children it has 5: index 0
        // is the parent link, index 1 the type definition, and indices 2 to 4 the children.
        UaReference[] references = new UaReference[childNodes.length + 2];
        ExpandedNodeId dataItemId = new ExpandedNodeId(null, getNamespaceIndex(), dataItem.getPath());
        // The parent is the source and this node the target, so getIsInverse reports this
        // reference as inverse when it is seen from this node.
        references[0] = new HiVisionUaReference(
        		this.getNamespaceTable().toExpandedNodeId(dataItem.getParent()), dataItemId, Identifiers.HasComponent);
        references[1] = new HiVisionUaReference(dataItemId, 
        		this.getTypeDefinition(this.getNamespaceTable().toExpandedNodeId(nodeId), node), Identifiers.HasTypeDefinition);
        for (int i = 0; i < childNodes.length; ++i) {
            // Each child is cached with this node as its parent, so a later browse or subscription
            // on the child finds it without asking the service; a child that was already known is
            // replaced by a new item.
            this.addDataItem(nodeId, childNodes[i]);
            references[i + 2] = new HiVisionUaReference(dataItemId, 
                    new ExpandedNodeId(null, getNamespaceIndex(), childNodes[i].path), Identifiers.HasComponent);
        }
        
        return references;
    }

    protected OpcUaDataItem resolveDataItem(ExpandedNodeId nodeId)
    {
        String name = (String) nodeId.getValue();
        return resolveDataItem(name);
    }

    protected OpcUaDataItem resolveDataItem(NodeId nodeId)
    {
        String name = (String) nodeId.getValue();
        return resolveDataItem(name);
    }

    protected OpcUaDataItem resolveDataItem(String path)
    {
        // The root has no parent on the service side; its item is added in the constructor
        // instead.
        if (!path.equals(hiVisionRootNode.getValue()))
        {
            // Paths are dot-separated, and the parent is the part before the last dot, e.g.
            // "plant.line1.motor" gives "plant.line1". A path without a dot, or with a dot only at
            // position 0, is not resolved.
            int lastIndex = path.lastIndexOf(".");
            if (lastIndex > 0)
            {
                String parentPath = path.substring(0, lastIndex);
                String[] paths = { parentPath, path };
                // Parent and node are fetched in one call, and the result is read in request
                // order. When fewer than two nodes come back, nothing is cached.
                OpcNode[] opcNodes = this.serviceWrapper.resolveNodes(paths);
                if (opcNodes.length > 1)
                {
                    this.addDataItem(new NodeId(getNamespaceIndex(), opcNodes[0].path), opcNodes[1]);
                }
            }
        }

        // Returns null when the path could not be resolved and was not already cached.
        return getDataItem(path);
    }

    @Override
    protected ExpandedNodeId getTypeDefinition(ExpandedNodeId nodeId,
            UaNode node)
    {
        OpcUaDataItem dataItem = this.getDataItem(nodeId);
        return this.getNamespaceTable().toExpandedNodeId(dataItem.getTypeDefinition());
    }

    /**
     * Disconnect from OPC interface.
     */
    protected void disconnectFromService() {
        // The service is asked to stop first, then its thread is joined. An interrupt ends the
        // wait early and is only logged.
        serviceWrapper.shutdown();
        try {
			serviceWrapper.getThread().join();
		} catch (InterruptedException e) {
			LOGGER.warn("Service thread was interrupted.");
		}
    }

    /**
     * Notify OPC UA manager about new OPC interface state.
     * Refresh all data and send initial notifications to subscribed clients.
     * 
     * @param connected true if service is reachable, false otherwise.
     */
    public void notifyServiceState(boolean connected)
    {
    	OpcUaIoManager ioManager = (OpcUaIoManager) getIoManager();
    	Iterator<Map.Entry<OpcUaDataItem, Collection<MonitoredDataItem>>> it;
    	Map.Entry<OpcUaDataItem, Collection<MonitoredDataItem>> entry;
    	Collection<MonitoredDataItem> c;
    	List<String> paths = new ArrayList<String>();
    	OpcUaDataItem dataItem;
    	
    	// All monitored paths are collected first, so refresh is called once with the full list
    	// before any notification is sent.
    	for (it = monitoredItems.entrySet().iterator(); it.hasNext(); ) {
    		entry = it.next(); 
    		dataItem = entry.getKey();
    		paths.add(dataItem.getPath());
    	}
    	
    	ioManager.refresh(paths);
    	
    	for (it = monitoredItems.entrySet().iterator(); it.hasNext(); ) {
    		entry = it.next();
    		c = entry.getValue();
            if (c != null) {
            	// The registered item holds the refreshed value; the key may be an earlier item
            	// with the same path, replaced by a later browse.
            	dataItem = getDataItem(entry.getKey().getPath());
                // One DataValue is filled per path and shared by all monitored items of that path.
                DataValue dataValue = new DataValue();
                dataItem.getDataValue(dataValue);
                for (MonitoredDataItem item : c)
                {
                    item.notifyDataChange(dataValue);
                }
            }
    	}
    }
}
