// Stand-in for the OPC UA stack (not served): a value with its status and source timestamp.
package org.opcfoundation.ua.builtintypes;

public class DataValue {
	private Variant value;
	private StatusCode statusCode = StatusCode.GOOD;
	private DateTime sourceTimestamp;

	public Variant getValue() { return value; }

	public void setValue(Variant value) { this.value = value; }

	public StatusCode getStatusCode() { return statusCode; }

	public void setStatusCode(StatusCode statusCode) { this.statusCode = statusCode; }

	public DateTime getSourceTimestamp() { return sourceTimestamp; }

	public void setSourceTimestamp(DateTime sourceTimestamp) { this.sourceTimestamp = sourceTimestamp; }
}
