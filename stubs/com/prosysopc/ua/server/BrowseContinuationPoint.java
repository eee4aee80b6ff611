// Stand-in for the OPC UA server SDK (not served): a browse's continuation (browses here end at once).
package com.prosysopc.ua.server;

public class BrowseContinuationPoint {
}
