// Stand-in for the OPC UA stack (not served): the standard nodes of namespace 0 that this server uses.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.NodeId;

public class Identifiers {
	public static final NodeId Boolean = new NodeId(0, 1), Int32 = new NodeId(0, 6), Double = new NodeId(0, 11),
			String = new NodeId(0, 12), Organizes = new NodeId(0, 35), HasTypeDefinition = new NodeId(0, 40),
			HasComponent = new NodeId(0, 47), FolderType = new NodeId(0, 61),
			BaseDataVariableType = new NodeId(0, 63), ObjectsFolder = new NodeId(0, 85);
}
