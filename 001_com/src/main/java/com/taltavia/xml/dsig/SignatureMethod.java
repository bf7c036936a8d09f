package com.taltavia.xml.dsig;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Базовый класс микромодели XML-DSIG, который реализует
 * алгоритм подписи SBV <code>SignedInfo</code>.
 */
public abstract class SignatureMethod {

    public static final String SKS = "http://www.w3.org/2000/01/xmldsig/sks";
    public static final String DSA = "http://www.w3.org/2000/01/xmldsig/dsa";
    public static final String RSA = "http://www.w3.org/2000/01/xmldsig/rsa-sha1";
    public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    public static final String RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
    public static final String CPROv10 = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94";
    public static final String CPROv2 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    public static final String CPROv4_GOST3411_2012_256 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256";
    public static final String CPROv4_GOST3411_2012_512 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512";
    public static final String bicrypt = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG";
    public static final String bicryptSberSign = "http://www.w3.org/2000/01/xmldsig/BicryptSberSign";
    public static final String messagePro = "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withMessage-PRO";
    public static final String basis2k = "http://www.w3.org/2000/01/xmldsig/Basis2000";

    protected static SignatureMethodFactory factory = new SignatureMethodFactoryImpl();

    /**
     * Получает точку входа микромодели по ее уникальному идентификатору (URI)
     * через текущую фабрику.
     *
     * @param uri уникальный URI микромодели.
     * @return точка входа микромодели.
     */
    public static SignatureMethod getInstance(String uri) {
        return factory.getInstance(uri);
    }

    /**
     * Устанавливает фабрику, используемую для создания методов подписи.
     *
     * @param signatureMethodFactory - фабрика, используемая для создания объектов.
     */
    public static void setFactory(SignatureMethodFactory signatureMethodFactory) {
        factory = signatureMethodFactory;
    }

    /**
     * Получает URI алгоритма.
     */
    public abstract String getURI();

    /**
     * Возвращает URI алгоритма, используемого для дайджест-функции.
     */
    public abstract String getDigestUri();

    /**
     * Подготовку к вычислению подписи.
     *
     * @param key приватный ключ.
     * @throws java.security.InvalidKeyException - если ключ не может быть использован для вычисления подписи
     */
    public abstract void initSign(java.security.PrivateKey key)
      throws java.security.InvalidKeyException;

    /**
     * Подготовка к проверке подписи.
     *
     * @param key публичный ключ.
     * @throws java.security.InvalidKeyException - если ключ не может быть использован для проверки подписи
     */
    public abstract void initVerify(java.security.PublicKey key)
      throws java.security.InvalidKeyException;

    /**
     * Подготовка к проверке подписи.
     *
     * @param certificate сертификат, из которого извлекают публичный ключ
     * @throws java.security.InvalidKeyException - если ключ не может быть использован для проверки подписи
     */
    public abstract void initVerify(java.security.cert.Certificate certificate)
      throws java.security.InvalidKeyException;

    /**
     * Подготовка к проверке подписи.
     *
     * @param certificate сертификат подписанта
     * @param key публичный ключ
     * @throws java.security.InvalidKeyException - если ключ не может быть использован для проверки подписи
     */
    public abstract void initVerify(X509Certificate certificate, PublicKey key)
      throws java.security.InvalidKeyException;

    /**
     * Добавляет данные SignedInfo в поток октетов
     *
     * @param data данные для добавления
     * @throws java.security.SignatureException - если отказано в произведении операции
     */
    public abstract void update(byte[] data)
      throws java.security.SignatureException;

    /**
     * Вычисляет подпись для <code>SignedInfo</code> с
     * определенного момента <code>initSign</code>.
     *
     * @return подпись.
     * @throws java.security.SignatureException - если отказано в произведении операции
     */
    public abstract byte[] sign()
      throws java.security.SignatureException;

    /**
     * Проверяет подпись <code>SignedInfo</code> с указанного момента
     * <code>initVerify</code>.
     *
     * @param signature подпись для проверки.
     * @return <code>true</code>, если подпись действительна.
     * @throws java.security.SignatureException - если отказано в произведении операции
     */
    public abstract boolean verify(byte[] signature)
      throws java.security.SignatureException;

    public static SignatureMethodFactory getFactory() {
      return factory;
    }
}
