// Stand-in for the OPC UA stack (not served): the directions of a browse.
package org.opcfoundation.ua.core;

public enum BrowseDirection { Forward, Inverse, Both }
