/*
 * Checked error thrown when the XSL URL given for SafeTouch signing is malformed; it keeps the
 * cause.
 */
package ru.fentetec.web.xmlsig.safetouch;

public class SafeTouchXslResolveException extends Exception {

	private static final long serialVersionUID = 1L;

	public SafeTouchXslResolveException(String message, Throwable cause) {
		super(message, cause);
	}
}
