// Stand-in for the OPC UA server SDK (not served): what clients and servers share.
package com.prosysopc.ua;

public class UaApplication {
	public enum Protocol { OpcTcp, Https }
}
