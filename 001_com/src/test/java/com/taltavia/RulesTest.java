/*
 * Pins the behaviour of helpers that signing and verification depend on: DN formatting and
 * comparison, cache eviction, auth code parsing and the AuxAuth DOM round trip, XML value getters,
 * and the digest and signature method registries.
 */
package com.taltavia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.taltavia.appmod.AuthMode;
import com.taltavia.appmod.AuxAuthProperty;
import com.taltavia.appmod.AuxAuthProperty.OtpChannel;
import com.taltavia.appmod.ObjectCache;
import com.taltavia.appmod.XmlUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.security.util.FakturaDnUtil;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;

/** Rules the signing and verification jobs rest on. */
class RulesTest {

	/**
	 * TestKeys.parse gives the root element, and its owner document is returned so that tests can
	 * run document-wide lookups.
	 */
	private static Document parse(String xml) throws Exception {
		return TestKeys.parse(xml).getOwnerDocument();
	}

	@Test
	void fakturaDnStyle() throws Exception {
		X500Principal p = new X500Principal("CN=Ivan Petrov, SURNAME=Petrov, ST=Moscow, O=Acme\\, Inc, C=RU");
		String dn = FakturaDnUtil.formatToFakturaBDStyle(p);
		// The expected string shows SURNAME written as SN and ST as S, and the escaped comma in O
		// rewritten as a quoted value.
		assertEquals("CN=Ivan Petrov, SN=Petrov, S=Moscow, O=\"Acme, Inc\", C=RU", dn);
		assertTrue(FakturaDnUtil.compareDn(p, dn));
		// compareDn depends on the ", " separator, so the same DN written with bare commas does
		// not match.
		assertFalse(FakturaDnUtil.compareDn(p, dn.replace(", ", ",")));
		// A quote inside a value is doubled and the value is wrapped in quotes; a byte array is
		// written as # followed by hex, so 4,5 gives #0405.
		assertEquals("\"a\"\"b\"", FakturaDnUtil.formatValue("a\"b"));
		assertEquals("#0405", FakturaDnUtil.formatValue(new byte[] { 4, 5 }));
	}

	@Test
	void objectCacheEvictsLeastRead() {
		ObjectCache c = new ObjectCache(2);
		c.put("a", "A");
		c.put("b", "B");
		// A second put under an existing key does not replace the value; "a" still reads "A".
		c.put("a", "other");
		assertEquals("A", c.get("a"));
		// The read of "a" leaves "b" as the least read entry, so adding "c" to this two-entry
		// cache evicts "b".
		c.put("c", "C");
		assertNull(c.get("b"));
		assertEquals("A", c.get("a"));
		assertEquals("C", c.get("c"));
		c.put(null, "x");
		c.put("d", null);
		// A null key and a null value are not stored, so both lookups give null.
		assertNull(c.get(null));
		assertNull(c.get("d"));
	}

	@Test
	void authCodes() throws Exception {
		assertEquals(AuthMode.auth3ds, AuthMode.fromCode("3ds"));
		assertEquals("cr-trusted", AuthMode.crTrusted.toCode());
		assertNull(AuthMode.fromCode(null));
		// fromCode takes the hyphenated code, not the constant name, and maps null to null;
		// OtpChannel codes are case-sensitive.
		assertThrows(IllegalArgumentException.class, () -> AuthMode.fromCode("auth3ds"));
		assertEquals(OtpChannel.push, OtpChannel.fromCode("push"));
		assertThrows(IllegalArgumentException.class, () -> OtpChannel.fromCode("SMS"));

		Document doc = parse("<p/>");
		AuxAuthProperty out = new AuxAuthProperty();
		out.setAuthMode(AuthMode.shortCode);
		out.setOtpChannel(OtpChannel.sms);
		out.setMd("md only");
		out.toDOM(doc.getDocumentElement());
		Element aux = (Element) doc.getElementsByTagName("AuxAuth").item(0);
		assertEquals("short-code", aux.getAttribute("auth-mode"));
		// With the short-code mode, an md alone does not produce an auth-3ds child.
		assertEquals(0, aux.getElementsByTagName("auth-3ds").getLength());
		AuxAuthProperty in = new AuxAuthProperty();
		in.fromDOM(aux);
		assertEquals(AuthMode.shortCode, in.getAuthMode());
		assertEquals(OtpChannel.sms, in.getOtpChannel());
		aux.removeAttribute("auth-mode");
		// fromDOM requires the auth-mode attribute and throws IllegalArgumentException once it is
		// removed.
		assertThrows(IllegalArgumentException.class, () -> in.fromDOM(aux));
	}

	@Test
	void xmlGetters() throws Exception {
		Document doc = parse("<r><x> ab <!--c--> de </x><y><x>deep</x></y><p:z xmlns:p=\"urn:p\">v</p:z></r>");
		Element r = doc.getDocumentElement();
		// The result "abcde" shows that the comment's text is kept and the spaces around each
		// piece are dropped.
		assertEquals("abcde", XmlUtils.getValue(r, "x"));
		assertNull(XmlUtils.getValue(r, "none"));
		// getSize counts x at any depth; getElement index 1 is the nested x, and index 2 is past
		// the end, giving null.
		assertEquals(2, XmlUtils.getSize(doc, "x"));
		assertEquals("deep", XmlUtils.getTextValue(XmlUtils.getElement(doc, "x", 1)));
		assertNull(XmlUtils.getElement(doc, "x", 2));
		assertEquals("x", XmlUtils.getFirstChildElement(r).getNodeName());
		assertNull(XmlUtils.toString(null));
		Element z = DOMUtil.getChildElement(r, "p:z");
		assertEquals("z", DOMUtil.getLocalPart(z));
		assertEquals("urn:p", DOMUtil.getNamespace(z));
		assertNull(DOMUtil.getNamespace(r));
		assertEquals("deep", DOMUtil.getValue(DOMUtil.getChildElement(r, "y"), "x"));
		// y holds only element content, so getValue gives null for it.
		assertNull(DOMUtil.getValue(r, "y"));
		// getStringValue keeps the whitespace and skips the comment: " ab " and " de " followed by
		// deep and v.
		assertEquals(" ab  de deepv", DOMUtil.getStringValue(r));
	}

	@Test
	void digestAndSignatureMethodRegistries() throws Exception {
		KeyPair kp = TestKeys.rsa("registry").keys;
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		// DigestMethod answers null for both a null and an unknown URI, while SignatureMethod
		// gives null for null but throws on an unknown URI.
		assertNull(DigestMethod.getInstance(null));
		assertNull(DigestMethod.getInstance("urn:unknown"));
		DigestMethod d = DigestMethod.getInstance(DigestMethod.URI_SHA256);
		d.write(abc);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), d.getDigest());
		d = DigestMethod.getInstance(DigestMethod.URI_200009SHA1);
		d.write(abc);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(abc), d.getDigest());
		// Even with nothing written, the GOST 2012-256 digest is 32 bytes long.
		assertEquals(32, DigestMethod.getInstance(DigestMethod.URI_GOST3411_2012_256).getDigest().length);

		assertNull(SignatureMethod.getInstance(null));
		assertThrows(RuntimeException.class, () -> SignatureMethod.getInstance("urn:unknown"));
		SignatureMethod sm = SignatureMethod.getInstance(SignatureMethod.RSA_SHA256);
		assertEquals(SignatureMethod.RSA_SHA256, sm.getURI());
		assertEquals(DigestMethod.URI_SHA256, sm.getDigestUri());
		sm.initSign(kp.getPrivate());
		sm.update(abc);
		byte[] sig = sm.sign();
		sm.initVerify(kp.getPublic());
		sm.update(abc);
		assertTrue(sm.verify(sig));
		// Re-running initVerify resets the state, so the signature of "abc" must fail over "abd".
		sm.initVerify(kp.getPublic());
		sm.update("abd".getBytes(StandardCharsets.US_ASCII));
		assertFalse(sm.verify(sig));
	}
}
