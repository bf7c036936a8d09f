package com.taltavia.security.gpk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of GPKClient sessions to one GPK host and port. A free session is closed when it stays
 * unused for the check period (signers.cache.checkperiod seconds).
 */
public class GPKClientCache {

    private static final Logger log = LoggerFactory.getLogger(GPKClientCache.class);

    private static final Map<String, GPKClientCache> caches = new HashMap<String, GPKClientCache>();

    private final String host;
    private final int port;
    private final int checkTimeout;
    private final LinkedList<GPKClient> free = new LinkedList<GPKClient>();
    private final Set<GPKClient> busy = new HashSet<GPKClient>();

    public GPKClientCache(String host, int port, int checkTimeout) {
        this.host = host;
        this.port = port;
        this.checkTimeout = checkTimeout;
    }

    /** The cache of the host and port, made on first use */
    public static synchronized GPKClientCache getInstance(String host, int port) {
        String key = host + ":" + port;
        GPKClientCache cache = caches.get(key);
        if (cache == null) {
            cache = new GPKClientCache(host, port, Config.getInteger(Config.CFG_CACHECHECKPERIOD, 60));
            caches.put(key, cache);
        }
        return cache;
    }

    /** Hands out a free session, or opens a new one */
    public synchronized GPKClient checkoutGPKClient() throws GPKClientException {
        GPKClient client = free.poll();
        if (client == null) {
            client = GPKClient.startSession(host + ":" + port, null);
            log.debug("checkoutGPKClient: new session " + client);
        }
        busy.add(client);
        client.setCache(this, 0);
        return client;
    }

    /** Takes a session back; it is closed after the check period unless handed out again */
    public synchronized void checkinGPKClient(GPKClient client) {
        if (busy.remove(client) && !free.contains(client)) {
            free.add(client);
        }
        client.setCache(this, checkTimeout);
    }

    /** Ends the session and forgets it */
    public void closeGPKClient(GPKClient client) throws GPKClientException {
        synchronized (this) {
            if (!busy.remove(client) && !free.remove(client)) {
                return;
            }
        }
        log.debug("closeGPKClient: " + client);
        client.clearCache();
        client.endSession();
    }
}
