// Stand-in for the OPC UA server SDK (not served): a variable node.
package com.prosysopc.ua.nodes;

public interface UaVariable extends UaNode {
}
