package opc.ua.server.impl;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import opc.ua.server.corba.OpcEvent;
import opc.ua.server.corba.OpcNode;
import opc.ua.server.corba.OpcService;
import opc.ua.server.corba.OpcServiceHelper;
import opc.ua.server.corba.OpcServiceListener;
import opc.ua.server.corba.OpcServiceListenerHelper;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Connection to the OPC service of the kernel over CORBA: the ORB, the listener the service
 * calls back, the status monitor that reconnects, the thread that runs the ORB, and the calls.
 * A call that fails marks the connection lost and gives an empty answer.
 */
public class OpcUaService
{
	private static final Logger LOGGER = Logger.getLogger(OpcUaService.class);

	/**
	 * Period (in seconds) of the status monitor.
	 */
	private static final long MONITOR_PERIOD = 5;

	private final String orbHost;
	private final int orbPort;
	private final String serviceId;
	private final String serviceKind;

	private ORB orb;
	private OpcUaServiceListener listener;
	private OpcServiceListener listenerRef;
	private ScheduledExecutorService monitorScheduler;
	private Thread thread;
	private volatile OpcService service;
	private volatile boolean connected;

	/**
	 * @param orbHost host of the naming service.
	 * @param orbPort port of the naming service.
	 * @param serviceId id of the service's name.
	 * @param serviceKind kind of the service's name.
	 */
	public OpcUaService(String orbHost, int orbPort, String serviceId, String serviceKind)
	{
		this.orbHost = orbHost;
		this.orbPort = orbPort;
		this.serviceId = serviceId;
		this.serviceKind = serviceKind;
	}

	/**
	 * Start the ORB with the listener and the status monitor, then try to connect.
	 */
	public void init()
	{
		Properties props = new Properties();
		props.setProperty("OAIAddr", "127.0.0.1");
		props.setProperty("jacorb.poa.queue_wait", "on");
		orb = ORB.init(new String[0], props);
		try
		{
			POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
			// One thread delivers the callbacks, so they arrive in the order they were sent.
			POA poa = rootPoa.create_POA("OpcServiceListener", rootPoa.the_POAManager(), new Policy[] {
					rootPoa.create_thread_policy(ThreadPolicyValue.SINGLE_THREAD_MODEL),
					rootPoa.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) });
			listener = new OpcUaServiceListener(this);
			listenerRef = OpcServiceListenerHelper.narrow(poa.servant_to_reference(listener));
			rootPoa.the_POAManager().activate();
		}
		catch (UserException e)
		{
			throw new IllegalStateException("Failed to start the service listener.", e);
		}

		OpcUaServerStatusMonitor monitor = new OpcUaServerStatusMonitor(this);
		listener.setServerStatusMonitor(monitor);
		monitor.beforeStartSchedule();
		monitorScheduler = Executors.newSingleThreadScheduledExecutor();
		monitorScheduler.scheduleWithFixedDelay(monitor, MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);

		try
		{
			connect();
		}
		catch (Exception e)
		{
			LOGGER.warn("Failed to connect to the service: " + e);
		}
	}

	/**
	 * Find the service through the naming service, register the listener and refresh the node
	 * manager, if there is one.
	 */
	public void connect() throws UserException
	{
		NamingContextExt naming = NamingContextExtHelper
				.narrow(orb.string_to_object("corbaloc::" + orbHost + ":" + orbPort + "/NameService"));
		service = OpcServiceHelper
				.narrow(naming.resolve(new NameComponent[] { new NameComponent(serviceId, serviceKind) }));
		service.registerListener(listenerRef);
		setConnected(true);
		LOGGER.info("Connected to the service.");
		OpcUaNodeManager nodeManager = listener.getNodeManager();
		if (nodeManager != null)
		{
			nodeManager.notifyServiceState(true);
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	/**
	 * Start the thread that runs the ORB, and so the listener.
	 */
	public void startOpcServiceListener()
	{
		thread = new Thread(orb::run, "OpcServiceListener");
		thread.start();
	}

	public Thread getThread()
	{
		return thread;
	}

	public OpcUaServiceListener getOpcServiceListener()
	{
		return listener;
	}

	/**
	 * Stop the status monitor and the ORB without waiting, so that the thread ends.
	 */
	public void shutdown()
	{
		monitorScheduler.shutdownNow();
		orb.shutdown(false);
	}

	public OpcNode getRootNode()
	{
		return call("getRootNode", OpcService::getRootNode, null);
	}

	public OpcNode[] getChildren(String path)
	{
		return call("getChildren", s -> s.getChildren(path), new OpcNode[0]);
	}

	public OpcNode[] resolveNodes(String[] paths)
	{
		return call("resolveNodes", s -> s.resolveNodes(paths), new OpcNode[0]);
	}

	/**
	 * @return the nodes that could not be subscribed.
	 */
	public OpcNode[] subscribe(String[] paths, long interval)
	{
		return call("subscribe", s -> s.subscribe(paths, interval), new OpcNode[0]);
	}

	public void unsubscribe(String[] paths)
	{
		call("unsubscribe", s -> {
			s.unsubscribe(paths);
			return true;
		}, false);
	}

	public void changeSubscription(String[] paths, long interval)
	{
		call("changeSubscription", s -> {
			s.changeSubscription(paths, interval);
			return true;
		}, false);
	}

	/**
	 * Ask for the values of the paths; the answer comes to the listener with the request id.
	 * 
	 * @return false if the call failed.
	 */
	public boolean read(String[] paths, int requestId)
	{
		return call("read", s -> {
			s.read(paths, requestId);
			return true;
		}, false);
	}

	/**
	 * Write the values; the answer comes to the listener with the request id.
	 * 
	 * @return false if the call failed.
	 */
	public boolean write(OpcEvent[] events, int requestId)
	{
		return call("write", s -> {
			s.write(events, requestId);
			return true;
		}, false);
	}

	private <T> T call(String name, Function<OpcService, T> call, T failed)
	{
		OpcService current = service;
		if (current != null)
		{
			try
			{
				return call.apply(current);
			}
			catch (SystemException e)
			{
				LOGGER.warn("Service call " + name + " failed: " + e);
			}
		}
		setConnected(false);
		return failed;
	}
}
