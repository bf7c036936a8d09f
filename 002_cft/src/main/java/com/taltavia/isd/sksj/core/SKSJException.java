/*
 * Carries a numeric code and a user text for a failed operation. Each nested subclass fixes one
 * code, from 1 to 15, together with its text. Its constructors can add a detail, taken either from
 * a string or from a cause. The full message, detail included, is computed once in the constructor
 * and kept as the text. Two nested names match standard exceptions, so other classes refer to them
 * as SKSJException.IllegalArgumentException or SKSJException.TransformerException to mean these.
 */
package com.taltavia.isd.sksj.core;

/**
 * Error of an SKSJ operation: a code (0 is "no error") and a text for the user. Each kind is a
 * nested class; a detail, when given, follows the kind's text.
 */
public class SKSJException extends Exception {
    private final int code;
    private final String text;

    /**
     * Used by kinds with no detail; the message is the kind's text alone.
     */
    protected SKSJException(int code, String text) {
        this(code, text, null, null);
    }

    protected SKSJException(int code, String text, String detail, Throwable cause) {
        // Joins the kind's text and the detail with ": ". For example, an IOException whose
        // message is "disk full", given as cause, yields the kind's text followed by ": disk
        // full".
        super(detail == null ? text : text + ": " + detail, cause);
        this.code = code;
        // text is the message as super built it, so it already holds the detail.
        this.text = getMessage();
    }

    /**
     * A cause without a message contributes its toString, which names its class; a null cause
     * gives no detail at all.
     */
    private static String detail(Throwable cause) {
        return cause == null ? null : String.valueOf(cause.getMessage() == null ? cause : cause.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Code 1; the cause's message, if there is one, follows the kind's text.
     */
    public static class IncorrectSetupException extends SKSJException {
        public IncorrectSetupException(Throwable cause) {
            super(1, "Неверная установка компонента", detail(cause), cause);
        }
    }

    public static class OperationCancelledException extends SKSJException {
        public OperationCancelledException() {
            super(2, "Операция отменена пользователем");
        }
    }

    /**
     * Code 3, the kind SKSJObject.invoke uses to wrap failures that are not SKSJException.
     */
    public static class UnexpectedErrorException extends SKSJException {
        public UnexpectedErrorException() {
            super(3, "Непредвиденная ошибка");
        }

        public UnexpectedErrorException(Throwable cause) {
            super(3, "Непредвиденная ошибка", detail(cause), cause);
        }
    }

    public static class XMLParseException extends SKSJException {
        public XMLParseException(Throwable cause) {
            super(4, "Ошибка разбора XML документа", detail(cause), cause);
        }
    }

    public static class NoDocumentException extends SKSJException {
        public NoDocumentException() {
            super(5, "Документ не задан");
        }
    }

    public static class SignatureException extends SKSJException {
        public SignatureException(String detail) {
            super(6, "Ошибка формирования подписи", detail, null);
        }

        public SignatureException(Throwable cause) {
            super(6, "Ошибка формирования подписи", detail(cause), cause);
        }
    }

    /**
     * Code 7; a separate class from javax.xml.transform.TransformerException, which TransformerXML
     * throws.
     */
    public static class TransformerException extends SKSJException {
        public TransformerException(String detail) {
            super(7, "Ошибка преобразования документа", detail, null);
        }
    }

    public static class CertificateExpiredException extends SKSJException {
        public CertificateExpiredException() {
            super(8, "Срок действия сертификата истёк или не наступил");
        }
    }

    public static class VerifySignatureException extends SKSJException {
        public VerifySignatureException(String detail) {
            super(9, "Ошибка проверки подписи", detail, null);
        }

        public VerifySignatureException(Throwable cause) {
            super(9, "Ошибка проверки подписи", detail(cause), cause);
        }
    }

    /**
     * Code 10, which SKSJObject uses for bad or missing arguments and for unreadable requests; a
     * separate class from java.lang.IllegalArgumentException.
     */
    public static class IllegalArgumentException extends SKSJException {
        public IllegalArgumentException(String detail) {
            super(10, "Неверный аргумент", detail, null);
        }
    }

    /**
     * Codes 11 to 13 concern the attachment server.
     */
    public static class InternalTRNMODException extends SKSJException {
        public InternalTRNMODException() {
            super(11, "Внутренняя ошибка сервера вложений");
        }
    }

    public static class RequestEntityTooLargeTRNMODException extends SKSJException {
        public RequestEntityTooLargeTRNMODException() {
            super(12, "Вложение слишком велико для сервера вложений");
        }
    }

    public static class NotAcceptedTRNMODException extends SKSJException {
        public NotAcceptedTRNMODException() {
            super(13, "Сервер вложений не принял файл");
        }
    }

    public static class NoSignatureException extends SKSJException {
        public NoSignatureException() {
            super(14, "Документ не подписан");
        }
    }

    public static class ManifestVerifyException extends SKSJException {
        public ManifestVerifyException() {
            super(15, "Ошибка проверки манифеста подписи");
        }
    }
}
