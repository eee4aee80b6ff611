package opc.ua.server.impl;

/**
 * Starts the OPC UA server with the settings file named as the first argument (default
 * server.properties) and shuts it down when the service thread ends.
 */
public class OpcUaServerMain
{
	public static void main(String[] args) throws Exception
	{
		OpcUaServer server = new OpcUaServer();
		server.initialize(args.length > 0 ? args[0] : OpcUaServer.DEFAULT_CONFIG_FILE);
		server.run();
		server.nodeManager.getServiceWrapper().getThread().join();
		server.shutdown();
	}
}
