// Stand-in for the OPC UA stack (not served): a node's id, a namespace index and an identifier.
package org.opcfoundation.ua.builtintypes;

import java.util.Objects;

public class NodeId {
	private final int namespaceIndex;
	private final Object value;

	public NodeId(int namespaceIndex, Object value) {
		this.namespaceIndex = namespaceIndex;
		this.value = value;
	}

	public int getNamespaceIndex() { return namespaceIndex; }

	public Object getValue() { return value; }

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((NodeId) o).namespaceIndex == namespaceIndex
				&& value.equals(((NodeId) o).value);
	}

	@Override
	public int hashCode() { return Objects.hash(namespaceIndex, value); }

	@Override
	public String toString() { return "ns=" + namespaceIndex + ";" + value; }
}
