// Stand-in for the OPC UA stack (not served): the kinds of application.
package org.opcfoundation.ua.core;

public enum ApplicationType { Server, Client }
