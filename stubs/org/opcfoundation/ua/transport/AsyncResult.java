// Stand-in for the OPC UA stack (not served): the result of a call that completes later.
package org.opcfoundation.ua.transport;

import java.util.concurrent.TimeUnit;

import org.opcfoundation.ua.common.ServiceResultException;

public interface AsyncResult<T> {
	/** Waits for the result; throws when it has not come within the timeout. */
	T waitForResult(long timeout, TimeUnit unit) throws ServiceResultException;
}
