/*
 * Maps digest algorithm URIs to Java MessageDigest algorithm names in a static registry and hands
 * out a fresh digester for each lookup. The digester is itself an OutputStream, so canonical bytes
 * can be written or streamed straight into the hash. Callers get an instance with getInstance,
 * feed it through the write methods, then call getDigest. The registry can be emptied or extended
 * at runtime through clearImplementations and addImplementation.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Базовый класс микро-модели XML-DSIG в части реализации дайджест-алгоритма.
 */
public class DigestMethod extends OutputStream {
    private static Logger logger = LoggerFactory.getLogger(DigestMethod.class);

    public static final String URI_SHA1 = "http://www.w3.org/2000/01/xmldsig/sha1";
    public static final String URI_MD5 = "http://www.w3.org/2000/01/xmldsig/md5";
    public static final String URI_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    public static final String URI_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";
    public static final String URI_GOST3411 = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
    public static final String URI_GOST3411_2012_256 = "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256";
    public static final String URI_GOST3411_2012_512 = "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512";
    public static final String URI_200009SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

    /**
     * Keyed by URI; two URIs may share one algorithm, as both SHA-1 URIs map to "SHA". Adding an
     * existing URI replaces its entry.
     */
    protected static HashMap<String, DigestMethodDesc> implementations = new HashMap<String, DigestMethodDesc>();

    static {
      addImplementation(URI_SHA1, "SHA", null);
      addImplementation(URI_SHA256, "SHA-256", null);
      addImplementation(URI_SHA512, "SHA-512", null);
      addImplementation(URI_MD5, "MD5", null);
      addImplementation(URI_GOST3411, "GOST3411", null);
      addImplementation(URI_GOST3411_2012_256, "GOST3411-2012-256", null);
      addImplementation(URI_GOST3411_2012_512, "GOST3411-2012-512", null);

      addImplementation(URI_200009SHA1, "SHA", null);
    }

    /**
     * After this call every getInstance returns null until addImplementation registers URIs again.
     */
    public static void clearImplementations() {
      implementations.clear();
    }

    /**
     * Добавляет определения DigestMethod для определенного URI. Этот метод
     * используется при инициализации для добавления всех используемых
     * алгоритмов.
     *
     * @param uri - URI метода дайджестирования
     * @param algorithm имя алгоритма
     * @param provider провайдер, используемый для вычисления дайджеста
     */
    public static void addImplementation(String uri, String algorithm, String provider) {
        // A null provider makes the constructor use the default JCA provider lookup for the
        // algorithm name.
        implementations.put(uri, new DigestMethodDesc(uri, algorithm, provider));
    }

    /**
     * Получает точку входа для дайджест-алгоритма по указанному URI.
     * Если алгоритм для URI не определен, метод возвращает <code>null</code>.
     *
     * @param uri алгоритм хэширования.
     * @return дайджест метод
     */
    public static DigestMethod getInstance(String uri) {
        if (uri == null) {
            return null;
        }
        // Unknown URIs are only logged at warn level; callers such as Manifest turn the null into
        // their own error.
        DigestMethodDesc dmd = implementations.get(uri);
        if (dmd == null) {
            logger.warn("DigestMethod for uri: " + uri + " not defined");
            return null;
        }
        // Each call builds a new MessageDigest, so instances never share hashing state.
        return new DigestMethod(dmd);
    }

    protected String uri;
    protected String algo;
    protected MessageDigest digest;

    /**
     * Uses the default provider only; an unsupported name is logged and then thrown as an
     * unchecked RuntimeException.
     */
    protected DigestMethod(String uri, String algo) {
      this.uri = uri;

      this.algo = algo;
      try {
        digest = MessageDigest.getInstance(algo);
      } catch (NoSuchAlgorithmException nsae) {
        logger.error(getId() + ": Error creating DigestMethod for algo=" + algo, nsae);
        throw new RuntimeException("Error creating DigestMethod for algo=" + algo + ". No such algorithm.");
      }
    }

    protected DigestMethod(DigestMethodDesc dmd) {
      uri = dmd.uri;
      algo = dmd.algorithm;
      try {
        // Both lookup failures are rethrown unchecked, so getInstance may throw for a URI that is
        // registered but whose algorithm or provider is missing at runtime.
        digest = (dmd.provider == null) ? MessageDigest.getInstance(algo) : MessageDigest.getInstance(algo, dmd.provider);
      } catch (NoSuchAlgorithmException nsae) {
        logger.error(getId() + ": Error creating DigestMethod for algo=" + algo, nsae);
        throw new RuntimeException("Error creating DigestMethod for algo=" + algo + ". No such algorithm.");
      } catch (NoSuchProviderException e) {
        logger.error(getId() + ": Error creating DigestMethod for algo=" + algo, e);
        throw new RuntimeException("Error creating DigestMethod for algo=" + algo + " and provider=" + dmd.provider + ". No such provider.");
      }
    }

    protected String getId() {
      return "DigestMethod(" + algo + ")";
    }

    /**
     * Получает URI DigestMethod.
     */
    public String getURI() {
        return uri;
    }

    public void reset() {
        logger.trace("reset");
        digest.reset();
    }

    public byte[] getDigest() {
        // MessageDigest.digest also resets the state, so a second call without new writes returns
        // the hash of empty input.
        byte[] data = digest.digest();
        if (logger.isDebugEnabled()) {
            logger.debug("{}: getDigest: {}", getId(), Base64.encode(data));
        }
        return data;
    }

    /**
     * Only the low 8 bits of b are hashed, per the OutputStream contract; for example 0x1FF adds
     * the byte 0xFF.
     */
    public void write(int b) {
        digest.update((byte) b);
    }

    public void write(byte[] b) {
      // At debug level the whole buffer is hex-logged before hashing, which can be large for big
      // canonical documents; the offset variant below does not log.
      if (logger.isDebugEnabled()) {
        logger.debug(getId() + ": update: (hex) [" + AppUtils.toHexString(b).toUpperCase() + "]");
      }
      digest.update(b);
    }

    public void write(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    /**
     * Registry entry holding the URI, JCA algorithm name and optional provider name that the
     * constructor needs.
     */
    private static class DigestMethodDesc {
        String uri;
        String algorithm;
        String provider;

        private DigestMethodDesc(String uri, String algorithm, String provider) {
            this.uri = uri;
            this.algorithm = algorithm;
            this.provider = provider;
        }
    }
}
