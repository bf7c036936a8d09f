/*
 * Uploads a local file to an HTTP(S) server as a single multipart/form-data POST and opens
 * download connections, following at most three redirects, each of which must point to the same
 * host over HTTPS. An upload goes through uploadFile: it writes a multipart header, streams the
 * file, writes a footer, checks the status with checkResponseError and checkRedirect, and returns
 * the URI given in the URI-Name response header. Every connection passes through setupConnection,
 * which for HTTPS builds one SSLSocketFactory on first use and caches it, from the trust store,
 * key store and key password held by the instance. Set those stores before the first HTTPS
 * connection, because a later change does not rebuild the cached factory.
 */
package cft.isd.sksj.xml.signature;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * http файловый клиент
 */
public class FileManagerClient {
    private final static Logger logger = LoggerFactory.getLogger(FileManagerClient.class);
    /**
     * Used twice: as the JVM-wide https.protocols value set in the constructor, and as the
     * SSLContext algorithm in getSSLSocketFactory.
     */
    private final static String protocol = "TLSv1.2";
    /**
     * uploadFile reads this header from the final response, and its absence turns the upload into
     * an IOException.
     */
    private final static String TARGET = "URI-Name"; // заголовок ответа с URI загруженного файла

    public KeyStore getTrustStore() {
        return this.trustStore;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    /**
     * Replaces any earlier trust store with a new in-memory one that holds just the certificate
     * read from certfile, stored under alias, or under "JDCEClientTrustStore" when alias is null.
     * Any failure is only logged and leaves trustStore null, so getSSLSocketFactory then falls
     * back to SKSJX509TrustManager instead of failing.
     */
    public void setTrustStore(String certfile, String alias) {
        try {
            alias = alias == null ? "JDCEClientTrustStore" : alias;
            this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty keystore; without it setCertificateEntry throws
            // because the store is not loaded.
            this.trustStore.load(null);
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certfile));
            this.trustStore.setCertificateEntry(alias, cert);
            logger.trace("load cert DN=[{}] in trust store [{}]", ((X509Certificate) cert).getSubjectDN(), alias);
        } catch (Throwable ex) {
            logger.error("Failed to load cert in trust store [{}]", ex.getMessage());
            this.trustStore = null;
        }
    }

    public KeyStore getKeyStore() {
        return this.keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyPassword() {
        return this.keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Called by getSSLSocketFactory only when keyStore is non-null; the keys are unlocked with
     * keyPassword, which starts as "" and so gives an empty char array when never set.
     */
    protected KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {
        logger.debug("init key manager with algorithm " + KeyManagerFactory.getDefaultAlgorithm());
        KeyManagerFactory kmFact = KeyManagerFactory.getInstance("SunX509");
        kmFact.init(this.keyStore, this.keyPassword.toCharArray());
        return kmFact.getKeyManagers();
    }

    /**
     * Called by getSSLSocketFactory only when trustStore is non-null, so the factory is
     * initialised from that store alone.
     */
    protected TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
        logger.debug("init trust manager with algorithm " + TrustManagerFactory.getDefaultAlgorithm());
        TrustManagerFactory tmFact = TrustManagerFactory.getInstance("SunX509");
        tmFact.init(this.trustStore);
        return tmFact.getTrustManagers();
    }

    private static InputStream fullStream(String fname) throws IOException {
        FileInputStream fis = new FileInputStream(fname);
        DataInputStream dis = new DataInputStream(fis);
        byte[] bytes = new byte[dis.available()];
        dis.readFully(bytes);
        return new ByteArrayInputStream(bytes);
    }

    public FileManagerClient() {
        System.setProperty("https.protocols", protocol);
    }


    /**
     * Every pass of the loop opens a new connection and resends the whole file. With redirectCount
     * going 0, 1, 2, 3, a fourth redirect throws, so the file can be sent at most four times.
     */
    private String uploadFile(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {
        if (fileToSend == null)
            throw new IOException("FileManagerClient.uploadFile - не указан параметр fileToSend");
        if (uploadToUrl == null)
            throw new IOException("FileManagerClient.uploadFile - не указан параметр uploadToUrl");
        if (originalFileName == null)
            throw new IOException("FileManagerClient.uploadFile - не указан параметр originalFileName");

        URL uploadUrl = new URL(uploadToUrl);
        URLConnection uploadConnection;
        String uploadedFileUri;


        int redirectCount = 0;
        while (true) {
            // Sizes are computed only when debug logging is on; the integer division truncates, so
            // 5,500,000 bytes logs as 5Mb.
            if (logger.isDebugEnabled()) {
                long fileSize = fileToSend.length();
                long fileSizeMb = fileSize / (1024 * 1024);
                logger.debug("uploadFile: " + uploadUrl.toString() + ", " + fileSize + "(" + fileSizeMb + "Mb)");
            }


            // This block only logs proxy settings; any exception here is printed and ignored, so
            // the upload continues either way.
            try {
                System.setProperty("java.net.useSystemProxies", "true");
                logger.debug("http.proxyHost = " + System.getProperty("http.proxyHost"));
                logger.debug("http.proxyPort = " + System.getProperty("http.proxyPort"));
                logger.debug("https.proxyHost = " + System.getProperty("https.proxyHost"));
                logger.debug("https.proxyPort = " + System.getProperty("https.proxyPort"));

                List<Proxy> proxies = ProxySelector.getDefault().select(uploadUrl.toURI());
                for (Proxy proxy : proxies) {
                    logger.debug("proxy hostname : " + proxy.type());
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    if (addr == null) {
                        logger.debug("No Proxy");
                    } else {
                        logger.debug("proxy hostname : " + addr.getHostName());
                        logger.debug("proxy port : " + addr.getPort());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            uploadConnection = uploadUrl.openConnection();
            setupConnection(uploadConnection, true);

            // For example, a clock value of 255 ms would give the boundary
            // "----=FileManagerClient.ff".
            String boundary = "----=FileManagerClient." + Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
            // windows-1251 is used only when file.encoding is unset; the value only labels the
            // part headers, and the file bytes are sent unchanged.
            String encoding = System.getProperty("file.encoding", "windows-1251");


            // The header is always encoded as windows-1251 whatever the encoding label says, so
            // characters in originalFileName that this charset cannot map become '?'.
            byte[] header = ("--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"attached-file\"; filename=\"" + originalFileName + "\"\r\n" +
                    "Content-Encoding:" + encoding + "\r\n" +
                    "Content-Type: application/octet-stream; charset=" + encoding + "\r\n\r\n"
            ).getBytes("windows-1251");

            byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes();

            // Must equal exactly the bytes written below, e.g. a 200-byte header, 1000-byte file
            // and 40-byte footer give 1240.
            int contentLength = (int) (header.length + fileToSend.length() + footer.length);
            uploadConnection.setRequestProperty("Content-Length", "" + contentLength);
            uploadConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);


            // Header, then the file in 4096-byte chunks, then the footer, written in the same
            // order as counted in contentLength; the stream is closed before any response code is
            // read.
            try (OutputStream os = uploadConnection.getOutputStream()) {
                try (InputStream is = new FileInputStream(fileToSend)) {
                    os.write(header);
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    os.write(footer);
                }
            }

//Check if any error occurred during file upload.
            checkResponseError(uploadConnection);

//Check if redirect to another server location has been requested.
            URL redirectUrl = checkRedirect(uploadConnection);
            // null means a 200 or a non-HTTP connection; checkResponseError ran first, so 500, 413
            // and 406 already failed with their specific causes, and checkRedirect throws for any
            // other non-200 code.
            if (redirectUrl == null)
                break;
            // The limit is checked before the redirect is followed, allowing the first request
            // plus three redirects.
            if (redirectCount >= /*MAX_REDIRECTS*/3)
                throw new IOException("Too many http redirects");
            uploadUrl = redirectUrl;
            redirectCount++;
        }//while

        // Read from the last connection of the loop, the one that answered 200.
        uploadedFileUri = uploadConnection.getHeaderField(TARGET);

        logger.debug("post -> file=[{}], TRNMOD=[{}]", fileToSend.getName(), uploadToUrl);
        logger.debug("post -> URL=[{}]", uploadedFileUri);

        if (uploadedFileUri == null)
            throw new IOException("FileManagerClient.uploadFile " + fileToSend.getName() + " to " + uploadToUrl + " failed: No URI-Name header in response");

        return uploadedFileUri;
    }//uploadFile

//------------------------------------------------------------------------------------------------------------------------------

    public void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException {
        // The query string is appended blindly, so uploadToUrl must not already contain one;
        // originalUri goes into the filename field of the part, and the returned URI is discarded.
        uploadFile(fileToSend, uploadToUrl + "?isRecover=true", originalUri);
    }

    /**
     * Returns the URI-Name value that the server gave for the stored file.
     */
    public String post(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {
        return uploadFile(fileToSend, uploadToUrl, originalFileName);
    }

    /**
     * The factory is built on the first HTTPS connection and reused for every later one, whatever
     * the stores hold by then.
     */
    public void initializeSSL(HttpsURLConnection con) throws Exception {
        if (this.sslSocketFactory == null)
            this.sslSocketFactory = getSSLSocketFactory();
        con.setSSLSocketFactory(this.sslSocketFactory);
    }

    protected SSLSocketFactory getSSLSocketFactory() throws Exception {
        // A configured trust store and key store are used; without them the JVM's trust decides and
        // no client certificate is presented.
        TrustManager[] tms = this.trustStore != null ? getTrustManagers() : new TrustManager[]{new SKSJX509TrustManager()};
        logger.debug("getSSLSocketFactory TrustManager=" + Arrays.asList(tms));
        // A null key manager array is passed straight to SSLContext.init when no key store is set.
        KeyManager[] kms = this.keyStore != null ? getKeyManagers() : null;
        SSLContext context = SSLContext.getInstance(protocol);
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(kms, tms, null);
        return context.getSocketFactory();
    }

    /**
     * Opens a connection without a request body, connects, and follows up to three same-host HTTPS
     * redirects; the returned connection has answered 200 and is ready to read, and any other
     * status throws.
     */
    public URLConnection openDownloadConnection(URL url) throws IOException {
        int redirectCount = 0;
        while (true) {
            logger.debug("+ openDownloadConnection [{}]", url.toString());

            try {
                System.setProperty("java.net.useSystemProxies", "true");
                List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
                for (Proxy proxy : proxies) {
                    logger.debug("proxy hostname : " + proxy.type());
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    if (addr == null) {
                        logger.debug("No Proxy");
                    } else {
                        logger.debug("proxy hostname : " + addr.getHostName());
                        logger.debug("proxy port : " + addr.getPort());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            URLConnection con = url.openConnection();
            setupConnection(con, false);
            con.connect();
            // The target of an accepted redirect replaces url for the next pass; null means this
            // connection is the final one.
            url = checkRedirect(con);
            if (url == null)
                return con;
            // Same limit as the upload loop: the first request plus three redirects.
            if (redirectCount >= /*MAX_REDIRECTS*/3)
                throw new IOException("Too many http redirects");

            redirectCount++;
        }//while
    }

    private String keyPassword = "";
    private KeyStore trustStore;
    private KeyStore keyStore;
    /**
     * Built lazily by initializeSSL and shared by all HTTPS connections of this instance.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Automatic redirects are turned off so that checkRedirect can vet each hop; caching and user
     * interaction are disabled. Non-HTTP connections pass through unchanged, and an SSL setup
     * failure is rethrown as an IOException that carries only the message.
     */
    private void setupConnection(URLConnection con, boolean isDoOutput) throws IOException {
        if (con instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) con;
            http.setAllowUserInteraction(false);
            http.setDoOutput(isDoOutput);
            http.setUseCaches(false);
            http.setInstanceFollowRedirects(false);

            if (http instanceof HttpsURLConnection) {
                try {
                    initializeSSL((HttpsURLConnection) http);
                } catch (Exception e) {
                    throw new IOException("Error open SSL-connection: " + e.getMessage());
                }//try
            }
        }
        logger.debug("open SSL-connection");
    }

    private URL checkRedirect(URLConnection con) throws IOException {
        //Check if redirect to another server location has been requested.
        if (con instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) con;
            int responseCode = http.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) { //302 или 301
                URL redirectUrl = new URL(http.getHeaderField("Location"));
                URL connUrl = http.getURL();
                logger.trace("redirect from {} to {}", connUrl.toString(), redirectUrl.toString());
                if ((redirectUrl.getHost().equalsIgnoreCase(connUrl.getHost()))
                        &&
                        ("https".equalsIgnoreCase(redirectUrl.getProtocol()))
                    )
                    return redirectUrl;
                throw new IOException("Wrong redirect from " + connUrl.toString() + " to " + redirectUrl.toString());
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                StringBuilder responseDump = new StringBuilder();
                responseDump.append("Error open http connection to ").append(http.getURL().toString())
                        .append(". Status: ").append(responseCode)
                        .append(", message: ").append(http.getResponseMessage());
                for (String key : http.getHeaderFields().keySet())
                    responseDump.append('\n')
                            .append(key).append(": ").append(http.getHeaderField(key));
                logger.error("response [{}]", responseDump.toString());
                throw new IOException("Error open http connection. response code: " + responseCode + ", message: " + http.getResponseMessage());
            }
        }
        return null;
    }

    /**
     * Maps 500, 413 and 406 to an IOException with message "TRNMOD" and a specific SKSJException
     * subtype as its cause, so callers can tell them apart through getCause; every other code is
     * left for checkRedirect.
     */
    private void checkResponseError(URLConnection con) throws IOException {
        if (con instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) con;
            int responseCode = http.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) throw new IOException("TRNMOD", new SKSJException.InternalTRNMODException());
            if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
                throw new IOException("TRNMOD", new SKSJException.RequestEntityTooLargeTRNMODException());
            if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) throw new IOException("TRNMOD", new SKSJException.NotAcceptedTRNMODException());
        }
    }
}
