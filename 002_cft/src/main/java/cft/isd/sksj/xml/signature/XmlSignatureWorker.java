/*
 * Signs XML documents and verifies signed ones by handing the format-specific work to an
 * XMLSignature from XMLSignatureFactory, chosen by a static format id when signing and by the
 * document's root element when verifying. Signing never throws: failures come back as error codes
 * in SignedDataToken or SignedDataList, and the error is also recorded through SKSJCore. The
 * verify overloads throw when not all certificates are valid. The two XSL-oriented overloads also
 * require the first signer certificate to match an embedded certificate and then store the first
 * attachment in SksjXslStorage; one of them also re-hashes a file against a caller-supplied Base64
 * digest.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.security.AttachmentInfo;
import cft.isd.sksj.security.SignatureInfo;
import cft.isd.sksj.security.SignedXMLDocumentInfo;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.InputXslResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.ui.SksjView;

import com.taltavia.isd.sksj.api.ISignedXMLDocumentInfo;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Инкапсулирует заполнение протокола описанием подписи и вызов метода 
 * подписи документа с заданным протоколом подписи.
 * 
 *
 */
public class XmlSignatureWorker {

    private static final Logger logger = LoggerFactory.getLogger(XmlSignatureWorker.class);
    
    /**
     * Format id used by every createSignature call. It is static, so a change through the setter
     * affects all later signing in the process.
     */
    private static int standardXMLDSig =  XML_FORMAT.OLD_SKSB.getId();

    /**
     * The id is not checked here; an unknown value only surfaces when
     * XMLSignatureFactory.getInstance is called during the next signing.
     */
    public static void setStandardXMLDSig(int id){
        standardXMLDSig = id;
    }
    public static int getStandardXMLDSig(){
        return standardXMLDSig;
    }
    /**
     * Формирует подписанный XML документ.
     * 
     * @param dataToken поток XML документа
     * @param key ключ формирования подписи
     * @param cert сертификат подписи
     * @param isSafeTouchPresent наличие функции SafeTouch
     * @param lang язык подписи
     * @param meaning назначение подписи
     * @param digestMethodUri URI алгоритма хеширования
     * @return поток XML документа с подписью
     */
    public static SignedDataToken createSignature(
            DataToken dataToken,
            PrivateKey key, 
            X509Certificate cert,
            boolean isSafeTouchPresent,
            String lang,
            int meaning, 
            String digestMethodUri) {

        // A token that already carries an error text is not signed. The text is wrapped in a
        // SignatureException, recorded as the last error, and its code is returned with null
        // signed data.
        if (!dataToken.getError().isEmpty()) {
            SKSJException.SignatureException ex = new SKSJException.SignatureException(dataToken.getError());
            SKSJCore.setLastError(ex);
            return new SignedDataToken(
                    ex.getCode(),
                    dataToken.isDisplayable(),
                    null);
        }
        String signedData = null;
        // Zero means success and stays zero only if every step in the try block completes without
        // throwing.
        int error = 0;
        try {
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance(standardXMLDSig);
            // Attachments are resolved inside the same try block as signing, so a resolution
            // failure is reported as an error code exactly like a signing failure.
            dataToken.resolveAllAttachments();
            signedData = xmlSignature.sign(dataToken, key, cert, isSafeTouchPresent, lang, meaning, digestMethodUri);
        }
        catch (SKSJException ex) {
            error = ex.getCode();
            SKSJCore.setLastError(ex);
        }
        catch (Exception ex) {
            // Any non-SKSJ exception is collapsed into the UnexpectedErrorException code, and its
            // stack trace goes to standard error.
            SKSJException.UnexpectedErrorException exception = new SKSJException.UnexpectedErrorException();
            error = exception.getCode();
            SKSJCore.setLastError(exception);
            ex.printStackTrace();
        }
        // On failure signedData is still null and error is nonzero, so callers must check getError
        // before using the content.
        return new SignedDataToken(
                error,
                dataToken.isDisplayable(),
                signedData);
    }
    
    /**
     * Формирование списка подписанных документов
     * @param dataTokens набор подписываемых документов, вид {@code DataToken}
     * @param key ключ формирования подписи
     * @param cert сертификат подписи
     * @param isSafeTouchPresent 
     * @param lang
     * @param meaning
     * @param digestMethodUri
     * @return список подписанных документов, вид {@code SignedDataToken}
     */
    public static SignedDataList createSignature(
            DataToken[] dataTokens,
            PrivateKey key, 
            X509Certificate cert,
            boolean isSafeTouchPresent,
            String lang,
            int meaning,
            String digestMethodUri) {
        // Each token is signed independently and in order, so one failure does not stop the rest.
        // For example, with three tokens where only the second fails, status is 1 and the first
        // and third are still signed.
        SignedDataToken[] signedDataTokens = new SignedDataToken[dataTokens.length];
        int status = 0;
        for (int i = 0; i < dataTokens.length; i++) {
            SignedDataToken signedDataToken = createSignature(dataTokens[i],key, cert, isSafeTouchPresent, lang, meaning, digestMethodUri);
            if (signedDataToken.getError() != 0) {
                status++;
            }
            signedDataTokens[i] = signedDataToken;
        }
        // Resetting here clears the last error left by any failed token, so callers must read the
        // per-token errors or the status count instead.
        SKSJCore.resetLastError();
        return new SignedDataList(status, signedDataTokens.clone());
    }

    /**
     * Проводит проверку подписи подписанного XML документа.
     * 
     * @param doc поток подписанного документа XML
     * @return возвращает true в случае успешной проверки потпись и false в противном случае
     * <p>
     * Последняя ошибка указывается в {@code SKSJCore.setLastError()}
     */
    public static boolean verifySignature(String doc, boolean showDocument) throws SKSJException {

        // The parsed root element selects the signature implementation; the DSE resolver comes
        // from the shared attachment handler.
        DataToken dataToken =  DataToken.create(doc, null);
        DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);    
        X509Certificate[] certificates = xmlSignature.getCertificates(); 
        AttachmentToken[] attachments = xmlSignature.getAttachments();
        // Attachments extracted by verification are copied onto the token before the view displays
        // it.
        dataToken.setAttaches(attachments);

        SksjView.showInfoAboutSignatures(dataToken, certificates, showDocument);           
        // A token error is only recorded as a TransformerException and does not change the
        // returned result.
        if (!dataToken.getError().isEmpty()){
            SKSJCore.setLastError(new SKSJException.TransformerException(dataToken.getError()));
        }
        // This check runs after the view is shown and throws even when success is true, so the
        // method never returns normally while any certificate is invalid.
        if (!xmlSignature.isAllCertsValid()) {
            throw new SKSJException.CertificateExpiredException();
        }
        return success; 
    }
    /**
     * Проводит проверку подписи подписанного XML документа.
     * @param alg - алгоритм расчета
     * @param dgs - ожидаемое значение свертки
     * @param destFile путь гдк хранится xsl
     * @param doc поток подписанного документа XML
     * @return возвращает true в случае успешной проверки потпись и false в противном случае
     * <p>
     * Последняя ошибка указывается в {@code SKSJCore.setLastError()}
     */
    public static boolean verifySignature(String doc, String alg, String dgs, Path destFile) throws SKSJException {

        DataToken dataToken =  DataToken.create(doc, null);
        DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);    
        // XSL processing and the digest check run only after a successful verification; a failed
        // verification goes straight to the certificate check and returns false.
        if (success)
        {
            // Throws when there is no certificate or attachment, or when the signer certificate is
            // not the embedded one, before any hashing takes place.
            processXsl(xmlSignature.getCertificates(), xmlSignature.getAttachments());
            logger.info("xsl in store [{}]", destFile);
            logger.info("xsl in uri  [{}={}]", alg, dgs);
            logger.info("xsl in xmls [{}={}]", dataToken.getAttaches()[0].getDigestAlgorithm(), dataToken.getAttaches()[0].getDigestValue());
            // The file at destFile is hashed in 4096-byte chunks using the MessageDigest algorithm
            // named by alg, for example "SHA-256".
            try(InputStream is = new FileInputStream(destFile.toFile()))
            {
                MessageDigest md = MessageDigest.getInstance(alg);
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 only at end of stream; a zero-length read simply adds nothing to
                // the digest.
                while ( (read = is.read(buffer)) >= 0)
                {
                    md.update(buffer, 0, read);
                }
                // The digest is Base64-encoded with padding and compared as an exact,
                // case-sensitive string. A SHA-256 digest of 32 bytes becomes 44 characters ending
                // in one "=".
                String digestCalc = new String(Base64.getEncoder().encode(md.digest()));
                if (!dgs.equals(digestCalc))
                {
                    logger.error("in uri transmitted hash [{}] doesn't match with actual file hash [{}]", dgs, digestCalc);
                    // A mismatch raises an unchecked SecurityException rather than an
                    // SKSJException, so it is not caught by callers that only handle
                    // SKSJException.
                    throw new SecurityException("incorrect xsl digest");
                }
            }
            catch (IOException | NoSuchAlgorithmException ex)
            {
               
                logger.error("check hash: " + ex.getMessage());
                // I/O failures and unknown algorithm names are also turned into SecurityException,
                // which keeps the method's checked exceptions limited to SKSJException.
                throw new SecurityException(ex); 
            }
        }
        
        // Certificate validity is checked last, whatever the verification result.
        if (!xmlSignature.isAllCertsValid()) {
            throw new SKSJException.CertificateExpiredException();
        }
        return success; 
    }

    public static boolean verifySignature(String doc, String xsl) throws SKSJException {

        DataToken dataToken =  DataToken.create(doc, null);
        // The XSL text given by the caller takes the place of the shared DSE resolver; no digest
        // comparison follows in this overload.
        DseFileResolver dseFileResolver = new InputXslResolver(xsl);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);    
        if (success) {
            processXsl(xmlSignature.getCertificates(), xmlSignature.getAttachments());
        }
        if (!xmlSignature.isAllCertsValid()) {
            throw new SKSJException.CertificateExpiredException();
        }
        return success; 
    }

    public static ISignedXMLDocumentInfo getSignedXMLDocument(String doc, boolean showDocument) throws SKSJException {
    
        // Resetting first ensures the error description read at the end reflects only errors
        // raised during this call.
        SKSJCore.resetLastError();
        DataToken dataToken =  DataToken.create(doc, null);
        DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        // Stays true only if verifyEx does not throw and all certificates are valid.
        boolean success = false;
        //full signature info
        SignatureInfo[] signatureInfos = new SignatureInfo[0];
        // Stays null when verifyEx throws or when the signature reports no attachments.
        AttachmentInfo[] attachmentInfos = null;
        try {
            signatureInfos = xmlSignature.verifyEx(dataToken, dseFileResolver);    
            
            success = true;
                xmlSignature.getCertificates(); 
                
                X509Certificate[] certificates = xmlSignature.getCertificates();
                // Read as index-parallel to the signature's attachments: the name comes from the
                // signature's entry and the digest fields from the token's entry at the same
                // index.
                AttachmentToken[] attachmentsDT = dataToken.getAttaches();
                AttachmentToken[] attachments = xmlSignature.getAttachments();
        
                SksjView.showInfoAboutSignatures(dataToken, certificates, showDocument);           
                // Attachment info
                if (attachments != null){
                    attachmentInfos = new AttachmentInfo[attachments.length];
                    for (int i=0; i < attachments.length ; i++){
                        attachmentInfos[i] = new AttachmentInfo();
                        attachmentInfos[i].setName(attachments[i].getOriginalName());
                        // Any failure while filling the digest fields, such as the token having
                        // fewer attachments, is swallowed, so that entry keeps only its name.
                        try {
                            attachmentInfos[i].setDigestAlgorithm(AppmodSignatureImpl.getAlgorithmName(attachmentsDT[i].getDigestAlgorithm()));
                            attachmentInfos[i].setDigestValue(attachmentsDT[i].getDigestValue());
                        } catch (Exception e) {
                        }

                    }
                }
    
            if (!dataToken.getError().isEmpty()){
                SKSJCore.setLastError(new SKSJException.TransformerException(dataToken.getError()));
            }
            // Unlike verifySignature, invalid certificates do not throw here; they mark the
            // document invalid and are recorded as the last error.
            if (!xmlSignature.isAllCertsValid()) {
                success = false;
                SKSJCore.setLastError(new SKSJException.CertificateExpiredException());
            }
        } catch (SKSJException ex) {
            SKSJCore.setLastError(ex);
        }
        SignedXMLDocumentInfo info = new SignedXMLDocumentInfo();
        info.setValid(success);
        // The description is the last error's text, which can be a transformer error even when the
        // document is reported valid.
        info.setErrorDescription(SKSJCore.getLastError().getText());
        info.setOriginalDocument(dataToken.getRawDocument());
        info.setSignatures(signatureInfos);
        info.setAttachments(attachmentInfos);
        return info; 
    }

    /**
     * Requires at least one certificate and one attachment and throws IllegalArgumentException
     * otherwise. Only the first of each is used.
     */
    private static void processXsl(X509Certificate[] certificates, AttachmentToken[] attachments) throws SKSJException{
        if ((certificates != null) && (certificates.length != 0)) {
            if (attachments != null && attachments.length != 0) {
               
                byte[] caCertificate;
                byte[] cert;
                try {
                    CertificateFactory cf =
                    CertificateFactory.getInstance("X.509");
                    // The embedded PEM certificate is parsed on every call so its DER encoding can
                    // be compared with the signer's.
                    ByteArrayInputStream is = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                            "MIIC9TCCAl6gAwIBAgICNYUwDQYJKoZIhvcNAQEFBQAwTTELMAkGA1UEBhMCUlUx" +
                            "KTAnBgNVBAoTIENlbnRlciBvZiBGaW5hbmNpYWwgVGVjaG5vbG9naWVzMRMwEQYD" +
                            "VQQDEwpDbGFzcyAzIENBMB4XDTA5MDMyNjA5NDY0MVoXDTI4MDMyMTA5NDY0MVow" +
                            "WDELMAkGA1UEBhMCUlUxFDASBgNVBAcTC05vdm9zaWJpcnNrMQwwCgYDVQQKEwND" +
                            "RlQxDDAKBgNVBAsTA0NGVDEXMBUGA1UEAxMORlRDIFhTTCB3b3JrZXIwgZ8wDQYJ" +
                            "KoZIhvcNAQEBBQADgY0AMIGJAoGBAMpp2X0O8XBZp+7NsyFPOnXdTLqVe2kXLo+O" +
                            "pbQsfIMy9peCWp6ZWfOfhJTKz9vtQpQa4pY43WyRntYIyi9XDIaisNj895pu4acb" +
                            "kYIyWP3xV9LfzIJ0US8Lcia1MBVN+GBU/urSBNI79vD0POT1xdqIkx5bYyepQQi6" +
                            "+unqlrCXAgMBAAGjgdgwgdUwCQYDVR0TBAIwADARBglghkgBhvhCAQEEBAMCBaAw" +
                            "CwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENlcnRp" +
                            "ZmljYXRlMB0GA1UdDgQWBBR36Tfs/0seVVheruWL7pp1q0DiRzBfBgNVHSMEWDBW" +
                            "oVGkTzBNMQswCQYDVQQGEwJSVTEpMCcGA1UEChMgQ2VudGVyIG9mIEZpbmFuY2lh" +
                            "bCBUZWNobm9sb2dpZXMxEzARBgNVBAMTClByaW1hcnkgQ0GCAQMwDQYJKoZIhvcN" +
                            "AQEFBQADgYEAlqoK95XRg0kqRf+5vqROFIO4YNG59fd424YaJcDTNm/TCc81HRPp" +
                            "th6+7mm3yJUuEsg7y+VhPEM8Dl5ECWxO06M6ep7KZBPbbE0vk/3cv7XnnoaVoGPW" +
                            "yLc1xVq7w73vOz8BzOZQ4DSlQgG8iZaCdx4Mxs+D+PuCDWtRkXD02eQ=\n" +
                            "-----END CERTIFICATE-----").getBytes());
                    caCertificate = cf.generateCertificate(is).getEncoded();
                    // Only the first certificate returned by the signature is compared.
                    cert = certificates[0].getEncoded();
                } catch (Exception e) {
                    throw new SKSJException.UnexpectedErrorException(e);
                }
                
                logger.info("XSL signed by : [{}] + [{}]", certificates[0].getSubjectDN(), certificates[0].getIssuerDN());
                    
                // The comparison is an exact byte match of the DER encodings, not a chain or
                // validity check, so any other certificate is rejected.
                if (!Arrays.equals(cert, caCertificate))
                {
                    throw new SKSJException.VerifySignatureException("Шаблон подписан не тем ключом");
                }
                
                try {
                    // Only the first attachment is saved, into the fixed path given by
                    // SksjXslStorage; an I/O failure becomes an UnexpectedErrorException.
                    SKSJAttachHandler.saveAttachment_XSL(attachments[0], SksjXslStorage.getPath());
                } catch (IOException e) {
                    throw new SKSJException.UnexpectedErrorException(e);
                }
            } else {
                throw new SKSJException.IllegalArgumentException("attachments xsl signed document null or empty");
            }
        } else {
            throw new SKSJException.IllegalArgumentException("certificates xsl signed document null or empty");
        }
    }

}
