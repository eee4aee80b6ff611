// Stand-in for the OPC UA stack (not served): the view a browse runs in (always the whole address space here).
package org.opcfoundation.ua.core;

public class ViewDescription {
}
