package com.taltavia.appmod;

/**
 * Asks for a SafeTouch signature; the optional XSL URL tells the device how to show the document.
 * A null URL writes no element into the signature properties.
 */
public class AFMSafetouchProperty extends SignatureProperty {

	public AFMSafetouchProperty(String xslUrl) {
		super(AFM_SAFETOUCH, xslUrl);
	}

	public String getXslUrl() {
		return getValue();
	}
}
