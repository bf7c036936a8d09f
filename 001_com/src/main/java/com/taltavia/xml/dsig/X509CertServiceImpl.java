/*
 * Checks X.509 certificates against certificate revocation lists downloaded over HTTP, keeping one
 * cached CRL per issuer in a static map shared by all instances. verifyCertificate reads the CRL
 * distribution point URLs from the certificate, asks loadCRL for the issuer's future and blocks on
 * it. loadCRL decides under a lock whether to reuse a finished load, join one in progress, or
 * submit a new one through refreshCRLs. Loads run on a single daemon executor thread, which tries
 * the issuer's URLs in order, checks the CRL signature when the CA certificate is known, and
 * schedules its own reload no later than the CRL's next update. Optional preloading registers
 * trusted CA certificates from the classpath at class initialisation, and each constructor call
 * asks for them to be loaded.
 */
package com.taltavia.xml.dsig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import lombok.Data;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertServiceImpl implements X509CertService {

    private final static Logger log = LoggerFactory.getLogger(X509CertServiceImpl.class);

    private static boolean preloadCRLs;

    private static int minRefreshMinutes;

    /**
     * Keyed by issuer name; each entry holds the issuer's URLs, CA certificate and futures. It is
     * a plain HashMap, written by the static block and by registerCaInfo inside the synchronized
     * loadCRL.
     */
    private static final Map<X500Principal, CAInfo> caInfos = new HashMap<>();

    private static final AtomicLong num = new AtomicLong();

    /**
     * One worker thread runs every download and every scheduled reload in turn, so a slow URL
     * delays loads for all issuers. Daemon threads do not keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("CRL-" + num.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        try {
            Security.addProvider(new BouncyCastleProvider());
            // A missing property gives 60 minutes; getNextUpdate raises any value below 1 to 1.
            minRefreshMinutes = Integer.parseInt(System.getProperty("crl.minRefreshMinutes", "60"));
            preloadCRLs = Boolean.parseBoolean(System.getProperty("crl.preload", 
                            System.getProperty("preloadCRLs", "false")));
            // CA certificates are known only with preloading, so only these issuers get their CRL
            // signatures checked in refreshCRLs.
            if (preloadCRLs) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                // CRL для доверенных сертификатов из /META-INF/certificates
                String[] trustedCrlUrls = new String[]{
                    "http://pki.tax.gov.ru/cdp/4e5c543b70fefd74c7597304f2cacad7967078e4.crl",
                    "http://pki.tax.gov.ru/cdp/fcb21945f2bb7670b371b03cee94381d4f975cd5.crl"
                };
                // Resource i.cer is paired with the URL at index i-1, so the array and the loop
                // bound must stay the same length. A failure on either certificate is caught below
                // and leaves any earlier one registered.
                for (int i = 1; i <= 2; i++) {
                    String name = "/META-INF/certificates/" + i + ".cer";
                    InputStream fnsIn = X509CertServiceImpl.class.getResourceAsStream(name);
                    X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(fnsIn);
                    CAInfo caInfo = new CAInfo();
                    caInfo.setCertificate(certificate);
                    // The CA certificate's subject becomes the map key, which matches the issuer
                    // name that verifyCertificate looks up for certificates it signed.
                    caInfo.setIssuer(certificate.getSubjectX500Principal());
                    caInfo.getCrlUrls().add(trustedCrlUrls[i - 1]);
                    caInfos.put(caInfo.getIssuer(), caInfo);
                }
            }
        } catch (Exception e) {
            log.error("Can't load trusted certificates for CRL processing", e);
        }
    }

    public X509CertServiceImpl() {
        super();

        // Passing an empty URL list adds no URLs. The call only starts or reuses the load for
        // issuers already registered, and does not wait for it.
        for (CAInfo caInfo : caInfos.values()) {
            // запускаем уже зарегистрированные для загрузки
            loadCRL(caInfo.getIssuer(), Collections.<String>emptyList());
        }
    }

    @Override
    public void verifyCertificate(X509Certificate certificate) throws Exception {

        // A certificate with no CRL distribution point URLs is accepted without any revocation
        // check.
        List<String> crlUrls = extractCRLUrls(certificate);
        log.trace("Certificate CRL urls: {}", crlUrls);
        if (crlUrls.isEmpty()) {
            return;
        }
        // The call returns the cached, in-flight or newly submitted future for this issuer; LOAD
        // only changes the log text.
        Future<X509CRL> crlFuture = loadCRL(certificate.getIssuerX500Principal(), crlUrls, Action.LOAD);
        if (! crlFuture.isDone()) {
            log.debug("CRL load waiting...");
        }
        // Blocks until the issuer's load finishes. When several URLs fail in turn, their timeouts
        // add up.
        X509CRL crl = crlFuture.get();

        // если критический то так 
        if (crl == null) {
            // A missing CRL fails verification only when this certificate marks the distribution
            // point extension as critical; otherwise the certificate is accepted unchecked.
            Set<String> criticalOids = certificate.getCriticalExtensionOIDs();
            if (criticalOids == null || !criticalOids.contains("2.5.29.31")) {
                return;
            } else {
                throw new SignatureVerifyException("CRL not loaded!");
            }
        }
        // Revocation is decided solely by whether an entry is present; the entry's date and reason
        // are not consulted.
        X509CRLEntry crlEntry = crl.getRevokedCertificate(certificate);
        if (crlEntry != null) {
            log.debug("CRL contains certificate {}", certificate.getSerialNumber().toString(16));
            throw new SignatureVerifyException("Certificate is found in CRL");
        } else {
            log.debug("CRL not contains certificate {}", certificate.getSerialNumber().toString(16));
        }
    }


    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so decoding takes two
     * passes: first the outer octet string, then the CRLDistPoint inside its bytes. An absent
     * extension or an empty stream yields an empty list.
     */
    List<String> extractCRLUrls(X509Certificate certificate) throws IOException {
        // 2.5.29.31 - CRL ссылки
        byte[] asn1Value = certificate.getExtensionValue("2.5.29.31");
        if (asn1Value == null) {
            return Collections.emptyList();
        }
        ASN1InputStream outerStream = new ASN1InputStream(new ByteArrayInputStream(asn1Value));
        ASN1Primitive outerPrimitive = outerStream.readObject();
        if (outerPrimitive == null) {
            return Collections.emptyList();
        }
        ASN1InputStream innerStream = new ASN1InputStream(ASN1OctetString.getInstance(outerPrimitive).getOctets());
        ASN1Primitive innerPrimitive = innerStream.readObject();
        if (innerPrimitive == null) {
            return Collections.emptyList();
        }
        CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(innerPrimitive);

        List<String> crlUrls = new ArrayList<>();
        for (DistributionPoint dp : crlDistPoint.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            // Only distribution points given as a full name are read, and only URI names among
            // them are kept. For example, a point listing one URI and one directory name yields a
            // single URL, and relative names are skipped entirely.
            if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
            for (GeneralName genName : genNames) {
                if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    String url = DERIA5String.getInstance(genName.getName()).getString();
                    crlUrls.add(url);
                }
            }
        }
        return crlUrls;
    }

    @Override
    public Future<X509CRL> loadCRL(X500Principal issuer, List<String> crlUrls) {
        // Callers of the public interface are logged as PRELOAD and are not made to wait; they get
        // the same future that verifyCertificate would get.
        return loadCRL(issuer, crlUrls, Action.PRELOAD);
    }

    /**
     * Synchronized so that checking and replacing an issuer's futures happen together. There are
     * four cases: an unknown issuer is registered and started; a completed load is returned as is,
     * without merging the new URLs; no load, or a finished one that left no completed future, gets
     * its URLs merged and is restarted; otherwise the in-flight first load is returned. During a
     * scheduled reload completedFuture still points to the previous success, so callers keep that
     * CRL.
     */
    private synchronized Future<X509CRL> loadCRL(X500Principal issuer, List<String> crlUrls, Action action) {
        // надо дождаться пока все загрузится...
        CAInfo caInfo = caInfos.get(issuer);
        if (caInfo == null) {
            // зарегистрировать CRL и загрузить первый раз ...
            return refreshCRLs(registerCaInfo(issuer, crlUrls), action);
        } else if (caInfo.getCompletedFuture() != null) {
            // уже закеширован, актуализация уже запланирована
            return caInfo.getCompletedFuture();
        } else if (caInfo.getLoadingFuture() == null || caInfo.getLoadingFuture().isDone()) {
            // устанавливаем ссылки в список, возможно добавились новые... (also after a failed load)
            return refreshCRLs(registerCaInfo(issuer, crlUrls), action);
        }
        // загружается первый раз...
        return caInfo.getLoadingFuture();
    }

    /**
     * Submits one load task and stores its future as loadingFuture. completedFuture is switched to
     * it only when the task obtains a CRL, and that switch is what marks the issuer as cached.
     */
    private synchronized Future<X509CRL> refreshCRLs(final CAInfo caInfo, final Action action) {
        caInfo.setLoadingFuture(executor.submit(new Callable<X509CRL>() {
            @Override
            public X509CRL call() {
                X500Principal issuer = caInfo.getIssuer();
                // Iterates over a snapshot because registerCaInfo can add URLs to the synchronized
                // list while the task runs. The first URL whose CRL downloads and verifies wins,
                // and any exception just moves on to the next URL.
                for (String crlUrl : caInfo.getCrlUrls().toArray(new String[]{})) {
                    try {
                        log.info("CRL {} url {} for issuer {}", action.name(), crlUrl, issuer);
                        X509CRL crl = loadCRLFromUrl(crlUrl, caInfo);
                        if (crl != null) {
                            // проверка подписи CRL
                            X509Certificate certificate = caInfo.getCertificate();
                            if (certificate == null) {
                                log.warn("CRL verification is not present for issuer {}!", issuer);
                            } else {
                                log.debug("CRL verify {}", crlUrl);
                                // A failing signature check throws and is caught below like a
                                // download error, so the next URL is tried.
                                crl.verify(certificate.getPublicKey());
                            }
                            Date nextUpdate = getNextUpdate(crl);
                            // Example with minRefreshMinutes 60: a CRL whose next update is 3
                            // hours away is reloaded in 60 minutes, and one due in 20 minutes is
                            // reloaded in 20. A next update already in the past gives a delay of 0
                            // or less, and no reload is scheduled.
                            long delay = nextUpdate.getTime() - System.currentTimeMillis();

                            if (delay > 0) {
                                log.debug("Schedule reload {} after {} minutes", crlUrl, delay / 1000 / 60);
                                executor.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reload calls refreshCRLs directly, bypassing
                                        // loadCRL. It replaces loadingFuture while completedFuture
                                        // still holds the previous CRL.
                                        refreshCRLs(caInfo, Action.RELOAD);
                                    }
                                }, delay, TimeUnit.MILLISECONDS);
                            }
                            // отмечаем успешную попытку загрузки 
                            caInfo.setCompletedFuture(caInfo.getLoadingFuture());
                            return crl;// возвр. первый загруженный
                        }
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("CRL load error {}  for issuer {}", crlUrl, issuer, e);
                        } else {
                            log.info("CRL load error {} for issuer {}", crlUrl, issuer);
                        }
                    }
                }
                // Returning null leaves completedFuture as it was. If no earlier load succeeded,
                // loadCRL starts a fresh attempt on the next call.
                log.warn("No one CRL was loaded for issuer {}", issuer);
                return null;
            }
        }));
        return caInfo.getLoadingFuture();
    }

    private Date getNextUpdate(X509CRL crl) {
        // Picks whichever comes first: now plus the minimum refresh period (at least 1 minute), or
        // the CRL's own next update. A CRL without a next update uses the minimum period.
        int minutes = Math.max(1, minRefreshMinutes);
        long minNextUpdate = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        Date nextUpdate = crl == null ? null : crl.getNextUpdate();
        // ближайшее из
        return new Date(nextUpdate == null ? minNextUpdate : Math.min(minNextUpdate, nextUpdate.getTime()));
    }

    private X509CRL loadCRLFromUrl(String crlUrl, CAInfo caInfo) throws Exception {
        log.debug("Download CRL from {}", crlUrl);
        URL url = new URL(crlUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            // The default of 30 seconds gives 30000 ms for both connecting and reading.
            int timeout = (int) TimeUnit.SECONDS.toMillis(Integer.getInteger("crl.timeoutSeconds", 30));
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Sends the time of the last 2xx response so that the server can answer 304 when the
            // CRL has not changed.
            conn.setIfModifiedSince(caInfo.lastLoadedTime);
            conn.connect();
            int status = conn.getResponseCode();
            int contentLength = conn.getContentLength();

            log.debug("Download CRL from {} done: {} ({}b)", new Object[]{crlUrl, status, contentLength});
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 reuses the CRL from the last completed load, which the task then verifies
                // and reschedules like a fresh one.
                return caInfo.completedFuture.get();
            }
            if (status < 200 || status >= 300) {
                return null;
            }
            // Stamped before parsing, so a response that then fails to parse still moves the
            // If-Modified-Since time forward.
            caInfo.lastLoadedTime = System.currentTimeMillis();

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509CRL) factory.generateCRL(conn.getInputStream());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Called only from the synchronized loadCRL. A new issuer gets the URLs as given. A known
     * issuer gets only the URLs it lacks, appended after the existing ones, so earlier URLs keep
     * their priority in the download order.
     */
    private static CAInfo registerCaInfo(X500Principal issuer, List<String> crlUrls) {
        CAInfo caInfo = caInfos.get(issuer);
        if (caInfo == null) {
            log.info("Register urls {} for issuer {}", crlUrls, issuer);
            caInfo = new CAInfo();
            caInfo.setIssuer(issuer);
            caInfo.getCrlUrls().addAll(crlUrls);
            caInfos.put(issuer, caInfo);
        } else {
            for (String url : crlUrls) {
                if (!caInfo.getCrlUrls().contains(url)) {
                    log.info("Register url {} for issuer {}", url, issuer);
                    caInfo.getCrlUrls().add(url);
                }
            }
        }
        return caInfo;
    }

    public static Map<X500Principal, CAInfo> getCaInfos() {
        // Returns the live static map, not a copy.
        return caInfos;
    }

    @Data
    private static class CAInfo {
        X500Principal issuer;
        X509Certificate certificate;
        Future<X509CRL> completedFuture;
        Future<X509CRL> loadingFuture;
        long lastLoadedTime;
        /**
         * Synchronized because the executor thread copies this list while request threads may
         * append to it.
         */
        final List<String> crlUrls = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * Only labels log messages: PRELOAD for the constructor and the public loadCRL, LOAD for
     * verifyCertificate, and RELOAD for scheduled refreshes.
     */
    enum Action {
        PRELOAD,
        LOAD,
        RELOAD
    }
}
