// Stand-in for the OPC UA stack (not served): the classes of a node.
package org.opcfoundation.ua.core;

public enum NodeClass { Object, Variable, Method, ObjectType, VariableType, ReferenceType, DataType, View }
