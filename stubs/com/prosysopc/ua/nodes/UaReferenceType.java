// Stand-in for the OPC UA server SDK (not served): a reference type node.
package com.prosysopc.ua.nodes;

public interface UaReferenceType extends UaNode {
}
