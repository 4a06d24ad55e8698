/*
 * Creates, validates and closes CognosClient objects for a keyed commons-pool2 pool, with one key
 * per CognosConnectionSettings. A single shared instance comes from getInstance, since the
 * constructor is private.
 */
package com.norrirex.jdbc.cognos;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * This is a singleton factory class for a pool of CognosClient.
 * 
 */
class CognosClientFactory extends BaseKeyedPooledObjectFactory<CognosConnectionSettings, CognosClient> {
	private static CognosClientFactory singleton = new CognosClientFactory();

	static CognosClientFactory getInstance() {
		return singleton;
	}

	private CognosClientFactory() {

	}

	@Override
	public CognosClient create(CognosConnectionSettings cogConnSettings) throws Exception {
		return new CognosClient(cogConnSettings);
	}
	
	@Override
	public PooledObject<CognosClient> wrap(CognosClient client) {
        return new DefaultPooledObject<CognosClient>(client);
	}
	
    /**
     * Delegates to the client's own connection check; the pool calls it on borrow when
     * testOnBorrow is set, and a false result makes the pool destroy that client.
     */
    @Override
    public boolean validateObject(CognosConnectionSettings cogConnSettings, PooledObject<CognosClient> cogClientWrap) {
        CognosClient cogClient = cogClientWrap.getObject();
        return cogClient.validateConnection();
    }

    /**
     * Closes the client when the pool evicts or discards it.
     */
    @Override
    public void destroyObject(CognosConnectionSettings cogConnSettings, PooledObject<CognosClient> cogClientWrap) throws Exception {
    	CognosClient cogClient = cogClientWrap.getObject();
    	cogClient.close();
    }

}
