// Stand-in for the OPC UA stack (not served): the fields a browse result may hold.
package org.opcfoundation.ua.core;

public enum BrowseResultMask { ReferenceTypeId, IsForward, NodeClass, BrowseName, DisplayName, TypeDefinition }
