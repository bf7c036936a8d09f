/*
 * Reads the X509Certificate children of a key info element and keeps the parsed certificate and
 * its public key in the cert and key fields inherited from KeyInfoResolver. process walks the
 * element's children and decodes each X509Certificate element from Base64. It parses the result as
 * X.509, then, depending on the key type checks, replaces key and certificate with the Basis2k or
 * MessagePro classes or keeps the standard ones. getCertificate and getPublicKey return those
 * fields as left by the last process call.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.security.cert.basis2k.Basis2kCertificate;
import com.taltavia.security.cert.basis2k.Basis2kPublicKey;
import com.taltavia.security.cert.mespro.MessageProCertificateBuilder;
import com.taltavia.security.cert.mespro.MessageProPublicKey;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class X509DataResolver extends KeyInfoResolver {

	private final static Logger log = LoggerFactory.getLogger(X509DataResolver.class);

    private boolean isMeaning = false;

    public X509DataResolver() {
        super();
    }

    /**
     * Метод возвращает сертификат
     */
    public Certificate getCertificate() {
        return cert;
    }

    /**
     * Метод возвращает ключ
     */
    public PublicKey getPublicKey() {
        return key;
    }

    /**
     * Метод разбирает XML тег
     */
    public void process(Element _elem) throws SignatureVerifyException {
        try {
            // Skips non-element nodes and elements whose namespace XSignature.isXmldsig rejects.
            // With several X509Certificate elements, each one overwrites cert and key, so the last
            // one wins.
            for (Node node = DOMUtil.getFirstChild2(_elem); node != null; node = DOMUtil.getNextSibling2(node)) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String localName = DOMUtil.getLocalPart(element);
                    String namespace = DOMUtil.getNamespace(element);
                    if (XSignature.isXmldsig(namespace)) {
                        if ("X509Certificate".equals(localName)) {
                            byte[] certbytes = Base64.decode(DOMUtil.getStringValue(element));
                            ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            cert = certFactory.generateCertificate(bais);
                            if (log.isDebugEnabled()) {
                                log.debug("X509DataResolver.process algo: {}", cert.getPublicKey().getAlgorithm());
                            }
                            if (Basis2kPublicKey.isBasis2kPublicKey(cert)) {
                                // The key is built from the freshly parsed certificate, before
                                // cert is reassigned to the wrapper.
                                key = new Basis2kPublicKey(cert);
                                cert = new Basis2kCertificate((X509Certificate)cert);
                            } else if (MessageProPublicKey.isMessageProPublicKey(cert)) {
                                key = new MessageProPublicKey(cert);
                                cert = MessageProCertificateBuilder.build((X509Certificate) cert);
                            } else {
                                // Any other certificate keeps the certificate and key produced by
                                // the standard X.509 factory.
                                key = cert.getPublicKey();
                            }
                        }
                    }
                }
            }

        } catch (CertificateException ex) {
            // Only CertificateException is converted here, with its text appended to the message;
            // the original exception is not attached as a cause.
            throw new SignatureVerifyException("invalid certificate: " + ex);
        }
    }

    public String getObjectType() {
        return "X509DataResolver";
    }

    public boolean getMeaning() {
        // This flag is only stored and returned here, and it starts false.
        return isMeaning;
    }

    public void setMeaning(boolean b) {
        isMeaning = b;
    }
}
