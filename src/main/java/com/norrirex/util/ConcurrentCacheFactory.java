/*
 * Caches one AutoCloseable value per key, builds it on first request and hands the same instance
 * to later callers, counting users through paired getCache and returnCache calls. Each key maps to
 * its own lock object in a map guarded by the factory's monitor, and the built record is stored
 * under that lock object. Every factory registers itself with a single static daemon thread, which
 * sweeps all factories every 60 seconds. The sweep closes and drops any record that has no users
 * and has been idle longer than its idle time. Removing the key's lock during eviction makes a
 * caller that still holds the old lock detect it as stale and retry.
 */
package com.norrirex.util;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ConcurrentCacheFactory<K, V extends AutoCloseable> {
    
    private static final Logger LOG = Logger.getLogger(ConcurrentCacheFactory.class);
    /**
     * Every constructed factory is added here so the one sweeper thread reaches it; the
     * copy-on-write list lets that thread iterate while constructors keep adding.
     */
    private static final List<ConcurrentCacheFactory> FACTORIES;
    static {
    	FACTORIES = new CopyOnWriteArrayList<>();
    	
    	// Started once when the class loads, this thread is shared by all factories; as a daemon
    	// it does not keep the JVM alive.
    	Thread t = new Thread() {
    		public void run() {
    		    while (true) {
    	    		for (ConcurrentCacheFactory fact : FACTORIES) {
                        List<Object> keys;
                        synchronized (fact) {
                            // The keys are copied under the factory monitor because locks is a
                            // plain HashMap guarded only by that monitor, so iterating it directly
                            // would race with getLock.
                            keys = new ArrayList<>(fact.locks.keySet());
                        }
    	        	    for (Object key : keys) {
                            Object lock;
                            synchronized (fact) {
                                lock = fact.locks.get(key);
                            }
                            synchronized (lock) {
                                Record<?> r = (Record<?>) fact.records.get(lock);
                                if (r == null) {
                                    continue;
                                }
                            
                                // With the builder's idle time of 300000 ms, a record returned at
                                // time T becomes eligible once T is more than 300000 ms in the
                                // past, so it is closed at the first sweep after that, up to 60 s
                                // later.
                                if (r.inUse <= 0 && r.lastUsed.before(new Date(System.currentTimeMillis() - r.idleTime))) {
                                    try {
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug(String.format("%s: evict cache, key = %s.", fact, key));
                                        }
                                        // The value is closed before anything is removed, so if
                                        // close throws, the record and lock stay and the same
                                        // record is tried again on the next sweep. The lock entry
                                        // is removed while this thread still holds the lock
                                        // object, which is what getCache's stale check relies on.
                                        r.value.close();
                                        fact.records.remove(lock);
                                        synchronized (fact) {
                                            fact.locks.remove(key);
                                        }
                                    } catch (Exception e) {
                                        LOG.warn(String.format("Failed to close cache (%s), the corresponding key is (%s).", r.value, key),
                                                LOG.isDebugEnabled() ? e : null);
                                    }
                                }
                            }
    	        	    }
                    }
                    
                    try {
                        Thread.sleep(60000L);
                    } catch (Throwable t) {
                    }
                }
            }
        };
        
        t.setDaemon(true);
            t.setName(ConcurrentCacheFactory.class.getSimpleName() + "-evict");
        t.start();
    }

    /**
     * Records are keyed by lock identity rather than by key, so once eviction replaces a key's
     * lock, the new lock starts with no record and triggers a fresh build.
     */
    private Map<K, Object> locks;
    private Map<Object, Record<V>> records;
    
    public ConcurrentCacheFactory() {
    	locks = new HashMap<>();
    	records = new ConcurrentHashMap<>();
        FACTORIES.add(this);
    }
    
    public V getCache(K key, CacheBuilder<K, V> builder) throws Exception {
    	Object lock = getLock(key);
    	Record<V> r = null;
    	synchronized (lock) {
    		boolean stale;
    		// A lock taken before eviction removed it is no longer the mapped one; retrying
    		// fetches the new lock instead of reviving a closed value.
    		synchronized (this) {
    			stale = locks.get(key) != lock;
    		}
    		if (stale) {
    			return getCache(key, builder);
    		}
    		r = records.get(lock);
    		// The build runs while holding only this key's lock, so concurrent callers for the
    		// same key wait and then reuse the result while other keys proceed. If buildCache
    		// throws, nothing is stored.
    		if (r == null) {
        		if (LOG.isDebugEnabled()) {
        			LOG.debug(String.format("%s: %s.buildCache(%s).", this, builder, key));
        		}
        		V value = builder.buildCache(key);
    			r = new Record<>();
				r.value = value;
				r.idleTime = builder.getIdleTime();
    			records.put(lock, r);
    		}
    		
    		// Each getCache raises inUse by one and must be matched by a returnCache with an equal
    		// key, or the record never becomes eligible for eviction.
    		r.inUse++;
    	}
    	
		return r.value;
    }
    
    public void returnCache(K key, V value) {
       	Object lock = getLock(key);
    	Record<V> r = null;
    	synchronized (lock) {
    		r = records.get(lock);
    		// getLock creates a lock when the key is unknown, so a key that was never fetched, or
    		// was already evicted, gets a fresh lock with no record and ends here.
    		if (r == null) {
            	throw new IllegalStateException(
            			String.format("No records found for key (%s), value (%s) might be created directly.", key, value));
    		} else {
	    		if (LOG.isDebugEnabled()) {
	    			LOG.debug(String.format("%s: returnCashe(%s).", this, key));
	    		}
    			r.inUse--;
    			// Eviction measures idle time from this timestamp.
    			r.lastUsed = new Date(System.currentTimeMillis());
    		}
    	}
    }
    
    /**
     * Equal keys get the same lock object until eviction removes the entry; the next call then
     * creates a new one.
     */
    private Object getLock(K key) {
    	Object lock = null;
    	
    	synchronized (this) {
        	lock = locks.get(key);
        	if (lock == null) {
        		lock = new Object();
        		locks.put(key, lock);
        	}
    	}
    	
    	return lock;
    }

    private static class Record<V extends AutoCloseable> {
        private V value = null;
        int inUse = 0;
        Date lastUsed = new Date(System.currentTimeMillis());
        // the default idle time is 5 minutes.
        long idleTime = 5 * 60 * 1000L;
    }
    
    public interface CacheBuilder<K, V extends AutoCloseable> {
        V buildCache(K k) throws Exception;
        long getIdleTime();
    }
    
    public static class DatabaseUserKey {
        private final String database;
        private final String user;
        
        public DatabaseUserKey(String database, String user) {
            this.database = database;
            this.user = user;
        }

        public String getDatabase() {
            return database;
        }

        public String getUser() {
            return user;
        }

        @Override
        public int hashCode() {
            // Both fields are hashed in upper case, so keys differing only in letter case hash
            // alike, consistent with the equalsIgnoreCase checks in equals.
            int i = (database == null ? 0 : database.toUpperCase().hashCode());
            i = i * 31 + (user == null ? 0 : user.toUpperCase().hashCode());
            return i;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DatabaseUserKey other = (DatabaseUserKey) obj;
            if (database == null) {
                if (other.database != null)
                    return false;
            } else if (!database.equalsIgnoreCase(other.database))
                return false;
            if (user == null) {
                if (other.user != null)
                    return false;
            } else if (!user.equalsIgnoreCase(other.user))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "DatabaseUserKey [database=" + database + ", user=" + user + "]";
        }
        
        
    }
}
