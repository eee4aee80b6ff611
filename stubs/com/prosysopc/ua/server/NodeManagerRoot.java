// Stand-in for the OPC UA server SDK (not served): the standard nodes of namespace 0: the Objects folder and the server's status.
package com.prosysopc.ua.server;

import com.prosysopc.ua.types.opcua.FolderType;
import com.prosysopc.ua.types.opcua.server.BuildInfoTypeNode;

import org.opcfoundation.ua.core.Identifiers;

public class NodeManagerRoot {
	private final FolderType objectsFolder = new FolderType(Identifiers.ObjectsFolder);
	private final ServerData serverData = new ServerData();

	public FolderType getObjectsFolder() { return objectsFolder; }

	public ServerData getServerData() { return serverData; }

	public static class ServerData {
		private final ServerStatus serverStatus = new ServerStatus();

		public ServerStatus getServerStatusNode() { return serverStatus; }
	}

	public static class ServerStatus {
		private final BuildInfoTypeNode buildInfo = new BuildInfoTypeNode();

		public BuildInfoTypeNode getBuildInfoNode() { return buildInfo; }
	}
}
