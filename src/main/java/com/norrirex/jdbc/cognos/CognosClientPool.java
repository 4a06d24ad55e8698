/*
 * Holds one shared keyed pool of CognosClient objects, with one sub-pool per connection settings,
 * built on the factory singleton. Borrow, return, evict and add run the commons-pool2 behaviour
 * first; then, when the cognos_pool performance log is enabled, they log the operation's start and
 * end times with the active and idle counts.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.util.PerformanceLogger;

import java.sql.Timestamp;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

class CognosClientPool extends GenericKeyedObjectPool<CognosConnectionSettings, CognosClient> {
	private static final PerformanceLogger CLIENT_POOL_LOG = PerformanceLogger.getLogger("cognos_pool");
	private static CognosClientPool singleton = new CognosClientPool(CognosClientFactory.getInstance());

	static CognosClientPool getInstance() {
		return singleton;
	}

	private CognosClientPool(KeyedPooledObjectFactory<CognosConnectionSettings, CognosClient> factory) {
		super(factory);
		// Allows at most 8 idle and 256 total clients per settings key and 1024 across all keys;
		// idle clients become evictable after 3,000,000 ms (50 minutes), checked every 60,000 ms
		// (1 minute).
		setMinIdlePerKey(0);
		setMaxIdlePerKey(8);
		setMaxTotalPerKey(256);
		setMaxTotal(1024);
		setMinEvictableIdleTimeMillis(3000000/* ms */);
		setTimeBetweenEvictionRunsMillis(60000/* ms */);
		// When the pool is full, a borrow waits up to 8000 ms and then fails; FIFO order hands out
		// the longest-idle client first, and each client is validated before it is handed out.
		setBlockWhenExhausted(true);
		setMaxWaitMillis(8000/* ms */);
		setLifo(false);
		setTestOnBorrow(true);
	}

	@Override
	public CognosClient borrowObject(CognosConnectionSettings connSettings) throws Exception {
		// The start time is taken before the super call, so the logged interval includes waiting
		// and validation.
		long start = System.currentTimeMillis();
		CognosClient client = super.borrowObject(connSettings);
		// reuse runs on every borrowed client, whether newly created or taken from the idle set.
		client.reuse();
		
		// Logging.
		if (CLIENT_POOL_LOG.isEnabled()) {
			CLIENT_POOL_LOG.log("borrow", new Timestamp(start), new Timestamp(System.currentTimeMillis()),
					client.toString(), getNumActive(), getNumIdle());
		}
		return client;
	}

	@Override
	public void returnObject(CognosConnectionSettings connSettings, CognosClient client) {
		long start = System.currentTimeMillis();
		super.returnObject(connSettings, client);
		// Logging.
		if (CLIENT_POOL_LOG.isEnabled()) {
			CLIENT_POOL_LOG.log("return", new Timestamp(start), new Timestamp(System.currentTimeMillis()),
					client.toString(), getNumActive(), getNumIdle());
		}
	}

	@Override
	public void evict() throws Exception {
		long start = System.currentTimeMillis();
		super.evict();
		// Logging.
		if (CLIENT_POOL_LOG.isEnabled()) {
			// Eviction covers no single client, so null is logged in its place.
			CLIENT_POOL_LOG.log("evict", new Timestamp(start), new Timestamp(System.currentTimeMillis()),
					null, getNumActive(), getNumIdle());
		}
	}

	@Override
	public void addObject(CognosConnectionSettings connSettings) throws Exception {
		long start = System.currentTimeMillis();
		super.addObject(connSettings);
		// Logging.
		if (CLIENT_POOL_LOG.isEnabled()) {
			CLIENT_POOL_LOG.log("add", new Timestamp(start), new Timestamp(System.currentTimeMillis()),
					null, getNumActive(), getNumIdle());
		}
	}
}
