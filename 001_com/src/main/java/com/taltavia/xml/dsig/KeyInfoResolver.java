package com.taltavia.xml.dsig;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;

/**
 * Reads one KeyInfo child element into a certificate and public key.
 */
public abstract class KeyInfoResolver {

    protected Certificate cert;
    protected PublicKey key;

    public abstract void process(Element element) throws SignatureVerifyException;

    public Certificate getCertificate() {
        return cert;
    }

    public PublicKey getPublicKey() {
        return key;
    }
}
