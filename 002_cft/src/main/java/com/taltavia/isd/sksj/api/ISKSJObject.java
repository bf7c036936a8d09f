/*
 * Declares the SKSJ object's operations, grouped by SksjAnnotation markers: errors, logging,
 * language, GUI, general settings, providers, key and card handling, certificate requests, XSL
 * storage, XML signatures with a signing queue, and attachments. The group is attached to each
 * method as an annotation, and a few methods carry none. Error state is exposed through
 * getErrCode, getErrText and resetError rather than through declared exceptions.
 */
package com.taltavia.isd.sksj.api;

import java.util.List;

public interface ISKSJObject {
   @SksjAnnotation.Error
   long getErrCode();

   @SksjAnnotation.Error
   String getErrText();

   @SksjAnnotation.Error
   void resetError();

   /**
    * Both log level setters are deprecated, so new callers should not depend on them.
    */
   @SksjAnnotation.Logging
   @Deprecated
   void setLogLevel4SKS(String level);

   @SksjAnnotation.Logging
   @Deprecated
   void setLogLevel4FUN(String level);

   @SksjAnnotation.Language
   void setLanguage(String language);

   @SksjAnnotation.Language
   String getLanguage();

   @SksjAnnotation.GUI
   int showMessageBox(String text, String caption, int type);

   @SksjAnnotation.GUI
   void setViewColor(int element, String color);

   @SksjAnnotation.General
   String getVersion();

   @SksjAnnotation.General
   String getProductVersion();

   @SksjAnnotation.General
   void setDateFormat(String format);

   /**
    * An overload with no arguments sits beside the one that takes a format string.
    */
   @SksjAnnotation.General
   void setDateFormat();

   @SksjAnnotation.Providers
   String getProviderAttr(int providerIndex, int attribute);

   @SksjAnnotation.Providers
   String getCurrentProviderAttr(int attribute);

   @SksjAnnotation.Providers
   boolean setProvider(int providerIndex);

   @SksjAnnotation.Providers
   void clean();

   @SksjAnnotation.KeyAPI
   boolean importKey(int keyType);

   @SksjAnnotation.KeyAPI
   String getCert(int keyType);

   @SksjAnnotation.KeyAPI
   ICertInfo getCertInfo(String cert);

   /**
    * validateCertificate has no group annotation, unlike the getCertInfo method next to it.
    */
   boolean validateCertificate(String cert);

   @SksjAnnotation.KeyAPI
   boolean exportCert();

   @SksjAnnotation.FileKeyAPI
   String getKeyDir();

   @SksjAnnotation.FileKeyAPI
   void changeKeyDir();

   /**
    * The return type is a boxed Boolean, so a caller that unboxes it must first allow for null.
    */
   @SksjAnnotation.FileKeyAPI
   Boolean checkKeyDir();

   @SksjAnnotation.FileKeyAPI
   boolean changeKeyPwd(int keyType);

   @SksjAnnotation.CardKeyAPI
   void acceptCard();

   @SksjAnnotation.CardKeyAPI
   void changePIN(int pinType);

   @SksjAnnotation.CardKeyAPI
   void unblockPIN();

   @SksjAnnotation.CardKeyAPI
   ICardInfo getCardInfo();

   @SksjAnnotation.CardKeyAPI
   List<ICardInfo> getCardsInfo();

   @SksjAnnotation.CardKeyAPI
   void setCardByHandle(int handle, String name);

   @SksjAnnotation.CardKeyAPI
   List<ICardContainer> getCardContainers();

   @SksjAnnotation.CardKeyAPI
   List<ICardContainer> getCryptoProContainers();

   /**
    * The container can be chosen either by numeric id or by name.
    */
   @SksjAnnotation.CardKeyAPI
   void setCardContainer(int containerId);

   @SksjAnnotation.CardKeyAPI
   void setCardContainer(String containerName);

   @SksjAnnotation.CardKeyAPI
   void deleteCardContainer(int containerId, int keyType);

   @SksjAnnotation.KeyManagement
   void markCertRequestAsPaired(boolean paired);

   @SksjAnnotation.KeyManagement
   String genRequestCert(int keyType, String subject);

   /**
    * This overload adds a params string to the key type and subject.
    */
   @SksjAnnotation.KeyManagement
   String genRequestCert(int keyType, String subject, String params);

   @SksjAnnotation.KeyManagement
   boolean putCert(int keyType, String cert);

   @SksjAnnotation.KeyManagement
   String genReRegisterRequestCert(int keyType);

   @SksjAnnotation.KeyManagement
   String genReRegisterRequestCert(int keyType, String subject);

   @SksjAnnotation.KeyManagement
   boolean putReRegisteredCert(int keyType, String cert);

   @SksjAnnotation.XslStorage
   boolean checkXsl(String name, String xsl);

   @SksjAnnotation.XslStorage
   void storeXsl(String name, String xsl);

   @SksjAnnotation.Signature
   void setStandardXMLDSig(int standard);

   @SksjAnnotation.Signature
   int getStandardXMLDSig();

   @SksjAnnotation.Signature
   void setHashAlgorithm(String algorithm);

   @SksjAnnotation.Signature
   String createSignature(String document);

   /**
    * Unlike the one-argument createSignature, this overload has no group annotation.
    */
   String createSignature(String document, boolean option);

   @SksjAnnotation.Signature
   boolean verifySignature(String document);

   @SksjAnnotation.Signature
   boolean verifySignature(String document, boolean option);

   @SksjAnnotation.Signature
   ISignedXMLDocumentInfo getSignedXMLDocument(String document, boolean option);

   /**
    * The mode is passed as an int or a String, and the result is a plain Object, so callers must
    * check its type.
    */
   @SksjAnnotation.Signature
   Object createSignatureEx(String data, String param, int mode);

   @SksjAnnotation.Signature
   Object createSignatureEx(String data, String param, String mode);

   /**
    * Queue entries can be added as a document, as a URI at an index, or as a document with a URI,
    * and clearSignatureQuery empties the queue. Signing is offered all at once through signQuery,
    * or one index at a time through signQueryByOne, between startSignQuery and stopSignQuery.
    */
   @SksjAnnotation.Signature
   void addToSignatureQuery(String document);

   @SksjAnnotation.Signature
   void addURIToSignatureQuery(String uri, int index);

   @SksjAnnotation.Signature
   void addToSignatureQueryWithURI(String document, String uri);

   @SksjAnnotation.Signature
   void clearSignatureQuery();

   @SksjAnnotation.Signature
   ISignedDataList signQuery();

   @SksjAnnotation.Signature
   boolean startSignQuery();

   @SksjAnnotation.Signature
   ISignedDataToken signQueryByOne(int index);

   @SksjAnnotation.Signature
   void stopSignQuery();

   @SksjAnnotation.Signature
   String createCMS(int mode, String data);

   /**
    * The attachment group holds the TRNMOD value, a switch for strong mode, and a list of URIs.
    * Files and URIs are added to that list, and it is read by index and size.
    */
   @SksjAnnotation.Attachments
   String getTRNMOD();

   @SksjAnnotation.Attachments
   void setTRNMOD(String trnmod);

   @SksjAnnotation.Attachments
   void disableAttachInfoStrongMode(boolean disable);

   @SksjAnnotation.Attachments
   boolean addFile();

   @SksjAnnotation.Attachments
   boolean addURI(String uri);

   @SksjAnnotation.Attachments
   boolean addLocalAndRemoteURI(String localUri, String remoteUri);

   @SksjAnnotation.Attachments
   void removeURI();

   @SksjAnnotation.Attachments
   String getURIElement(int index);

   @SksjAnnotation.Attachments
   int getURIListSize();

   /**
    * None of the remaining members, which cover key carrier, CryptoPro info, system info and
    * system store use, has a group annotation.
    */
   int getKeyCarrier();

   void setKeyCarrier(int keyCarrier);

   int getCryptoProInfo();

   String getSystemInfo(int infoType);

   void useSystemStore(boolean use);

   void useSystemStoreByCertHash(String certHash);
}
