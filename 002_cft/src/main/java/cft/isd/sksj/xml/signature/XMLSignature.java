package cft.isd.sksj.xml.signature;

import cft.isd.sksj.security.SignatureInfo;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;

import com.taltavia.isd.sksj.core.SKSJException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Интерфейс для работы с корпусом ЭЦП
 */
public interface XMLSignature {
    /**
     * Отправить корпус ЭЦП (создать узел с ЭЦП)
     *
     * @param data            DataToken -- источник информации для проставления ЭЦП (получен из искходного сообщения)
     * @param key             PrivateKey -- закрытый ключ ЭЦП
     * @param certificate     X509Certificate -- сертификат ЭЦП
     * @param hasSafeTouch    true -- наличие функции SafeTouch
     * @param lang            String -- язык подписи (атрибут stan)
     * @param meaning         назначение подписи, 0 -- без назначения
     * @param digestMethodURI String -- URI алгоритма хеширования
     * @return String -- строковое представление в виде XML-секции, со всею необходимой служебной информацией
     */
    public String sign(DataToken data, PrivateKey key, X509Certificate certificate, boolean hasSafeTouch, String lang, int meaning, String digestMethodURI) throws SKSJException;

    /**
     * Проверить корпус ЭЦП
     *
     * @param data            DataToken -- источник информации для проверки ЭЦП
     * @param dseFileResolver DseFileResolver
     * @return true -если проверка прошла успешно, false - если проверка завершилась с ошибкой
     */
    public boolean verify(DataToken data, DseFileResolver dseFileResolver) throws SKSJException;

    /**
     * Проверить корпус ЭЦП
     *
     * @param data            DataToken -- источник информации для проверки ЭЦП
     * @param dseFileResolver DseFileResolver
     * @return SignatureInfo -  в ней вложенный X509Certificate -- сертификат проверенной подписи
     * , а также время подписи (signatureDate)
     */
    public SignatureInfo[] verifyEx(DataToken data, DseFileResolver dseFileResolver) throws SKSJException;

    /**
     * вернуть массив присоединенных сертификатов
     *
     * @return массив X509Certificate
     */
    public X509Certificate[] getCertificates();

    /**
     * вернуть массив присоединенных вложений
     *
     * @return массив AttachmentToken[]
     */
    public AttachmentToken[] getAttachments();

    /**
     * возвращает флаг оставшегося срока действия
     * сертификатов
     *
     * @return true если срок действия всех сертификатов достаточен.
     */
    public boolean isAllCertsValid();
}
