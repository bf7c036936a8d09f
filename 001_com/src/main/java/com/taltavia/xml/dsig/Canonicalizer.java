package com.taltavia.xml.dsig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;

/**
 * Базовый класс микромодели XML-DSIG, который применяется для создания кананического бока данных.
 */
public abstract class Canonicalizer {

	private static Logger logger = LoggerFactory.getLogger(Canonicalizer.class);

	public final static String W3C = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";
	protected static HashMap<String, Canonicalizer> implementations = new HashMap<String, Canonicalizer>(6);

	static {
		addImplementation(new CanonicalizerW3C());
		addImplementation(new CanonicalizerW3CSKSB());
		addImplementation(new CanonicalizerExclOmitComments());
		addImplementation(new Canonicalizer20010315OmitComments());
		addImplementation(new Canonicalizer20010315WithComments());
		addImplementation(new CanonicalizerSPED());
		addImplementation(new SafeTouchCanonicalizer());
	}

	private static void addImplementation(Canonicalizer can) {
		implementations.put(can.getURI(), can);
	}

	/**
	 * Возвращает точку входа в микромодель по уникальному идентификатору(URI).
	 * Если микромодель для указанного URI не зарегистрирована
	 * метод вернет null.
	 *
	 * @param uri уникальный URI микромодели
	 * @return объект (точка входа) микромодели.
	 */
	public static Canonicalizer getInstance(String uri) {

		if (uri == null) {
			return null;
		}
		Canonicalizer factory = implementations.get(uri);

		if (factory == null) {
			logger.error("Canonicalizer for uri: " + uri + " not defined");
			return null;
		}

		return factory.createNewInstance();
	}

	/**
	 * Возвращает URI - уникальный идентификатор микро-модели.
	 *
	 * @return URI - идентификатор.
	 */
	public abstract String getURI();

	/**
	 * Вызывает каноникализацию XML-инфосета и записывает результат в <code>stream</code>.
	 *
	 * @param info данные для генерации.
	 * @param stream результирующий поток.
	 */
	public abstract void canonicalize(Infoset info, java.io.OutputStream stream)
			throws java.io.IOException;

	public abstract Canonicalizer createNewInstance();

	public String[] needAuxParameters() {
		return null;
	}

	public void setAuxParameter(String name, String value) {
	}

	public Map<String, String> getAuxParameters() throws TransformException {
		return null;
	}

	/**
	 * Помечает канонизатор как поддерживающий sksb совместимость. По умолчанию ничего не делает.
	 */
	public void setSKSBCompatible(boolean sksbCompatible) {
	}
}
