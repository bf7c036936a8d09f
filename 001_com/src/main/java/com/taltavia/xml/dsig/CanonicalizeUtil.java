package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Вспомогательный класс для генерации кананических блоков данных.
 */
public class CanonicalizeUtil {

    private static final Logger logger = LoggerFactory.getLogger(CanonicalizeUtil.class);

    /**
     * Вызвращает кананическое представление элеменена, используя алгоритм,
     * указанный в CanonicalizationMethod для элемента.
     *
     * @param el исходный элемент.
     * @return кананические октеты
     * @throws RuntimeException Если не удалось найти канонизатор для указанного алгоритма
     * или произошла ошибка при канонизации.
     */
    public static byte[] getCanonic(Element el) {
        Canonicalizer canonicalizer = getCanonicalizer(el);
        return getCanonic(el, canonicalizer);
    }

    /**
     * Вызвращает кананическое представление элеменена указанным каникализацтором.
     *
     * @param el исходный элемент.
     * @param canonicalizer канонизатор для использования.
     * @return кананические октеты
     * @throws RuntimeException Если произошла ошибка при канонизации.
     */
    public static byte[] getCanonic(Element el, Canonicalizer canonicalizer) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            canonicalizer.canonicalize(new Infoset(el), out);
            out.close();
            byte[] res = out.toByteArray();
            if (logger.isTraceEnabled()) {
                logger.trace("Canonic element: {}", new String(res));
            }
            return res;
        } catch (IOException e) {
            throw new RuntimeException("Unable to canonicalize data.");
        }
    }

    /**
     * Возвращает канонизатор для алгоритма,
     * указанного в CanonicalizationMethod для элемента.
     *
     * @param el исходный элемент.
     * @return кананизатор
     * @throws RuntimeException Если не удалось найти канонизатор для указанного алгоритма.
     */
    public static Canonicalizer getCanonicalizer(Element el) {
        return getCanonicalizer(el, null);
    }

    /**
     * Вызвращает экземпляр канонизатора на основе информации из
     * элемента %CanonicalizationMethod% и [algorithm].
     *
     * @param el исходный элемент.
     * @param algorithm алгоритм. если не указан, берется из аттрибута
     * <code>CanonicalizationMethod@Algorithm</code>.
     * @return кананизатор
     */
    public static Canonicalizer getCanonicalizer(Element el, String algorithm) {
        Element method = DOMUtil.getChildElement(el, "CanonicalizationMethod");
        if (StringUtils.isEmpty(algorithm)) {
            algorithm = method != null
                    ? method.getAttribute("Algorithm")
                    : Canonicalizer.W3C;
        }
        Canonicalizer canonicalizer = Canonicalizer.getInstance(algorithm);
        if (canonicalizer == null) {
            throw new RuntimeException("Unknown canonicalizer for " + algorithm);
        }

        String[] auxParameters = canonicalizer.needAuxParameters();
        if (auxParameters != null && method != null) {
            for (String p : auxParameters) {
                canonicalizer.setAuxParameter(p, method.getAttribute(p));
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Canonicalizer for algorithm {} is {}", algorithm, canonicalizer.getClass().getName());
        }
        return canonicalizer;
    }
}
