// Stand-in for the network-management kernel's OPC service (a host program, not rebuilt): a naming
// service on 127.0.0.1:port with the service bound under (id, kind), serving a node tree read from a
// file of path=value lines; every dotted prefix is a folder, the first segment is the root.
// Usage: OpcKernelStandIn PORT ID KIND NODEFILE, then typed commands:
// set PATH VALUE | logging on | logging off | terminate
package kernel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import opc.ua.server.corba.*;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class OpcKernelStandIn extends OpcServicePOA {
	private final Map<String, OpcNode> nodes = new LinkedHashMap<>();
	public final Map<String, OpcValue> values = new ConcurrentHashMap<>();
	public final Map<String, Long> subscriptions = new ConcurrentHashMap<>();
	public volatile OpcServiceListener listener;
	private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
	private final ORB orb;
	private String root;

	public OpcKernelStandIn(int port, String id, String kind, String nodeFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(nodeFile))) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String path = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
			String[] names = path.split("\\.");
			for (int i = 0, end = 0; i < names.length - 1; i++, end++) {
				end = path.indexOf('.', end);
				nodes.putIfAbsent(path.substring(0, end), new OpcNode(path.substring(0, end), names[i], true, ""));
			}
			nodes.put(path, new OpcNode(path, names[names.length - 1], false, typeOf(value)));
			set(path, value);
			root = root == null ? names[0] : root;
		}
		Properties p = new Properties();
		p.setProperty("OAIAddr", "127.0.0.1");
		p.setProperty("OAPort", String.valueOf(port));
		p.setProperty("jacorb.implname", "Kernel");
		p.setProperty("jacorb.orb.objectKeyMap.NameService", "Kernel/NameServer-POA/_root");
		orb = ORB.init(new String[0], p);
		POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		POA nsPoa = rootPoa.create_POA("NameServer-POA", rootPoa.the_POAManager(), new Policy[] {
				rootPoa.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
				rootPoa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
		org.jacorb.naming.NamingContextImpl.init(orb, rootPoa);
		org.jacorb.naming.NamingContextImpl ns = new org.jacorb.naming.NamingContextImpl();
		ns.configure(((org.jacorb.orb.ORB) orb).getConfiguration());
		nsPoa.activate_object_with_id("_root".getBytes(), ns);
		rootPoa.the_POAManager().activate();
		NamingContextExtHelper.narrow(nsPoa.id_to_reference("_root".getBytes())).rebind(
				new NameComponent[] { new NameComponent(id, kind) }, rootPoa.servant_to_reference(this));
		sender.scheduleAtFixedRate(() -> send(new OpcEvent[0], 0), 3, 3, TimeUnit.SECONDS);
	}

	private static String typeOf(String value) {
		if (value.equals("true") || value.equals("false")) {
			return "Boolean";
		}
		return value.matches("-?\\d{1,9}") ? "Int32" : value.matches("-?\\d*\\.\\d+") ? "Double" : "String";
	}

	/** Sets a value and sends it to the listener if its path is subscribed. */
	public void set(String path, String value) {
		OpcValue opcValue = new OpcValue(value, System.currentTimeMillis());
		values.put(path, opcValue);
		if (subscriptions.containsKey(path)) {
			send(new OpcEvent[] { new OpcEvent(path, opcValue) }, 0);
		}
	}

	private void send(OpcEvent[] events, int requestId) {
		OpcServiceListener l = listener;
		if (l != null) {
			sender.execute(() -> {
				try {
					l.processOpcEvents(events, requestId);
				} catch (SystemException e) {
					System.err.println("Listener not reached: " + e);
				}
			});
		}
	}

	public void command(String line) {
		String[] words = line.trim().split(" ", 3);
		try {
			if (words[0].equals("set") && words.length == 3 && values.containsKey(words[1])) {
				set(words[1], words[2]);
			} else if (words[0].equals("logging") && words.length == 2) {
				listener.setLoggingState(words[1].equals("on"));
			} else if (words[0].equals("terminate")) {
				listener.terminate();
			} else {
				System.out.println("Commands: set PATH VALUE | logging on|off | terminate");
			}
		} catch (SystemException | NullPointerException e) {
			System.out.println("No listener reached: " + e);
		}
	}

	public void stop() {
		sender.shutdownNow();
		orb.shutdown(true);
		orb.destroy();
	}

	@Override
	public void registerListener(OpcServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public OpcNode getRootNode() {
		return nodes.get(root);
	}

	@Override
	public OpcNode[] getChildren(String path) {
		return nodes.values().stream().filter(n -> n.path.startsWith(path + ".")
				&& n.path.indexOf('.', path.length() + 1) < 0).toArray(OpcNode[]::new);
	}

	@Override
	public OpcNode[] resolveNodes(String[] paths) {
		List<OpcNode> found = new ArrayList<>();
		for (String path : paths) {
			if (nodes.containsKey(path)) {
				found.add(nodes.get(path));
			}
		}
		return found.toArray(new OpcNode[0]);
	}

	@Override
	public OpcNode[] subscribe(String[] paths, long interval) {
		List<OpcNode> invalid = new ArrayList<>();
		for (String path : paths) {
			if (values.containsKey(path)) {
				subscriptions.put(path, interval);
			} else {
				invalid.add(new OpcNode(path, "", false, ""));
			}
		}
		return invalid.toArray(new OpcNode[0]);
	}

	@Override
	public void unsubscribe(String[] paths) {
		for (String path : paths) {
			subscriptions.remove(path);
		}
	}

	@Override
	public void changeSubscription(String[] paths, long interval) {
		for (String path : paths) {
			subscriptions.replace(path, interval);
		}
	}

	@Override
	public void read(String[] paths, int requestId) {
		List<OpcEvent> events = new ArrayList<>();
		for (String path : paths) {
			if (values.containsKey(path)) {
				events.add(new OpcEvent(path, values.get(path)));
			}
		}
		send(events.toArray(new OpcEvent[0]), requestId);
	}

	@Override
	public void write(OpcEvent[] events, int requestId) {
		for (OpcEvent event : events) {
			if (values.containsKey(event.path)) {
				set(event.path, event.value.value);
			}
		}
		read(java.util.Arrays.stream(events).map(e -> e.path).toArray(String[]::new), requestId);
	}

	public static void main(String[] args) throws Exception {
		OpcKernelStandIn kernel = new OpcKernelStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Kernel stand-in ready on 127.0.0.1:" + args[0] + ", root node " + kernel.root);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			kernel.command(line);
		}
		kernel.orb.run();
	}
}
