/*
 * Runs an OPC UA server against an OpcKernelStandIn reached over CORBA and checks startup,
 * browsing, path lookup, reads, writes, subscriptions, reconnection, the logging switch and
 * termination. Before each test a free loopback port is found, the kernel is started on it with
 * three values, and a settings file pointing the server at that port is written and loaded. Tests
 * call the server's SDK object and node manager directly and compare with what the kernel recorded
 * in its values, subscriptions and listener fields.
 */
package opc.ua.server.impl;

import static org.junit.Assert.*;

import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.server.MonitoredDataItem;
import com.prosysopc.ua.server.Subscription;
import com.prosysopc.ua.server.UaServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kernel.OpcKernelStandIn;
import opc.ua.server.corba.OpcEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.NodeClass;
import org.opcfoundation.ua.core.ReferenceDescription;

public class OpcUaServerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * The server looks up the naming service at orbHost and this port, so the kernel is started on
	 * the same port.
	 */
	private int orbPort;
	private String settings;
	private OpcKernelStandIn kernel;
	private OpcUaServer server;

	@Before
	public void start() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// kernel can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			orbPort = socket.getLocalPort();
		}
		// The kernel must be up before initialize, which fails with UaServerException when no
		// service can be found, as the first test shows.
		kernel = startKernel("21.5");
		// serviceId Opc and serviceKind Kernel must match the name given to the kernel in
		// startKernel, or the naming lookup finds nothing.
		settings = write("server.properties", "applicationName=Test", "vendorName=Test Vendor", "vendorUrl=test",
				"port=0", "httpsPort=0", "issuerName=CA", "privateKeyPassword=pw", "addressSpaceUrl=urn:test",
				"orbHost=127.0.0.1", "orbPort=" + orbPort, "serviceId=Opc", "serviceKind=Kernel");
		server = new OpcUaServer();
		server.initialize(settings);
		server.run();
	}

	@After
	public void stop() {
		server.shutdown();
		kernel.stop();
	}

	private OpcKernelStandIn startKernel(String temperature) throws Exception {
		// Node file for the kernel: folders Net.Dev and Net.Alarms under the root Net, with three
		// values; the temperature parameter lets a restarted kernel serve a different reading.
		String nodes = write("nodes.txt", "Net.Dev.Temp=" + temperature, "Net.Dev.Name=Core", "Net.Alarms.Count=0");
		return new OpcKernelStandIn(orbPort, "Opc", "Kernel", nodes);
	}

	private String write(String name, String... lines) throws IOException {
		File file = new File(dir.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/**
	 * Node ids in the manager's namespace use the dotted path itself as the string identifier.
	 */
	private NodeId id(String path) {
		return new NodeId(server.nodeManager.getNamespaceIndex(), path);
	}

	private static Object next(MonitoredDataItem item) throws InterruptedException {
		// Waits up to 20 seconds, so a missing notification shows up as a null value in the
		// assertion instead of a hang.
		DataValue value = item.notifications.poll(20, TimeUnit.SECONDS);
		return value == null ? null : value.getValue().getValue();
	}

	@Test
	public void startConnectsAndOrganizesTheRootUnderObjects() throws Exception {
		// The first reference of the Objects folder is the Organizes link to the service's root
		// node Net.
		ReferenceDescription organizes = server.server.getNodeManagerRoot().getObjectsFolder().references.get(0);
		assertEquals(Identifiers.Organizes, organizes.referenceTypeId);
		assertEquals(id("Net"), server.nodeManager.getNamespaceTable().toNodeId(organizes.nodeId));
		assertEquals("Test Vendor", server.server.getNodeManagerRoot().getServerData().getServerStatusNode()
				.getBuildInfoNode().manufacturerName);
		assertNotNull(kernel.listener);
		// A missing settings file fails in load with IOException before any connection is tried.
		assertThrows(IOException.class, () -> new OpcUaServer().initialize(settings + ".missing"));
		// With the kernel stopped, initialize fails; a new kernel is started so that stop in
		// @After finds one to stop.
		kernel.stop();
		OpcUaServer withoutKernel = new OpcUaServer();
		assertThrows(UaServerException.class, () -> withoutKernel.initialize(settings));
		withoutKernel.shutdown();
		kernel = startKernel("21.5");
	}

	@Test
	public void browseListsParentTypeAndChildren() throws Exception {
		List<ReferenceDescription> root = server.server.browse(id("Net"));
		// Net has four references in this order: the inverse HasComponent to the Objects folder,
		// HasTypeDefinition, then forward references to Dev and Alarms in node-file order.
		assertEquals(4, root.size());
		assertEquals(Identifiers.HasComponent, root.get(0).referenceTypeId);
		assertFalse(root.get(0).isForward);
		assertEquals(Identifiers.ObjectsFolder.getValue(), root.get(0).nodeId.getValue());
		assertEquals(Identifiers.HasTypeDefinition, root.get(1).referenceTypeId);
		assertEquals("Dev", root.get(2).browseName.name);
		assertEquals(NodeClass.Object, root.get(2).nodeClass);
		assertEquals("Alarms", root.get(3).displayName.text);
		List<ReferenceDescription> dev = server.server.browse(id("Net.Dev"));
		assertEquals(4, dev.size());
		// The first reference of Net.Dev is the inverse one to its parent Net, given by its path.
		assertEquals("Net", dev.get(0).nodeId.getValue());
		assertEquals("Temp", dev.get(2).browseName.name);
		assertEquals(NodeClass.Variable, dev.get(2).nodeClass);
		assertEquals(Identifiers.BaseDataVariableType.getValue(), dev.get(3).typeDefinition.getValue());
	}

	@Test
	public void resolveByPath() throws Exception {
		assertTrue(server.nodeManager.hasNode(id("Net.Dev.Temp")));
		assertEquals(id("Net.Dev"), server.nodeManager.getDataItem("Net.Dev.Temp").getParent());
		assertEquals(Identifiers.Double, server.nodeManager.getVariableDataType(id("Net.Dev.Temp"), null));
		// Both an unknown child of a known folder and an unknown root path are rejected.
		assertFalse(server.nodeManager.hasNode(id("Net.Dev.Fan")));
		assertFalse(server.nodeManager.hasNode(id("Fan")));
	}

	@Test
	public void readGivesTheKernelsCurrentValue() throws Exception {
		DataValue value = server.server.read(id("Net.Dev.Temp"));
		// Each read asks the kernel anew, and the text 21.5 is converted to a Double because the
		// node's data type is Double.
		assertEquals(21.5, value.getValue().getValue());
		assertTrue(value.getStatusCode().isGood());
		assertNotNull(value.getSourceTimestamp());
		kernel.command("set Net.Dev.Temp 23");
		// The kernel now holds the text 23, which the Double conversion turns into 23.0.
		assertEquals(23.0, server.server.read(id("Net.Dev.Temp")).getValue().getValue());
		OpcUaServiceListener listener = server.nodeManager.getServiceWrapper().getOpcServiceListener();
		// An answer with no events to an opened request leaves no result behind under that id.
		listener.beginRequest(99999);
		listener.processOpcEvents(new OpcEvent[0], 99999);
		assertNull(listener.getRequestResult(99999));
	}

	@Test
	public void writeReachesTheKernel() throws Exception {
		DataValue value = new DataValue();
		value.setValue(new Variant(7));
		assertTrue(server.server.write(id("Net.Alarms.Count"), value).isGood());
		// The Variant 7 reaches the kernel as its text form, 7.
		assertEquals("7", kernel.values.get("Net.Alarms.Count").value);
		// Reading back converts the text 7 to an Integer, since Count is reported as Int32.
		assertEquals(7, server.server.read(id("Net.Alarms.Count")).getValue().getValue());
	}

	@Test
	public void subscriptionsFollowTheKernel() throws Exception {
		Subscription subscription = new Subscription(server.server, 500);
		MonitoredDataItem first = subscription.createMonitoredDataItem(id("Net.Dev.Temp"), 100);
		// The sampling interval of the first item is passed to the kernel for the path.
		assertEquals(100L, (long) kernel.subscriptions.get("Net.Dev.Temp"));
		// A second item on the same path with -1 changes the kernel's interval to 500, the
		// subscription's interval.
		MonitoredDataItem second = subscription.createMonitoredDataItem(id("Net.Dev.Temp"), -1);
		assertEquals(500L, (long) kernel.subscriptions.get("Net.Dev.Temp"));
		kernel.command("set Net.Dev.Temp 25");
		assertEquals(25.0, next(first));
		assertEquals(25.0, next(second));
		subscription.modifyMonitoredDataItem(first, 200);
		assertEquals(200L, (long) kernel.subscriptions.get("Net.Dev.Temp"));
		// Deleting one of two items on a path keeps the kernel subscription for the other;
		// deleting the last one removes it.
		subscription.deleteMonitoredItem(first);
		kernel.command("set Net.Dev.Temp 26");
		assertEquals(26.0, next(second));
		subscription.deleteMonitoredItem(second);
		assertTrue(kernel.subscriptions.isEmpty());
		kernel.command("set Net.Dev.Temp 27");
		assertNull(first.notifications.poll(1, TimeUnit.SECONDS));
		// A folder has no value, so monitoring it leaves the kernel with no subscription.
		subscription.createMonitoredDataItem(id("Net.Dev"), 100);
		assertTrue(kernel.subscriptions.isEmpty());
		assertThrows(StatusException.class, () -> subscription.createMonitoredDataItem(id("Net.Dev.Fan"), 100));
	}

	@Test
	public void reconnectsToANewKernelAndRefreshes() throws Exception {
		MonitoredDataItem item = new Subscription(server.server, 500).createMonitoredDataItem(id("Net.Dev.Temp"), 100);
		server.server.browse(id("Net.Dev"));
		kernel.stop();
		kernel = startKernel("30.5");
		// Right after the restart the server has not reconnected yet, so the read gets a bad
		// status.
		assertFalse(server.server.read(id("Net.Dev.Temp")).getStatusCode().isGood());
		// The 20-second wait covers the status monitor's reconnection and the refresh that
		// delivers the new kernel's 30.5 to the item.
		assertEquals(30.5, next(item));
		assertNotNull(kernel.listener);
	}

	@Test
	public void loggingSwitchMutesAndRestores() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The kernel's logging command mutes both log4j output and System.out until logging on
			// restores them.
			kernel.command("logging off");
			Logger.getLogger(OpcUaServerTest.class).error("muted");
			System.out.println("muted");
			kernel.command("logging on");
			System.out.println("restored");
		} finally {
			Logger.getRootLogger().removeAppender(appender);
			System.setOut(out);
		}
		assertFalse(log.toString().contains("muted"));
		assertEquals("restored", printed.toString().trim());
		assertTrue(log.toString().contains("OPC Server Logger wakes up."));
	}

	@Test
	public void terminateEndsTheStart() throws Exception {
		// main blocks until the service thread ends, so it runs on its own thread while the test
		// sends terminate.
		Thread start = new Thread(() -> {
			try {
				OpcUaServerMain.main(new String[] { settings });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Cleared so that the loop waits for this new server to register its listener with the
		// kernel.
		kernel.listener = null;
		start.start();
		while (start.isAlive() && kernel.listener == null) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		kernel.command("terminate");
		// After terminate the service thread ends, main shuts the server down and returns within
		// ten seconds.
		start.join(10000);
		assertFalse(start.isAlive());
	}
}
