package opc.ua.server.impl;

import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaVariable;
import com.prosysopc.ua.server.IoManager;
import com.prosysopc.ua.server.ServiceContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import opc.ua.server.corba.OpcEvent;
import opc.ua.server.corba.OpcValue;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.transport.AsyncResult;

/**
 * Reads and writes the values of the node manager's variables through the service. Each call
 * opens a request on the listener under a fresh request id and waits for the service's answer.
 */
public class OpcUaIoManager extends IoManager
{
	private static final Logger LOGGER = Logger.getLogger(OpcUaIoManager.class);

	/**
	 * Time (in milliseconds) to wait for the answer to a request.
	 */
	private static final long REQUEST_TIMEOUT = 5000;

	/**
	 * Last request id; 0 is kept for heart beats and data changes.
	 */
	private static final AtomicInteger lastRequestId = new AtomicInteger();

	private final OpcUaNodeManager nodeManager;
	private final OpcUaService serviceWrapper;

	public OpcUaIoManager(OpcUaNodeManager nodeManager, OpcUaService serviceWrapper)
	{
		this.nodeManager = nodeManager;
		this.serviceWrapper = serviceWrapper;
	}

	@Override
	protected boolean readValue(ServiceContext serviceContext, NodeId nodeId, UaVariable node, DataValue dataValue)
			throws StatusException
	{
		OpcUaDataItem dataItem = nodeManager.getDataItem(nodeId);
		String[] paths = { dataItem.getPath() };
		dataItem.setOpcValue(request(requestId -> serviceWrapper.read(paths, requestId)).get(paths[0]));
		dataItem.getDataValue(dataValue);
		return true;
	}

	@Override
	protected boolean writeValue(ServiceContext serviceContext, NodeId nodeId, UaVariable node, DataValue dataValue)
			throws StatusException
	{
		OpcUaDataItem dataItem = nodeManager.getDataItem(nodeId);
		OpcValue value = new OpcValue(String.valueOf(dataValue.getValue().getValue()),
				DateTime.currentTime().getTimeInMillis());
		OpcEvent[] events = { new OpcEvent(dataItem.getPath(), value) };
		dataItem.setOpcValue(request(requestId -> serviceWrapper.write(events, requestId)).get(dataItem.getPath()));
		return true;
	}

	/**
	 * Read the values of the paths in one request and set them to their data items.
	 */
	public void refresh(List<String> paths)
	{
		String[] pathArray = paths.toArray(new String[0]);
		try
		{
			Map<String, OpcValue> values = request(requestId -> serviceWrapper.read(pathArray, requestId));
			for (Map.Entry<String, OpcValue> entry : values.entrySet())
			{
				nodeManager.getDataItem(entry.getKey()).setOpcValue(entry.getValue());
			}
		}
		catch (StatusException e)
		{
			LOGGER.warn("Refresh failed: " + e.getMessage());
		}
	}

	/**
	 * Open a request, make the call and wait for the answer.
	 * 
	 * @param call the service call with the request id; false when it failed.
	 * @return the values of the answer by path.
	 */
	private Map<String, OpcValue> request(IntPredicate call) throws StatusException
	{
		int requestId = lastRequestId.incrementAndGet();
		OpcUaServiceListener listener = serviceWrapper.getOpcServiceListener();
		listener.beginRequest(requestId);
		AsyncResult<Map<String, OpcValue>> result = listener.getRequestResult(requestId);
		if (!call.test(requestId))
		{
			throw new StatusException("Bad_CommunicationError");
		}
		try
		{
			return result.waitForResult(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (ServiceResultException e)
		{
			LOGGER.warn("No answer to request " + requestId + ": " + e.getMessage());
			throw new StatusException("Bad_Timeout");
		}
	}
}
