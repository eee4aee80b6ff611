package opc.ua.server.impl;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.DateTime;

/**
 * OPC UA server monitor, logs events and reconnects to the CORBA service.
 * 
 */
public class OpcUaServerStatusMonitor implements Runnable
{
	/**
	 * Maximum time threshold (in milliseconds) for automatic disconnect.
	 */
	private static final long KERNEL_ALIVE_THRESHOLD = 35000;

	/**
	 * Connection to CORBA service.
	 */
	private final OpcUaService serviceWrapper;

	/**
	 * Current system time.
	 */
	private long currentTime;

	/**
	 * Last timestamp
	 */
	private volatile long lastTimestamp;

	/**
	 * Application logger
	 */
	private static final Logger logger = Logger
			.getLogger(OpcUaServerStatusMonitor.class);

	/**
	 * @param serviceWrapper
	 *            Connection to CORBA service
	 */
	public OpcUaServerStatusMonitor(OpcUaService serviceWrapper)
	{
		// Starting from the construction time means the first run does not measure a gap from
		// zero.
		this.currentTime = DateTime.currentTime().getTimeInMillis();
		this.lastTimestamp = currentTime;
		this.serviceWrapper = serviceWrapper;
	}

	/**
	 * Process monitoring, check heart beat and reconnect.
	 */
	@Override
	public void run()
	{
		this.currentTime = DateTime.currentTime().getTimeInMillis();

		// A gap of more than 35000 ms marks the service disconnected. For example, last heartbeat
		// at 0 and a check at 35001 trips it, while exactly 35000 does not.
		if (currentTime - this.lastTimestamp > OpcUaServerStatusMonitor.KERNEL_ALIVE_THRESHOLD)
		{
			logger.info("Lost connection to corba interface.");
			this.serviceWrapper.setConnected(false);
		}
		if (!this.serviceWrapper.isConnected())
		{
			// try to reconnect
			try
			{
				logger.debug("Reconnecting...");
				this.serviceWrapper.connect();
				// Resetting after a successful connect keeps the next run from dropping the new
				// connection on the old timestamp.
				this.resetTimestamp();

				logger.info("Reconnected");
			}
			catch (Exception e)
			{
				// Failure is logged at debug only. The next run tries again.
				logger.debug("Reconnect failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Called before the first iteration to set the first timestamp.
	 */
	public void beforeStartSchedule()
	{
		this.resetTimestamp();
	}

	/**
	 * Received a heart beat, reset the timer.
	 */
	protected void notifyHeartBeat()
	{
		this.resetTimestamp();
	}

	/**
	 * Reset the timer.
	 */
	private void resetTimestamp()
	{
		this.lastTimestamp = DateTime.currentTime().getTimeInMillis();
	}

}
