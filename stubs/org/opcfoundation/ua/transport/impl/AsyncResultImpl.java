// Stand-in for the OPC UA stack (not served): a result that one thread sets and others wait for.
package org.opcfoundation.ua.transport.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.transport.AsyncResult;

public class AsyncResultImpl<T> implements AsyncResult<T> {
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile T result;

	public void setResult(T result) {
		this.result = result;
		done.countDown();
	}

	@Override
	public T waitForResult(long timeout, TimeUnit unit) throws ServiceResultException {
		try {
			if (done.await(timeout, unit)) {
				return result;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new ServiceResultException("Bad_Timeout");
	}
}
