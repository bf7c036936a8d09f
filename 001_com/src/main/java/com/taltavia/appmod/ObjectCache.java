/*
 * Bounded cache that counts hits for each key and, when full, evicts the entry with the fewest
 * hits before adding a new one. One lock guards both tables so that each key's object and count
 * stay in step.
 */
package com.taltavia.appmod;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectCache {
	private static final Logger log = LoggerFactory.getLogger(ObjectCache.class);
	
	private final Object lock = new Object();
	private final int cacheSize;
	/**
	 * Holds a hit count for every key in objs; new entries start at 0.
	 */
	private final Hashtable<Object, Integer> keysCount;
	private final Hashtable<Object, Object> objs;
	
	@SuppressWarnings("unchecked")
	public ObjectCache(final int cacheSize) {
		this.cacheSize = cacheSize;
		this.keysCount = new Hashtable(cacheSize);
		this.objs = new Hashtable(cacheSize);
	}
	
	public Object get(final Object key) {
		if(key == null) {
			return null;
		}
		synchronized (lock) {
			final Object res = objs.get(key);
			if(res != null) {
				Integer count = keysCount.get(key);
				// The count stops at Integer.MAX_VALUE so that it cannot wrap around to a negative
				// value.
				if(count != Integer.MAX_VALUE) {
					keysCount.put(key, count+1);
				}
				return res;
			}
			return null;
		}
	}
	
	public void put(final Object key, final Object obj) {
		if(obj == null || key == null) {
			return;
		}
		synchronized (lock) {
			
			// A duplicate key keeps its old object and count; the new object is ignored.
			if(objs.containsKey(key)) {
				return;
			}
			
			// The eviction scan picks the first key met with the lowest count. For example, with
			// counts {a=3, b=0}, b is removed.
			if(objs.size() == cacheSize) {
				
				// evict the least used entry
				Enumeration<Object> keys = keysCount.keys();
				Object removeKey = null;
				int min = Integer.MAX_VALUE;
				
				do {
					final Object candidate = keys.nextElement();
					final int count = keysCount.get(candidate);
					if(count < min) {
						min = count;
						removeKey = candidate;
					}
				}
				while(keys.hasMoreElements());
				
				keysCount.remove(removeKey);
				objs.remove(removeKey);
			}
				
			keysCount.put(key, 0);
			objs.put(key, obj);
				
			if(log.isDebugEnabled()) {
				log.debug("put: new cache size="+objs.size());
			}
		}
	}
}
