package opc.ua.server.impl;

import opc.ua.server.corba.OpcNode;
import opc.ua.server.corba.OpcValue;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.NodeClass;

/**
 * One node of the service: a folder (an OPC UA object) or a value (an OPC UA variable).
 * Two items are equal when they have the same path, so an item added again stands for the
 * earlier one.
 */
public class OpcUaDataItem
{
	private final NodeId parent;
	private final OpcNode node;
	private volatile OpcValue opcValue;

	/**
	 * @param parent ID of the parent node.
	 * @param node the node as the service describes it.
	 */
	public OpcUaDataItem(NodeId parent, OpcNode node)
	{
		this.parent = parent;
		this.node = node;
	}

	public String getPath()
	{
		return node.path;
	}

	public String getName()
	{
		return node.name;
	}

	public NodeId getParent()
	{
		return parent;
	}

	public NodeClass getNodeClass()
	{
		return node.folder ? NodeClass.Object : NodeClass.Variable;
	}

	public NodeId getTypeDefinition()
	{
		return node.folder ? Identifiers.FolderType : Identifiers.BaseDataVariableType;
	}

	/**
	 * @return the data type the service reported; String for any other type name.
	 */
	public NodeId getDataType()
	{
		switch (node.dataType)
		{
		case "Boolean":
			return Identifiers.Boolean;
		case "Int32":
			return Identifiers.Int32;
		case "Double":
			return Identifiers.Double;
		default:
			return Identifiers.String;
		}
	}

	public void setOpcValue(OpcValue opcValue)
	{
		this.opcValue = opcValue;
	}

	/**
	 * Fill the data value with the latest value, converted to the data type, or with a bad status
	 * while no value has come from the service.
	 */
	public void getDataValue(DataValue dataValue)
	{
		OpcValue current = opcValue;
		if (current == null)
		{
			dataValue.setStatusCode(StatusCode.BAD);
			return;
		}
		NodeId dataType = getDataType();
		Object value = current.value;
		if (dataType == Identifiers.Boolean)
		{
			value = Boolean.valueOf(current.value);
		}
		else if (dataType == Identifiers.Int32)
		{
			value = Integer.valueOf(current.value);
		}
		else if (dataType == Identifiers.Double)
		{
			value = Double.valueOf(current.value);
		}
		dataValue.setValue(new Variant(value));
		dataValue.setStatusCode(StatusCode.GOOD);
		dataValue.setSourceTimestamp(DateTime.fromMillis(current.timestamp));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof OpcUaDataItem && ((OpcUaDataItem) o).getPath().equals(getPath());
	}

	@Override
	public int hashCode()
	{
		return getPath().hashCode();
	}
}
