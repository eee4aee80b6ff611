/*
 * Receives callbacks from the CORBA interface and routes them into the OPC UA server. Calls with
 * request id zero are unsolicited: an empty event array is a heartbeat for the status monitor, and
 * a non-empty one carries data changes for the node manager. Any other id answers a browse, read
 * or write started with beginRequest. Its events are collected into a path-to-value map that
 * completes the async result from getRequestResult. The CORBA side can also switch all log4j
 * output on or off and force a service shutdown.
 */
package opc.ua.server.impl;

import com.hirschmann.common.utils.LogHelper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import opc.ua.server.corba.OpcEvent;
import opc.ua.server.corba.OpcServiceListenerPOA;
import opc.ua.server.corba.OpcValue;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.DenyAllFilter;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.transport.AsyncResult;
import org.opcfoundation.ua.transport.impl.AsyncResultImpl;

public class OpcUaServiceListener extends OpcServiceListenerPOA {

    /**
     * Pending answers keyed by request id, filled in when the response arrives.
     */
    private final Map<Integer, Map<String, OpcValue>> requests = new ConcurrentHashMap<Integer, Map<String, OpcValue>>();
    /**
     * Futures keyed by the same ids as requests; beginRequest adds both entries together.
     */
    private final Map<Integer, AsyncResultImpl<Map<String, OpcValue>>> results = new ConcurrentHashMap<Integer, AsyncResultImpl<Map<String,OpcValue>>>();

    private OpcUaNodeManager nodeManager;
    private OpcUaServerStatusMonitor serverStatusMonitor;
    /**
     * Initialised to construction time in milliseconds; only resetLatestTimestamp changes it here,
     * and volatile lets other threads read it.
     */
    private volatile long latestTimestampReceived = DateTime.currentTime().getTimeInMillis();

    private static final Logger LOGGER = Logger.getLogger(OpcUaServiceListener.class);
    private final OpcUaService serviceRef;

    public OpcUaServiceListener(OpcUaService serviceRef) {
        this.serviceRef = serviceRef;
    }

    @Override
    public void processOpcEvents(OpcEvent[] events, int requestId) {
        if (requestId == 0) {
            if (events.length == 0) {
                LOGGER.debug("Received a heart beat from the CORBA interface.");
                // No events received, so we do not need to notify the node manager
                serverStatusMonitor.notifyHeartBeat();
            } else {
                LOGGER.debug("Received a data change event from the CORBA interface.");
                nodeManager.notifyDataChanges(events);
            }
        } else {
            LOGGER.debug("Received a response to a browse/read/write call from the CORBA interface.");
            // The id must have been registered with beginRequest, since the map entry is used
            // without a check.
            final Map<String, OpcValue> req = requests.get(requestId);
            for (final OpcEvent event : events) {
                // If two events share a path, the later value replaces the earlier one.
                req.put(event.path, event.value);
            }
            // Both entries are dropped once answered, so getRequestResult must be called before
            // the request is sent.
            final AsyncResultImpl<Map<String, OpcValue>> result = results.remove(requestId);
            requests.remove(requestId);
            result.setResult(req);
        }
    }

    public void beginRequest(final int requestId) {
        results.put(requestId, new AsyncResultImpl<Map<String, OpcValue>>());
        requests.put(requestId, new HashMap<String, OpcValue>());
    }

    public AsyncResult<Map<String, OpcValue>> getRequestResult(final Integer requestId) {
        return results.get(requestId);
    }

    public void setNodeManager(final OpcUaNodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }

    protected OpcUaNodeManager getNodeManager() {
        return nodeManager;
    }

    public long getLatestTimestamp() {
        return latestTimestampReceived;
    }

    public void resetLatestTimestamp() {
        latestTimestampReceived = DateTime.currentTime().getTimeInMillis();
    }

    public void setServerStatusMonitor(final OpcUaServerStatusMonitor serverStatusMonitor) {
        this.serverStatusMonitor = serverStatusMonitor;
    }

    @Override
    public void setLoggingState(final boolean state) {
        if (!state) {
            // Logged before the deny filters are added, so this warning still reaches the
            // appenders.
            LOGGER.warn("OPC Server Logger goes down.");
        }

        LogHelper.setOutStreamsState(state);

        // Must also consider the root logger
        final List<Logger> loggers = Collections.list(LogManager.getCurrentLoggers());
        loggers.add(LogManager.getRootLogger());
        for (final Logger lgr : loggers) {
            final Enumeration en = lgr.getAllAppenders();
            while (en.hasMoreElements()) {
                final Appender current = (Appender) en.nextElement();
                if (state) {
                    // Removes every filter on the appender, not only the DenyAllFilter added when
                    // logging was switched off.
                    current.clearFilters();
                } else {
                    // Each call with false adds one more DenyAllFilter, which blocks every event
                    // until the filters are cleared.
                    current.addFilter(new DenyAllFilter());
                }
            }
        }

        // Logged after the filters are cleared, so the message is not denied.
        if (state) {
            LOGGER.info("OPC Server Logger wakes up.");
        }
    }

    @Override
    public void terminate() {
        LOGGER.info("Forced shutdown received  from the CORBA interface.");
        serviceRef.shutdown();
    }

}
