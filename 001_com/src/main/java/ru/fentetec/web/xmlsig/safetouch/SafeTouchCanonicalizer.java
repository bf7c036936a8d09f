package ru.fentetec.web.xmlsig.safetouch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;

import com.taltavia.xml.dsig.CanonicalizeUtil;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.Infoset;

/**
 * SafeTouch canonicalization: SignedInfo is canonicalized as by Canonicalizer.W3C, but what is
 * signed is buildTLV(main data, canonical SignedInfo), so the device signs the data it shows.
 * The XSL the device shows the data with is written as the XslUrl attribute of
 * CanonicalizationMethod.
 */
public class SafeTouchCanonicalizer extends Canonicalizer {

	public static final String URI = "http://www.ftc.ru/xmldsig#safetouch";
	static final String XSL_URL = "XslUrl";
	static final int TAG_MAIN_DATA = 1;
	static final int TAG_SIGNED_INFO = 2;

	private String xslUrl;

	@Override
	public String getURI() {
		return URI;
	}

	@Override
	public void canonicalize(Infoset info, OutputStream stream) throws IOException {
		Canonicalizer.getInstance(W3C).canonicalize(info, stream);
	}

	@Override
	public Canonicalizer createNewInstance() {
		return new SafeTouchCanonicalizer();
	}

	public void setXslUrlForSign(String xslUrl) throws SafeTouchXslResolveException {
		try {
			this.xslUrl = new URL(xslUrl).toString();
		} catch (MalformedURLException e) {
			throw new SafeTouchXslResolveException("Invalid XSL URL: " + xslUrl, e);
		}
	}

	@Override
	public String[] needAuxParameters() {
		return new String[] { XSL_URL };
	}

	@Override
	public void setAuxParameter(String name, String value) {
		if (XSL_URL.equals(name)) {
			xslUrl = (value == null || value.isEmpty()) ? null : value;
		}
	}

	@Override
	public Map<String, String> getAuxParameters() {
		return xslUrl == null ? null : Collections.singletonMap(XSL_URL, xslUrl);
	}

	/**
	 * Two tag-length-value items, each a one-byte tag, a four-byte big-endian length and the
	 * bytes: the main data element canonicalized as by Canonicalizer.W3C, then the canonical
	 * SignedInfo.
	 */
	public byte[] buildTLV(Element mainData, byte[] c14nSignedInfo) {
		byte[] data = CanonicalizeUtil.getCanonic(mainData, Canonicalizer.getInstance(W3C));
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + c14nSignedInfo.length + 10);
		writeTLV(out, TAG_MAIN_DATA, data);
		writeTLV(out, TAG_SIGNED_INFO, c14nSignedInfo);
		return out.toByteArray();
	}

	private static void writeTLV(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		int n = value.length;
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		out.write(value, 0, value.length);
	}
}
