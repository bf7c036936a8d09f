/*
 * Signs and verifies XML with the Apache XML Security library, registering a GOST signature
 * algorithm when the class loads. sign drives an XMLSignatureHelper through a fixed order of
 * steps: prepare the data and the signature properties, build the manifest and its digests,
 * prepare the signature, compute its digests, then sign. verify checks the manifest before the
 * signature values and stores the signers, certificates, certificate-validity flag and attachments
 * in fields. verifyEx and the getters read those fields.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.security.SignatureInfo;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl.SignatureGOSTR4310withGOSTR3411EL;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.X509Signer;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XStandardSignatureImpl implements XMLSignature {
    private static final Logger logger = LoggerFactory.getLogger(XStandardSignatureImpl.class);

    static {
        // A failure here is only printed, and class loading continues, so a missing GOST
        // registration shows up later, when a signature is created or checked.
        try {
            Init.init();
            SignatureAlgorithm.register(SignatureGOSTR4310withGOSTR3411EL.URI, SignatureGOSTR4310withGOSTR3411EL.class.getCanonicalName());
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.flush();
        }
    }

    /**
     * Filled by verify and read by verifyEx right afterwards to build one SignatureInfo per
     * signer.
     */
    private List<X509Signer> signers = new ArrayList<>();
    private X509Certificate[] certificates = new X509Certificate[0];
    private AttachmentToken[] attachments = new AttachmentToken[0];
    private boolean allCertsValid;

    private XStandardSignatureImpl(){}
    static public XMLSignature newInstance(){
        return new XStandardSignatureImpl();
    }


    @Override
    public String sign(DataToken data, PrivateKey key,
                       X509Certificate certificate, boolean hasSafeTouch,
                       String lang, int meaning, String digestMethodURI) throws SKSJException {
        String result = null;
        try {
            Document document = data.getDocument();
            String xsl_uri = data.getXslURI();
            XMLSignatureHelper signer = new XMLSignatureHelper();
            // initSign reports whether the document already holds signatures; that count is only
            // logged.
            boolean signed = signer.initSign(document);
            if (signed){
                logger.info("Document already signed {} times", signer.getSignatureNumber());
            }
            // A wrapper document is built only for the first signature. An already-signed document
            // passes null, so its existing structure is reused.
            signer.prepareMainData(signed ? null : Utils.makeWrapperDoc(document, lang));
            signer.prepareSignatureProps(lang, meaning, xsl_uri);
            signer.prepareManifest();
            // Only the first attachment registered with SKSJAttachHandler is added to the
            // manifest, under its manifest URI.
            if (SKSJAttachHandler.getNumberOfAttaches() > 0) {
                ResolverSKSAttachment resolverAttachment = new ResolverSKSAttachment();
                signer.addAttachToManifest(SKSJAttachHandler.getAttaches()[0].getManifestUri(), resolverAttachment);
            }
            // The manifest digests are computed before the signature is prepared, and sign runs
            // last, after the signature's own digests.
            signer.generateManifestDigestValues();
            signer.prepeareSignature(certificate);
            signer.generateDigestValues();
            signer.sign(key);
            // The result is read back from the same Document object that the helper worked on.
            result = Utils.nodeToString(document);
        } catch (XMLSignatureException ex) {
            logger.error(String.format("XMLSignature exception : %s", ex.getMessage()), ex);
            throw new SKSJException.SignatureException(ex);
        } catch (TransformerException | XMLSecurityException | IOException e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } finally {
            // Runs on success and on every failure path.
            SKSJAttachHandler.removeAttaches();
        }
        return result;
    }


    @Override
    public boolean verify(DataToken data, DseFileResolver dseFileResolver) throws SKSJException {
        boolean status = false;
        Element root = data.getRootElement();
        XMLSignatureHelper verifier = new XMLSignatureHelper();
        try {
            verifier.initVerify(root);
            // The manifest is checked first. On failure, each reference's result is logged before
            // ManifestVerifyException is thrown; the catch below then wraps it in
            // VerifySignatureException.
            if (!verifier.verifyManifest(new ResolverDirectHTTP())){
                logger.error("Ошибка при проверке подписи : ошибка при проверке данных манифеста");
                for(int i = 0; i < verifier.getManifest().getLength(); i++){
                    logger.debug("reference id=[{}], status = [{}]", verifier.getManifest().item(i).getURI(), verifier.getManifest().getVerificationResult(i));
                }
                throw new SKSJException.ManifestVerifyException();
            }
            logger.debug("Manifest =\n{}\n", Utils.nodeToString(verifier.getManifest().getElement()));
            // Signers and certificates are stored even when the status is false.
            status = verifier.verifySignatureValues();
            signers = verifier.getSigners();
            certificates = new X509Certificate[signers.size()];
            // Validity is computed here during verification, so isAllCertsValid is meaningful
            // straight after verify without calling getCertificates.
            allCertsValid = true;
            for (int i = 0; i < certificates.length; i++) {
                certificates[i] = signers.get(i).getCertificate();
                allCertsValid = allCertsValid && Utils.checkCertificateValidity(certificates[i]);
            }
            // the Manifest references to attachments, with their declared digests, as DataToken.create read them
            attachments = data.getAttaches() == null ? new AttachmentToken[0] : data.getAttaches();
            return status;
        } catch (Exception ex){
            logger.error("verifySignature Exception : {}", ex.getMessage());
            throw new SKSJException.VerifySignatureException(ex);
        }
    }

    @Override
    public SignatureInfo[] verifyEx(DataToken data, DseFileResolver dseFileResolver) throws SKSJException {
        // Relies on verify having just filled signers. All entries share the single overall
        // status.
        boolean status = verify(data, dseFileResolver);
        SignatureInfo[] res = new SignatureInfo[signers.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = AppmodSignatureImpl.getSignatureInfo(signers.get(i), status);
        }
        if (!status) throw new SKSJException.VerifySignatureException("signature status is false");
        return res;
    }

    @Override
    public X509Certificate[] getCertificates() {
        // Returns the internal array itself, as set by the last verify.
        return certificates;
    }

    @Override
    public AttachmentToken[] getAttachments() {
         return attachments;
    }

    @Override
    public boolean isAllCertsValid() {
        return allCertsValid;
    }
}
