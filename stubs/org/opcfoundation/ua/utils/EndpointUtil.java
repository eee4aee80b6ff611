// Stand-in for the OPC UA stack (not served): endpoint helpers.
package org.opcfoundation.ua.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EndpointUtil {
	/** The addresses of every network interface of this machine. */
	public static Set<InetAddress> getInetAddresses() throws SocketException {
		Set<InetAddress> result = new HashSet<InetAddress>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			result.addAll(Collections.list(ni.getInetAddresses()));
		}
		return result;
	}
}
