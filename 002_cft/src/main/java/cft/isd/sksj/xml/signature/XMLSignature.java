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
     * @param dt       DataToken -- источник информации для проставления ЭЦП (получен из искходного сообщения)
     * @param pk       PrivateKey -- закрытый ключ ЭЦП
     * @param cert     X509Certificate -- сертификат ЭЦП
     * @param bodyflag true -- проставить ЭЦП на части AppReq/Body
     * @param profile  String -- профиль электронной подписи
     * @return String -- строковое представление в виде XML-секции, со всею необходимой служебной информацией
     */
    public String sign(DataToken dt, PrivateKey pk, X509Certificate cert, boolean bodyflag, String refuri, int sertype, String profile) throws SKSJException;

    /**
     * Проверить корпус ЭЦП
     *
     * @param dt     DataToken -- источник информации для проверки ЭЦП
     * @param bfdata DseFileResolver
     * @return true -если проверка прошла успешно, false - если проверка завершилась с ошибкой
     */
    public boolean verify(DataToken dt, DseFileResolver bfdata) throws SKSJException;

    /**
     * Проверить корпус ЭЦП
     *
     * @param dt     DataToken -- источник информации для проверки ЭЦП
     * @param bfdata DseFileResolver
     * @return SignatureInfo -  в ней вложенный X509Certificate -- сертификат проверенной подписи
     * , а также время проверки по системному календарю (valtm)
     */
    public SignatureInfo[] verifyEx(DataToken dt, DseFileResolver bfdata) throws SKSJException;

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
