// Stand-in for the OPC UA server SDK (not served): the context of a client's call (none here).
package com.prosysopc.ua.server;

public class ServiceContext {
}
