package com.taltavia.security.gpk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is able to work with PROVIDER FTC and uses corresponding native library
 * intended for working with GPKs.
 * It
 *   - starts and ends session
 *   - calculates hashes
 *   - signs and verifies signatures
 *   - encrypts and decrypts data for the recipients given by certificates
 */
public class GPKClient {
	
    private static final Logger log=LoggerFactory.getLogger(GPKClient.class);

    /**
     * Timer thread that closes this client through the cache after the check timeout.
     */
    private Thread thread = null;
	private GPKClientCache cache;
	
	/**
	 * Native session handle, set at construction.
	 */
	private long session = 0;
	private String host = null;
	private int port = 0;
	
   	/**
	 * Expected binary version of the native library.
	 */
    public static final int JNI_DLL_BIN_VER = 1;
  	 
	/** Open session to the device */
	public native static GPKClient startSession(String spn, String password) throws GPKClientException;
	
	/** Инициализируем Session */
	private GPKClient(String host, String port, long session) {
		log.debug("GPKClient: <-> host=" + host + " port=" + port + " session = 0x" + Long.toString(session, 16).toLowerCase());
		this.session = session;
		this.host = host;
		this.port = Integer.parseInt(port);
	}
	
    static {
        try {
            log.debug("<init>: Load native library for PROVIDER FTC");
        	// If the library is missing, this is only logged and later native calls fail. A
        	// version mismatch throws and is not caught here, so the class fails to initialize.
        	System.loadLibrary("provider-ftc");
            int loadedLibraryVersion = get_jni_dll_bin_ver();
            if (loadedLibraryVersion != JNI_DLL_BIN_VER) {
                throw new IllegalArgumentException(String.format(
                    "current provider-ftc binary library version (%d) is incompatible with %d",
                    loadedLibraryVersion, JNI_DLL_BIN_VER));           	
            }
            log.debug("<init>: Library for PROVIDER FTC loaded");
        } catch (UnsatisfiedLinkError x) {		
            log.error("<init>: " + x.getLocalizedMessage(), x);
		} 
    }
	
    @Override
    protected void finalize() throws Throwable {
		if (log.isDebugEnabled()) log.debug("finalize: <- ");
		// Hands the client to the cache for closing, if one is attached.
		closeFatal();
		super.finalize();
		if (log.isDebugEnabled()) log.debug("finalize: -> ");
    }

	private long getSession() {
		if (log.isDebugEnabled()) log.debug("getSession: " + super.toString());
		log.debug("getSession: <-> session = 0x" 
				  + Long.toString(session, 16).toLowerCase());
		return session;
	}

	private void setSession(long session) {
		if (log.isDebugEnabled()) log.debug("setSession: " + super.toString());
		log.debug("setSession: <->session = 0x" + Long.toString(session, 16).toLowerCase());
		this.session = session;
	}

	/** Привязываем клиента к кэшу и запускаем таймер его закрытия */
	public synchronized void setCache(GPKClientCache cache, final int checkTimeout) {
		
		this.cache = cache;
		
		// if thread active interrupt it
		if (thread != null && thread.isAlive()) {
            thread.interrupt();
			thread = null;
		}
		
		// close the client after checkTimeout seconds
		if (checkTimeout > 0) {
			thread = new Thread(new Runnable() {
					public void run() {
						try {
							if(log.isDebugEnabled()) log.debug("run: <- begin timeouter");
							Thread.sleep(checkTimeout * 1000);
                            // Uses the cache passed to setCache, not the field, so clearCache does
                            // not stop a pending timer. An interrupt ends the timer without
                            // closing.
                            cache.closeGPKClient(GPKClient.this);
							if (log.isDebugEnabled()) log.debug("run: -> end timeouter");
						} catch (InterruptedException e) {
							if (log.isDebugEnabled()) log.debug("run: -> stop timeouter");
						} catch (GPKClientException e) {
							log.error("run: ", e);
						}
					}
				}, "gkpClient[host=" + this.host + " port=" + this.port + " sessionId=" + this.session + "] - timeouter"
            );
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	public synchronized void clearCache() {
		this.cache = null;
	}	
	
	public String toString() {
		return "GPKClient[host=" + this.host + " port=" + this.port + " sessionId=" + this.session + "]";
	}
	
	/** Close session to the device*/
	native void endSession() throws GPKClientException;
	
	/** Put connection with GPKClient to available */
	public synchronized void close() throws GPKClientException {
        // Without a cache nothing happens and the session stays open.
        if (cache != null) {
            cache.checkinGPKClient(this);
        }
	}

	/** Закрываем GPKClient и убираем его из кэша*/
	public synchronized void closeFatal() throws GPKClientException {
        // Without a cache nothing happens.
        if (cache != null) {
            cache.closeGPKClient(this);
		}
	}

	/** Делаем HASH по алгоритму GOST2001 (параметр не используется)
	 */
    public void createHash(boolean md5) throws GPKClientException {
        // md5 is ignored.
        createHash(GPKAlgorithm.GOST2001);
    }

    /** Делаем HASH с использованием алгоритма
     *  @see GPKAlgorithm
     */
    public void createHash(GPKAlgorithm algorithm) throws GPKClientException {
        if (algorithm == null) {
            // A null algorithm means GOST2001.
            algorithm = GPKAlgorithm.GOST2001;
        }
        createHash(algorithm.getCode());
    }

    /** Получаем дескриптор ключа для создания подписи
     */
    public void getKeyHandle(String alias, GPKAlgorithm algorithm) {
        getKeyHandle(alias, null, algorithm);
    }

    /** Получаем дескриптор ключа для создания подписи (GOST2001)
     */
    public void getKeyHandle(String alias) {
        getKeyHandle(alias, null, GPKAlgorithm.GOST2001);
    }

    /** Получаем дескриптор ключа для создания подписи (GOST2001)
     */
    public void getKeyHandle(String alias, String password) {
        getKeyHandle(alias, password, GPKAlgorithm.GOST2001);
    }

    /** Получаем дескриптор ключа для создания подписи
     */
    public void getKeyHandle(String alias, String password, GPKAlgorithm algorithm) {
        if (algorithm == null) {
            // A null algorithm means GOST2001.
            algorithm = GPKAlgorithm.GOST2001;
        }
        getKeyHandle(algorithm.getCode(), alias, password);
    }

	// native methods
	/** Start HASH with the algorithm of the given code */
    public native void createHash(int fun);

	/** Make HASH data in GPK */
	public native void hashData(byte[] bytes) throws GPKClientException;

	/**
	 * Sign the calculated HASH with the key of the session.
	 * @return signature data if success
	 * @throws GPKClientException otherwise */
	public native byte[] signHash() throws GPKClientException;

	/** Get hash from GPK */
	public native byte[] getHash() throws GPKClientException;

	/** Verify signature.
	 * @return true if signature can be verified
	 * @throws GPKClientException*/
	public native boolean verifySignature(byte[] data, byte[] signature) throws GPKClientException;

	/** Verify Message Pro signature.
	 * @param body presents the document data.
	 * @param signature presents the electronic signature value.
	 * @param certificate presents the signer certificate.
	 * @return true if signature can be verified
	 * @throws GPKClientException*/	
	public native boolean verifyMsgPro(byte[] body, byte[] signature, byte[] certificate)  throws GPKClientException;

	/** Sign document and create signature value for Message Pro.
	 * @param body presents the document to be signed.
	 * @return signature
	 */	
	public native byte[] signMsgPro(byte[] body) throws GPKClientException;

	/** Get key descriptor*/
	public native void getKeyHandle(int fun, String user, String password);

	/**
	 * Add recipient certificate for ciphering.
	 * @param cert certificate
	 * @throws GPKClientException*/
	public native void addCipherCertificate(byte[] cert) throws GPKClientException;
	
	/**
	 * Begin encryption / decryption process
	 * @param encryptMode - True for encryption, False for decryption
	 * @throws GPKClientException*/
	public native void cipherStart(boolean encryptMode) throws GPKClientException;
	/**
	 * @param bytes - Helper procedure to pass data to be encrypted or decrypted
	 * @throws GPKClientException*/
	public native void cipherWrite(byte bytes[]) throws GPKClientException;
	/**
	 * Read encrypted or decrypted data
	 * @throws GPKClientException*/
	public native byte[] cipherRead() throws GPKClientException;
	
	/**
	 * Close a pair of helper procedures for encryption / decryption
	 * @throws GPKClientException*/
	public native void cipherEnd() throws GPKClientException;
	
	/** Binary version of the loaded native library */
    public static native int get_jni_dll_bin_ver();

}
