package com.taltavia.xml.dsig;

import org.w3c.dom.Element;

/**
 * Registry of KeyInfo child resolvers by local name.
 */
public class KeyInfoObject {

    /**
     * @return a new resolver, or null for an unregistered element. KeyName gives no key itself;
     * VerifyDOM handles the "SKS" key name.
     */
    public static KeyInfoResolver getInstance(String localName) {
        if ("X509Data".equals(localName)) {
            return new X509DataResolver();
        }
        if ("KeyName".equals(localName)) {
            return new KeyInfoResolver() {
                public void process(Element element) {
                }
            };
        }
        return null;
    }
}
