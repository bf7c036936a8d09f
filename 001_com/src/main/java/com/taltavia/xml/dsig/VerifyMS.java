/*
 * Verifies a signed XML element in either an enveloping or a detached form and answers the Verify
 * queries for whichever form succeeded. verify first hands the element's first child element to
 * the superclass. If that throws, it parses the element itself as a detached signature through
 * XMLSignature and the file resolver, and checks each signer certificate through the certificate
 * service. The isNotMS flag records which path won. Most getters branch on it, reading either the
 * superclass state or the fields filled by verifyDetached, so they reflect the last call to
 * verify.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.XmlUtils;

import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class VerifyMS extends VerifyDOM implements Verify {

	private final static Logger log = LoggerFactory.getLogger(VerifyMS.class);

	/**
	 * True after an enveloping verification and false after a detached one. It starts true, so
	 * before any verify call the getters delegate to the superclass.
	 */
	private boolean isNotMS = true;
	boolean _allValid = true;
	boolean _signedInfoIsValid = true;
	private Certificate[] _certificates;
	private Element signedData;
	protected ExtInf extInf;

	/**
	 * Filled only by verifyDetached with a single placeholder entry, so in detached mode index 0
	 * is the only valid index.
	 */
	Vector<ObjectValidity> _objects;

    InputFileResolver fileResolver;

	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#isValid()
	 */
	public boolean isValid() {
		return isNotMS ? super.isValid() : _allValid;
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getSignedInfoValidity()
	 */
	public boolean getSignedInfoValidity() {
		return isNotMS ? super.getSignedInfoValidity() : _signedInfoIsValid;
	}
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getNumberOfObjects()
	 */
	public int getNumberOfObjects() {
		return isNotMS ? super.getNumberOfObjects() : (_objects==null ? 0 : _objects.size());
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getObjectValidity(int)
	 */
	public boolean getObjectValidity(int objIndex) {
		// In detached mode every index reports valid without any lookup; only the enveloping path
		// asks the superclass.
		return !isNotMS || super.getObjectValidity(objIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getObjectMessage(int)
	 */
	public String getObjectMessage(int objIndex) {
		// In detached mode the index goes straight into _objects, so any index other than 0 makes
		// Vector.elementAt throw ArrayIndexOutOfBoundsException.
		return isNotMS ? super.getObjectMessage(objIndex) : _objects.elementAt(objIndex).error;
	}

	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getObjectLocationType(int)
	 */
	public int getObjectLocationType(int objIndex) {
		return isNotMS ? super.getObjectLocationType(objIndex) : _objects.elementAt(objIndex).locationType;
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getObjectLocation(int)
	 */
	public String getObjectLocation(int objIndex) {
		return isNotMS ? super.getObjectLocation(objIndex) : _objects.elementAt(objIndex).location;
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#getObjectType(int)
	 */
	public String getObjectType(int objIndex) {
		return isNotMS ? super.getObjectType(objIndex) : _objects.elementAt(objIndex).type;
	}
	
	public VerifyMS() {
		super();
        // This resolver is later passed to XMLSignature in verifyDetached; the other constructor
        // lets the caller supply one instead.
        fileResolver = new CfgFileResolver();
        XSignature xsig = new XSignature();
        xsig.setNameSpace(XMLSignature200009.XMLDSIG_NAMESPACE_200009);
    }

	public VerifyMS(InputFileResolver inputFileResolver) {
		super();
		this.fileResolver = inputFileResolver;
        XSignature xsig = new XSignature();
        xsig.setNameSpace(XMLSignature200009.XMLDSIG_NAMESPACE_200009);
	}
	
	/* (non-Javadoc)
	 * @see com.taltavia.xml.dsig.Verify#verify(org.w3c.dom.Element)
	 */
	public void verify(Element el) throws SignatureVerifyException
	{
		// The enveloping attempt works on the first child element, while the detached fallback
		// parses el itself. Any exception from the first attempt triggers the fallback, not only a
		// verification failure.
		try {
			super.verify(XmlUtils.getFirstChildElement(el));
			isNotMS = true;
			log.debug("verify:Signature verified as enveloping format.");
		} catch (Exception e) {
			// Возможно это detached формат?
			try {
				verifyDetached(el);
				isNotMS = false;
				log.debug("verify:Signature verified as detached format.");
			} catch (SignatureVerifyExceptionEx ee) {
				// Detached failures that are already SignatureVerifyExceptionEx pass through
				// unchanged. Any other exception, including a SignatureVerifyException from the
				// certificate check, is wrapped with its message.
				throw ee;
			} catch (Exception ee) {
				throw new SignatureVerifyExceptionEx("verify:Signature verify error: "+ee.getMessage(), ee);
			}
		}

	}

	/**
	 * Verify signature element
	 * 
	 * @param el root Element
	 * @throws SignatureVerifyException
	 *             in case of verify error
	 */
	private void verifyDetached(Element el) throws SignatureVerifyException
	{

		try {
			XMLSignature xmlSignature = new XMLSignature(el, fileResolver);
			_certificates = xmlSignature.getCertificates();
			setSigners(xmlSignature.getSigners());
			extInf=xmlSignature.getManifest().getExtInf();
	
			// A single placeholder built from zero and empty strings, so getNumberOfObjects
			// reports 1 in detached mode.
			ObjectValidity ov = new ObjectValidity(0,"","");
			_objects=new Vector<ObjectValidity>();
			signedData = xmlSignature.getSignedData();
			_objects.add(ov);
	
			_signedInfoIsValid = true;
			objectHash = xmlSignature.getManifest().getObjectHash();
			try {
				// Each certificate of the signature goes through the certificate service, and the
				// first failure aborts verification.
				for (X509Certificate cert : xmlSignature.getCertificates()) {
					getX509CertService().verifyCertificate(cert);
				}
			} catch (SignatureVerifyException e) {
				throw e;
			} catch (Exception e) {
				throw new SignatureVerifyException("Verify certificate failed", e);
			}
		
			
		} catch (SignatureException se) {
            throw new SignatureVerifyExceptionEx(se.getMessage(), se);
		}
	}
	/**
	 * @return the signedData
	 */
	public Element getSignedData()
	{
		// Only verifyDetached sets this field. After an enveloping verify it keeps its earlier
		// value, which is null on a fresh instance.
		return signedData;
	}
	public Certificate[] getCertificates() {
		// Enveloping mode wraps the superclass's single certificate in a one-element array;
		// detached mode returns the array stored by verifyDetached.
		return isNotMS ? new Certificate[]{super.getCertificate()} : _certificates;
	}
	/**
	 * @return the extInfo as string or null.
	 */
	public String getExtInfo() {
		return extInf!=null ? extInf.toString() : null;
	}
	/**
	 * @return the extInfo.
	 */
	public ExtInf getExtInf() {
		return extInf;
	}
	
}
