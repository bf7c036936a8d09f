/*
 * Loads a properties file lazily, once, and serves its values, and keeps two lookup tables for a
 * JCA Provider. checkLoad loads the file on first use from the path in the
 * provider-ftc.configuration system property, or from Provider.properties if that is unset; load
 * tries the file system first and then the classpath root. After loading, log prints the other
 * keys in sorted order and collects the Alg.Alias.Signature.<oid> entries into signatures, which
 * initProvider then registers with a Provider. refreshOIDs builds oids from a provider's keys.
 * getOIDs and getProviderByOID do not trigger a load, so they return null until load or
 * refreshOIDs has run.
 */
package com.taltavia.security.gpk;

import com.taltavia.common.StringComparator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис, обеспечивающий загрузку и кэширование конфигурационного файла.
 */
public class Config {
	
    private static final Logger log=LoggerFactory.getLogger(Config.class);
    
    public static final String cfgFileName = "Provider.properties";
    private static Properties cfg = null;
    /**
     * Filled only by refreshOIDs: maps an OID to its signature name, and a signature name to
     * itself.
     */
    private static Hashtable oids = null;
    /**
     * Filled only by log: maps a signature name to a Vector of the OIDs aliased to it.
     */
    private static Hashtable signatures = null;
    
    public static final String BICRYPT_PROVIDER = "BCR";
    public static final String BICRYPTSBER_SIGNATURE = "BCRSBER";
    public static final String CRYPTOPRO_PROVIDER = "CryptoPro";
    public static final String MESSAGEPRO_PROVIDER = "MessagePRO";
    public static final String VIPNET_PROVIDER = "ViPNet";
    public static final String CP2_HOST = "com.taltavia.x509cp.host";
    public static final String CP2_PORT = "com.taltavia.x509cp.port";
    public static final String CP2_ALIAS = "com.taltavia.x509cp.alias";
    public static final String CP4_ALGORITHM = "com.taltavia.x509cp.algorithm";
    public static final String BCR_HOST = "com.taltavia.x509bcr.host";
    public static final String BCR_PORT = "com.taltavia.x509bcr.port";
    public static final String BCR_ALIAS = "com.taltavia.x509bcr.alias";
    public static final String BCR_PASSWORD = "com.taltavia.x509bcr.password";
    public static final String CB_HOST = "com.taltavia.cryptobox.host";
    public static final String CB_PORT = "com.taltavia.cryptobox.port";
    public static final String CB_ALIAS = "com.taltavia.cryptobox.sign.alias";
    public static final String CB_VERIFYALIAS = "com.taltavia.cryptobox.verify.alias";
    public static final String CB_ENCODING = "com.taltavia.cryptobox.encoding";
    public static final String CB_KEYSTORE = "com.taltavia.cryptobox.keystore";
    public static final String MP_HOST = "com.taltavia.x509msgpro.host";
    public static final String MP_PORT = "com.taltavia.x509msgpro.port";
  	public static final String B2K_HOST = "com.taltavia.x509b2k.host";
 	public static final String B2K_PORT = "com.taltavia.x509b2k.port";
 	
    public static final String ALGPROPPREFIX = "Alg.Alias.Signature.";
    public static final String SIGNPROPPREFIX = "Signature.";
    
    public static final String CFG_CACHECHECKPERIOD = "signers.cache.checkperiod";
    public static final String CFG_MIN_SIGNERS_IN_CACHE = "signers.cache.minsize";
    public static final String CFG_INIT_SIGNERS_IN_CACHE = "signers.cache.initialsize";
    public static final String CFG_MAX_SIGNERS_IN_CACHE = "signers.cache.maxsize";
    
    /**
     * A missing file ends in RuntimeException, but content that cannot be read ends the JVM
     * through System.exit(-1).
     */
    protected static void load(String fname) {
    	InputStream src = null;
		try {
	  		src = new FileInputStream(fname);
        } catch (FileNotFoundException x) {            
        	log.debug("load: first try to read " + fname + " cause exception " + x.toString());
        	// The leading slash makes the lookup start at the classpath root, not at this class's
        	// package.
        	URL url = Config.class.getResource("/"  + fname);
            if (url == null) {
            	log.error("load: file doesn't exist: " + fname);
                throw new RuntimeException("load: file doesn't exist: " + fname);
            }
            try {
            	src = url.openStream();
            } catch (IOException e) {
            	log.error("load: wrong jar", e);
                throw new RuntimeException("load: file doesn't exist: " + fname);
            }
        }
        cfg = new Properties();
        try {
            cfg.load(src);
        } catch (IOException x) {
        	log.error("load: wrong config", x);
            System.exit(-1);
        } finally {
        	try {
				if (src != null) src.close();
			} catch (IOException e) {
				log.info("load: src.close",e);
			}
        }
        // Runs on each load and both prints the settings and builds the signatures table; without
        // it getOIDs stays null.
        log();    	
    }

	protected static void log() {
        // Keys are copied and sorted with StringComparator, so the printed order does not depend
        // on hash order.
        int len = cfg.size();
        Vector keys = new Vector(len);
        Enumeration e = cfg.keys();
        while (e.hasMoreElements()) {
            keys.add(e.nextElement());
        }
        Collections.sort(keys, new StringComparator());
        if (log.isInfoEnabled()) log.info("log: Printing provider properties list ...");

        for (int i = 0; i < len; ++i) {
            String key = (String) keys.get(i);
            Object value = cfg.getProperty(key);
            // Example: Alg.Alias.Signature.1.2.3=SIGX adds "1.2.3" to the OID list of SIGX; such
            // alias entries are collected and not printed.
            if (key.startsWith(ALGPROPPREFIX)) {
                String oid = key.substring(ALGPROPPREFIX.length());
                if (signatures == null) signatures = new Hashtable();
                Vector sig_oids = (Vector) signatures.get(value);
                // Если подпись не добавлена, то добавляем
                if (sig_oids == null) {
                    sig_oids = new Vector();
                    signatures.put(value, sig_oids);
                }
                sig_oids.add(oid);
            } else
            	if (log.isInfoEnabled()) log.info(new StringBuffer("log: ").append(key).append(" = ").append(value).toString());
        }
        if (log.isInfoEnabled()) log.info("log: Provider properties list printed");
        return;
    	
    }

    /**
     * Synchronized, so concurrent first calls load the file only once.
     */
    protected synchronized static void checkLoad() {
        if (cfg == null) load(System.getProperty("provider-ftc.configuration", cfgFileName));
    }
    
    /** Чтение строкового значения из конфигурационного файла */
    public static final String getString(String name) {
    	checkLoad();
        try {
        	String prop = cfg.getProperty(name);
        	if (prop == null ) return null;
        	// Properties.load reads the file as ISO-8859-1, so this recovers the raw bytes and
        	// decodes them with cfgfile.encoding, then file.encoding, then UTF8; a UTF-8 file with
        	// Cyrillic text thus comes back readable. Any decoding error gives null.
        	return new String(prop.getBytes("ISO-8859-1"), System.getProperty("cfgfile.encoding", System.getProperty("file.encoding", "UTF8")));
        } catch (Exception e) {
            log.error("getString: " + name + " " + e.getMessage(), e);
            return null;
        }
    }

    
    /**
     * Changes only the cached Properties; the file on disk is not written.
     */
    public static final void setString(String name, String value) {
    	checkLoad();
        cfg.setProperty(name, value);
    }

    /** Чтение конфигурационного файла */
    public static final Properties getCfg() {
        checkLoad();
    	return cfg;
    }

    /**
     * Example: major 1, minor 2, patch 3 and build 45 give "1.2.3, build: 45" or "1.2.3"; a
     * missing key appears as "null" in the string.
     */
    public final static String getVersion(boolean build_number) {
    	URL urlp = Config.class.getResource("/META-INF/build.info");
    	String ver = null;
    	try (InputStream in = urlp.openStream()) {
			Properties props = new Properties();
	        props.load(in);
	        String major = props.getProperty("major.version");
	        String minor = props.getProperty("minor.version");
	        String patch = props.getProperty("patch.level");
	        String build = props.getProperty("build.number");
	        if (build_number)
	        	ver = major + "." + minor + "." + patch + ", build: " + build;
	        else
	        	ver = major + "." + minor + "." + patch;
	        return ver;
		} catch (IOException x) {
			log.error("getVersion: " + x, x);
			throw new RuntimeException("io error: " + x);
		}
    }
    
    /**
     * Получение OIDs для переданного идентификатора алгоритма
     */
    public static Collection getOIDs(String signatureId) {
        return signatures == null ? null : (Collection)signatures.get(signatureId);
    }

    /**
     * Получение провайдера по oid алгоритма
     */
    public static String getProviderByOID(String oid) {
        return oids == null ? null : (String)oids.get(oid);
    }

    /** Начальное заполнение ключами {@link Provider#put(Object, Object)}*/
    public static void initProvider(String signatureId, Provider provider) {
        // Получение OIDs по ключам
        Collection signatureOids = Config.getOIDs(signatureId);
        // No OIDs are known when the name is unknown or the configuration is not loaded, and then
        // the provider is left unchanged.
        if (signatureOids != null) {
            Iterator iterator = signatureOids.iterator();
            while (iterator.hasNext()) {
                String oid = (String) iterator.next();
                provider.put(Config.ALGPROPPREFIX + oid, signatureId);
            }
        }
    }

    /** Перезаполнение Map ключей {@link Provider#keys()}
     */
    public static void refreshOIDs(Provider provider) {
        for (Enumeration it = provider.keys(); it.hasMoreElements();) {
            String key = (String)it.nextElement();
            Object value = provider.get(key);
            String oid = null;
            // Проверяем OID
            if (key.startsWith(ALGPROPPREFIX) && (oid=key.substring(ALGPROPPREFIX.length())) != null || key.startsWith(SIGNPROPPREFIX) && (oid = key.substring(SIGNPROPPREFIX.length())) != null && (value = oid) != null) {
                if (oids == null) oids = new Hashtable();
                oids.put(oid, value);
            }
        }
    }

    /** Вывод содержимого Map {@link Provider#keys()}
     */    
    public static void logProvider(Provider provider, Logger logger) {
        // Writes only the alias keys, with their prefix removed, and only at debug level.
        for (Enumeration keys = provider.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            if (key.startsWith(ALGPROPPREFIX)) {
                key = key.substring(ALGPROPPREFIX.length());
                if (logger.isDebugEnabled()) logger.debug(new StringBuffer("logProvider: Registered alias - ").append(key).toString());
            }
        }
    }

    /**
     * Возвращает значение параметра конфигурационного файла.
     * Если параметр отсутствует или значение параметра не является числом - генерируется NumberFormatException.
     */
    public static int getInteger(String param) throws NumberFormatException {
    	// A missing parameter gives null here, and Integer.parseInt(null) throws
    	// NumberFormatException as the contract says.
    	String value = getString(param);
    	return Integer.parseInt(value);
    }

	/**
     * Возвращает значение параметра конфигурационного файла.
     * Если параметр отсутствует или значение параметра не является числом - возвращается значение по умолчанию.
	 */
    public static int getInteger(String param, int def) {
    	// Example: a value of "abc" or no entry at all returns def; "42" returns 42.
    	int result = def;
    	try {
    		result = getInteger(param);
    	} catch(NumberFormatException e) {}
   		return result;
    }

}
