package opc.ua.server.impl;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.PkiFileBasedCertificateValidator;
import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UaApplication;
import com.prosysopc.ua.server.NodeBuilderException;
import com.prosysopc.ua.server.UaInstantiationException;
import com.prosysopc.ua.server.UaServer;
import com.prosysopc.ua.server.UaServerException;
import com.prosysopc.ua.types.opcua.server.BuildInfoTypeNode;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.core.ApplicationType;
import org.opcfoundation.ua.core.UserTokenPolicy;
import org.opcfoundation.ua.transport.security.HttpsSecurityPolicy;
import org.opcfoundation.ua.transport.security.KeyPair;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.opcfoundation.ua.utils.EndpointUtil;

/**
 * Base class for starting the OPC UA server.
 */
public class OpcUaServer implements Runnable {
	/**
	 * Prosys OPC UA server object.
	 */
	protected UaServer server;

	/**
	 * OPC UA Node manager (builds the address space).
	 */
	protected OpcUaNodeManager nodeManager;

	/**
	 * Default property file.
	 */
	protected static final String DEFAULT_CONFIG_FILE = "server.properties";

	private static Logger logger = Logger.getLogger(OpcUaServer.class);

	/**
	 * Initialize the OPC UA server by loading settings from the default
	 * property file.
	 * 
	 * @see #DEFAULT_CONFIG_FILE
	 * 
	 * @throws SecureIdentityException
	 * @throws IOException
	 * @throws UaServerException
	 */
	public void initialize() throws SecureIdentityException, IOException,
			UaServerException {
		// Delegates with server.properties as the file name.
		this.initialize(DEFAULT_CONFIG_FILE);
	}

	/**
	 * Initialize the server by loading settings from property file.
	 * 
	 * @throws SecureIdentityException
	 * @throws IOException
	 * @throws UaServerException
	 */
	public void initialize(String configFileName)
			throws SecureIdentityException, IOException, UaServerException {

		OpcUaApplicationSettings settings = new OpcUaApplicationSettings();
		// Load settings
		settings.load(configFileName);

		String applicationName = settings.getApplicationName();

		// Create OPC UA server
		server = new UaServer();
		// The same validator is set for OPC TCP and for HTTPS, so both transports share one
		// certificate store.
		PkiFileBasedCertificateValidator validator = new PkiFileBasedCertificateValidator();
		server.setCertificateValidator(validator);

		ApplicationDescription appDescription = new ApplicationDescription();
		appDescription.setApplicationName(new LocalizedText(applicationName,
				Locale.ENGLISH));
		// 'localhost' (all lower case) in the ApplicationURI is converted to
		// the actual host name of the computer in which the application is run
		appDescription.setApplicationUri("urn:localhost:OPCUA:"
				+ applicationName);
		// Product URI example: vendor URL "v" and application name "App" give "urn:v:OPCUA:App".
		appDescription.setProductUri("urn:" + settings.getVendorUrl()
				+ ":OPCUA:" + applicationName);
		appDescription.setApplicationType(ApplicationType.Server);

		server.setPort(UaApplication.Protocol.OpcTcp, settings.getPort());
		server.setPort(UaApplication.Protocol.Https, settings.getHttpsPort());
		server.setServerName("OPCUA/" + applicationName);
		server.setBindAddresses(EndpointUtil.getInetAddresses());

		// *** Create the server certificate ***
		// Creates an 'Application Instance Certificate'. The issuer name is
		// the name given to the certificate authority. The private key
		// password is used to protect the private keys.
		File privatePath = new File(validator.getBaseDir(), "private");
		// Create the issuer certificate by first creating a self-signed
		// certificate
		KeyPair issuerCertificate = ApplicationIdentity
				.loadOrCreateIssuerCertificate(settings.getIssuerName(),
						privatePath, settings.getPrivateKeyPassword(),
						3650/* days valid */, /* renew */false);

		int[] keySizes = null;
		ApplicationIdentity identity = ApplicationIdentity
				.loadOrCreateCertificate(appDescription,
						settings.getVendorName(),
						settings.getPrivateKeyPassword(), privatePath,
						null, keySizes, true, new String[0]);

		// Create an https/TLS certificate and set it to the server's
		// ApplicationIdentity
		String hostName = ApplicationIdentity.getActualHostName();
		// The HTTPS certificate is issued with the issuer key pair created above. The application
		// certificate call does not receive that key pair.
		identity.setHttpsCertificate(ApplicationIdentity
				.loadOrCreateHttpsCertificate(appDescription, hostName,
						settings.getPrivateKeyPassword(), issuerCertificate,
						privatePath, true));

		// The identity must be set before server.init below.
		server.setApplicationIdentity(identity);

		// Set the security modes (NONE, SIGN, SIGN AND ENCRYPT) you want to
		// support
		server.setSecurityModes(SecurityMode.ALL);
		// Set the https security policies and certificate validator
		server.getHttpsSettings().setHttpsSecurityPolicies(
				HttpsSecurityPolicy.ALL);
		server.getHttpsSettings().setCertificateValidator(validator);
		// Set the user token policies to be supported.
		server.addUserTokenPolicy(UserTokenPolicy.ANONYMOUS);
		server.addUserTokenPolicy(UserTokenPolicy.SECURE_USERNAME_PASSWORD);
		server.addUserTokenPolicy(UserTokenPolicy.SECURE_CERTIFICATE);

		// initialize OPC UA server, must be called before address space
		// initialization
		server.init();

		// Software vendor name
		initBuildInfo(settings.getVendorName());

		// Limit the max sessions and max subscriptions to 500
		server.getSessionManager().setMaxSessionCount(500);
		// 1 hr = 3600000 millisec:
		server.getSessionManager().setMaxSessionTimeout(3600000.0);
		server.getSubscriptionManager().setMaxSubscriptionCount(500);

		// create the service wrapper and start its listener
		OpcUaService serviceWrapper = this
				.createServiceThread(settings.getOrbHost(),
						settings.getOrbPort(), settings.getServiceId(),
						settings.getServiceKind());

		// create address space
		try {
			// The service wrapper is connected first because the node manager constructor reads
			// the root node from it. On a failure the service is shut down and initialize throws.
			this.createAddressSpace(settings.getAddressSpaceUrl(),
					serviceWrapper);
		} catch (Exception e) {
			logger.error("Failed to create address space.", e);
			serviceWrapper.shutdown();
			throw new UaServerException("Failed to create address space.");
		}
	}

	/**
	 * Start OPC UA server.
	 */
	@Override
	public void run() {
		// start the server
		try {
			// Start failure is logged and run returns, so the exception never reaches the caller's
			// thread.
			this.server.start();
		} catch (UaServerException e) {
			logger.error("Server failed to start.", e);
			return;
		}
		logger.info("Server started.");
	}

	public void shutdown() {
		logger.info("Shutting down server...");
		// stop the server
		this.server.shutdown(5 /* seconds */, new LocalizedText(
				"Closed by user", Locale.ENGLISH));

		// The service is disconnected only after the UA server has shut down.
		// disconnectFromService blocks until the service thread ends.
		logger.info("Shutting down service...");

		// notify service thread about shutdown; without a node manager, initialize has already
		// shut the service down
		if (this.nodeManager != null) {
			this.nodeManager.disconnectFromService();
		}

		logger.info("Terminated.");
	}

	private void initBuildInfo(String vendorName) {
		BuildInfoTypeNode buildInfo = this.server.getNodeManagerRoot()
				.getServerData().getServerStatusNode().getBuildInfoNode();

		buildInfo.setManufacturerName(vendorName);
		// Version and build number are fixed. The build date is the time of initialization.
		buildInfo.setSoftwareVersion("1.0.0");
		buildInfo.setBuildNumber("0");
		buildInfo.setBuildDate(new DateTime());
	}

	private void createAddressSpace(String namespaceUri,
			OpcUaService serviceWrapper) throws StatusException,
			UaInstantiationException, NodeBuilderException {
		// The address space URL setting is passed as the namespace URI.
		this.nodeManager = new OpcUaNodeManager(server, namespaceUri,
				serviceWrapper);
		// Set the node manager to handle CORBA notifications.
		serviceWrapper.getOpcServiceListener().setNodeManager(this.nodeManager);
		logger.info("Address space created.");
	}

	private OpcUaService createServiceThread(String orbHost, int orbPort,
			String serviceId, String serviceKind) {
		// The service connects and its listener starts before the node manager exists. The
		// listener gets the node manager only in createAddressSpace.
		OpcUaService serviceWrapper = new OpcUaService(orbHost, orbPort,
				serviceId, serviceKind);
		// connect to OPC interface
		serviceWrapper.init();
		// start notification listener
		serviceWrapper.startOpcServiceListener();

		return serviceWrapper;
	}

}
