// Stand-in for the OPC UA stack (not served): a value of any built-in type.
package org.opcfoundation.ua.builtintypes;

public class Variant {
	private final Object value;

	public Variant(Object value) { this.value = value; }

	public Object getValue() { return value; }

	@Override
	public String toString() { return String.valueOf(value); }
}
