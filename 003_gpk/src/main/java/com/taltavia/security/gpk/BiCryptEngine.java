/*
 * Keeps one process-wide native session with a cryptobox server and signs or verifies byte data
 * through it. getInstance builds the single instance, and init opens the session with bcr_begin,
 * which fills connectorId. getSign and verifySign both hold the shared static lock while they call
 * native code with the session bytes. On a missing session or a nonzero error code they reconnect
 * through reInit and call themselves once more. tryCount is shared by both methods, limits this to
 * one retry, and is reset to zero on success or on the final failure; finalize ends the session.
 */
package com.taltavia.security.gpk;

import com.taltavia.security.Utils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiCryptEngine  {
    
    private static final Logger log = LoggerFactory.getLogger(BiCryptEngine.class);
    /**
     * Public and static, so any code can hold it; it guards creating the instance and every native
     * sign or verify call on the one session.
     */
    public static final Object lock = new Object();
    private static BiCryptEngine ourInstance = null;
    /**
     * init passes this holder to bcr_begin and then treats its data array as the session handle
     * for every later native call; null means no session.
     */
    private Data connectorId = new Data(50);
    private String host = "";
    private String port = "";
    /**
     * Takes only the values 0 and 1: it is 0 before a call, becomes 1 once a retry has started,
     * and goes back to 0 when the call ends either way.
     */
    int tryCount = 0; // счетчик попыток переинициализации сессии
    
    static {
        // Initializes GPKClient, whose static block loads provider-ftc (a class literal alone does not).
        try { Class.forName(GPKClient.class.getName()); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
    
    /**
     * Only the first caller's host and port are used; the arguments of later calls are
     * ignored. If init throws, ourInstance is already assigned, so later calls get an instance
     * with no connector, and sign or verify then tries reInit.
     */
    public static BiCryptEngine getInstance(final String host, final String port) throws GPKClientException {
        
        if (ourInstance == null) {
            synchronized (lock) {
                if (ourInstance == null) {
                    ourInstance = new BiCryptEngine();
                    ourInstance.init(host, port);
                }
                
            }
        }
        return ourInstance;
    }
    
    private BiCryptEngine() {
        if (log.isDebugEnabled()) log.debug("BiCryptEngine: <- ");
        if (log.isDebugEnabled()) log.debug("BiCryptEngine: -> ");
    }
    
    /**
     * Must run under lock or during construction, because it replaces connectorId, which the sign
     * and verify paths read.
     */
    private void init(final String host, final String port) throws GPKClientException {
        if (log.isDebugEnabled()) log.debug("init: <- host=" + host + " port=" + port);
        this.host = host;
        this.port = port;
        connectorId = new Data(50);
        if (log.isDebugEnabled()) log.debug("init: <- try count=" + tryCount);
        if (log.isDebugEnabled()) log.debug("init: Connecting to the cryptobox server...");
        // Both settings come from JVM system properties; a non-numeric level such as "debug" falls
        // back to 0.
        String logName = System.getProperty("com.taltavia.security.cryptobox.log", "");
        String logLevelText = System.getProperty("com.taltavia.security.cryptobox.loglevel", "0");
        int loglevel = 0;
        try {
            loglevel = Integer.parseInt(logLevelText);
        } catch (NumberFormatException e) {
            loglevel = 0;
        }
        // A nonzero code clears connectorId, so the next getSign or verifySign sees no session and
        // tries one reconnect.
        int errCode = bcr_begin(connectorId, logName, loglevel, host, port);
        if (errCode != 0) {
            log.error("init: errCode=" + errCode);
            connectorId = null;
            throw new GPKClientException("Error while connecting to cryptobox server", errCode);
        }
        if (log.isDebugEnabled()) log.debug("init: Connected with connectorId.data=" + Utils.toHexString(connectorId.data));
        if (log.isDebugEnabled()) log.debug("init: -> tryCount=" + tryCount);
    }
    
    /**
     * Ends the open session, if any, before connecting again. Errors are only logged here. The
     * recursive retry in the caller sees the still missing connector and gives up.
     */
    private void reInit() {
        if (log.isDebugEnabled()) log.debug("reInit: <- ");
        try {
            if ((connectorId != null) && (connectorId.data != null)) bcr_end(connectorId.data);
            this.init(host, port);
        } catch (Exception e) {
            log.error("reInit: " + e.getMessage(), e);
        }
        if (log.isDebugEnabled()) log.debug("reInit: -> ");
    }
    
    
    
    public byte[] getSign(final byte[] alias, final byte[] data) throws GPKClientException {
        if (log.isDebugEnabled()) log.debug("getSign: <- connectorId=" + connectorId + " tryCount=" + tryCount + " aliasbytes="+ Utils.toHexString(alias) + " data="+ Utils.toHexString(data) );
        synchronized (lock) {
            
            // Trace: the first failure raises tryCount from 0 to 1, reconnects and recurses; the
            // lock is reentrant, so the nested call does not block. If that call fails too,
            // tryCount is 1, it is reset to 0 and the exception carries code -1.
            if ((connectorId == null) || (connectorId.data.length == 0)) {
                log.error("getSign: Tryout [" + (tryCount + 1) + "] failed.");
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return this.getSign(alias, data);
                } else {
                    tryCount = 0;
                    throw new GPKClientException("Error while sign data", -1);
                }
            }
            
            // 8192 is the capacity given to the native call for the signature; only the filled
            // data array is used afterwards.
            Data sign = new Data(8192);
            final int errCode = bcr_sign_data(connectorId.data, alias, data, sign);
            if (errCode != 0) {
                log.error("getSign: Tryout [" + (tryCount + 1) + "] failed. ErrCode=" + errCode);
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return this.getSign(alias, data);
                } else {
                    tryCount = 0;
                    throw new GPKClientException("Error while sign data", errCode);
                }
            }
            // Reset on success, so a later failure again gets its one retry.
            tryCount = 0;
            // Returns a separate array, so changes by the caller do not touch the holder the
            // native call filled.
            final byte[] signData = new byte[sign.data.length];
            System.arraycopy(sign.data,0,signData,0,sign.data.length);
            if (log.isDebugEnabled()) log.debug("getSign: -> signature=" + Utils.toHexString(signData));
            return signData;
        }
    }
    
    public boolean verifySign(final byte[] data,final byte[] signature,final String keyStorage,final byte[] alias) throws GPKClientException {
        if (log.isDebugEnabled()) log.debug("verifySign: <- connectorId=" + connectorId + " tryCount=" + tryCount + " data=" + Utils.toHexString(data) + " signature=" + Utils.toHexString(signature) + " keystore=" + keyStorage + " aliasbytes=" + Utils.toHexString(alias) );
        synchronized (lock) {
            if ((connectorId == null) || (connectorId.data.length == 0)) {
                log.error("verifySign: Tryout [" + (tryCount + 1) + "] failed.");
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return this.verifySign(data,signature,keyStorage,alias);
                } else {
                    tryCount = 0;
                    throw new GPKClientException("Error while verify data", -1);
                }
            }
            // The native call reports, in this holder of capacity 50, the alias of the key that
            // matched the signature.
            Data keyalias = new Data(50);
            final int errCode = bcr_verify_data_sign(connectorId.data, keyStorage, data, signature, keyalias);
            if (errCode != 0) {
                log.error("verifySign: Tryout [" + (tryCount + 1) + "] failed. ErrCode=" + errCode);
                if (tryCount < 1) {
                    tryCount++;
                    reInit();
                    return this.verifySign(data,signature,keyStorage,alias);
                } else {
                    tryCount = 0;
                    throw new GPKClientException("Error while verify data", errCode);
                }
            }
            tryCount = 0;
            // Error code 0 alone is not enough: the result is true only when the reported key
            // alias equals the expected alias byte for byte, so a valid signature by another key
            // gives false.
            final boolean result = Arrays.equals(alias, keyalias.data);
            if (log.isDebugEnabled()) log.debug("verifySign: -> " + result);
            return result;
        }
    }
    
    
    @Override
    protected void finalize() throws Throwable {
        if (log.isDebugEnabled()) log.debug("finalize: <- ");
        super.finalize();
        // Releases the native session when the instance is collected; errors are logged and not
        // thrown.
        if ((connectorId != null) && (connectorId.data != null)) {
            try {
                bcr_end(connectorId.data);
            } catch (Exception e) {
                log.error("finalize: " + e.getMessage(), e);
            }
        }
        if (log.isDebugEnabled()) log.debug("finalize: -> ");
    }
    
    @Override
    public String toString() {
        return "BiCryptEngine [host=" + host + ", port=" + port + ", session=" + connectorId + "]";
    }
    
    
    /**
     * Each Data argument is an output parameter that the native code fills; each method returns 0
     * on success and otherwise an error code.
     */
    private native int bcr_begin(Data connector,String logName,int logLevel,String host, String port );
    private native void bcr_end(byte[] connectorData);
    private native int bcr_sign_data(byte[] connectorData, byte[] alias, byte[] data, Data sign);
    private native int bcr_verify_data_sign(byte[] connectorData, String keyStorage, byte[] data, byte[] signature, Data keyalias);
    
    
    /**
     * Output holder for native calls. Java code only sets max (50 for the session and the alias,
     * 8192 for the signature) and reads data after the call.
     */
    private static class Data {
        
        public Data(int max) {
            this.max = max;
        }
        
        public byte[] data;
        public int max;
        
        @Override
        public String toString() {
            if (data == null) return "Data [null]";
            return Utils.toHexString(data);
        }
    }
    
    
}
