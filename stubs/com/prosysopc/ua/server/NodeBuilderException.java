// Stand-in for the OPC UA server SDK (not served): a failed call.
package com.prosysopc.ua.server;

public class NodeBuilderException extends Exception {
	public NodeBuilderException(String message) { super(message); }
}
