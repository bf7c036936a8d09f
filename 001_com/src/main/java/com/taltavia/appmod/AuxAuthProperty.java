package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuxAuthProperty extends SignatureProperty {

	public static enum OtpChannel {
		sms, push, ext;

		public static OtpChannel fromCode(String code) {
			if (code == null) {
				return null;
			}

			return valueOf(code);
		}
	}

	private AuthMode authMode;

	private String authCode, authPhone;

	private String authGroupCode;

	private OtpChannel otpChannel;

	/**
	 * Идентификатор канала совершения операции
	 * (если в процессе оплаты необходимо идентифицировать канал
	 * совершения операции)
	 */
	private String appChannel;

	/**
	 * произвольно заполняемый продолжением протокола 3DSecure
	 */
	private String md;

	/**
	 * произвольно заполняемый продолжением протокола 3DSecure
	 */
	private String pares;

	private String fingerprint;

	private String mac;

	private String idSession;

	public AuxAuthProperty() {
		super(AUX_AUTH, null);
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * getElementsByTagName searches every descendant in document order, not only direct children,
	 * so this returns the first match at any depth, or null.
	 */
	private static Element getChildElement(Element e, String name) {
		if (e != null) {
			NodeList nl = e.getElementsByTagName(name);
			if (nl.getLength() > 0) {
				return (Element) nl.item(0);
			}
		}

		return null;
	}

	/**
	 * The element is appended to the parent before its auth-3ds child is added. DOM allows this
	 * order, and the result is the same either way.
	 */
	@Override
	public void toDOM(Element parentElement) {
		Document document = parentElement.getOwnerDocument();
		Element myElement = document.createElement(getName());
		// authMode is required here: a null mode fails on toCode, unlike the optional fields
		// below.
		myElement.setAttribute("auth-mode", authMode.toCode());
		if (isNotEmpty(authCode)) {
			myElement.setAttribute("auth-code", authCode);
		}

		if (isNotEmpty(authPhone)) {
			myElement.setAttribute("auth-phone", authPhone);
		}

		if (isNotEmpty(authGroupCode)) {
			myElement.setAttribute("auth-group-code", authGroupCode);
		}

		if (otpChannel != null) {
			myElement.setAttribute("otp-channel", otpChannel.toString());
		}

		if (isNotEmpty(appChannel)) {
			myElement.setAttribute("app-channel", appChannel);
		}

		if (isNotEmpty(fingerprint)) {
			myElement.setAttribute("fingerprint", fingerprint);
		}

		if (isNotEmpty(mac)) {
			myElement.setAttribute("mac", mac);
		}

		if (isNotEmpty(idSession)) {
			myElement.setAttribute("id-session", idSession);
		}

		parentElement.appendChild(myElement);

		// The auth-3ds block is written only when both md and pares are non-empty. If only one is
		// set, it is dropped from the output.
		if (isNotEmpty(md) && isNotEmpty(pares)) {
			Element auth3ds = document.createElement("auth-3ds");

			Element mdElement = document.createElement("md");
			mdElement.appendChild(document.createTextNode(md));

			Element paresElement = document.createElement("pares");
			paresElement.appendChild(document.createTextNode(pares));

			auth3ds.appendChild(mdElement);
			auth3ds.appendChild(paresElement);

			myElement.appendChild(auth3ds);
		}
	}

	@Override
	public void fromDOM(Element myElement) {
		// A missing or unrecognised auth-mode attribute reaches AuthMode.fromCode as a code that
		// matches no constant, which throws IllegalArgumentException.
		authMode = AuthMode.fromCode(myElement.getAttribute("auth-mode"));
		authCode = myElement.getAttribute("auth-code");
		authPhone = myElement.getAttribute("auth-phone");
		authGroupCode = myElement.getAttribute("auth-group-code");

		String otpChannelCode = myElement.getAttribute("otp-channel");
		// The check keeps otpChannel null for an absent attribute, since valueOf would throw on an
		// empty name.
		if (isNotEmpty(otpChannelCode)) {
			otpChannel = OtpChannel.fromCode(otpChannelCode);
		}

		appChannel = myElement.getAttribute("app-channel");
		fingerprint = myElement.getAttribute("fingerprint");
		mac = myElement.getAttribute("mac");
		idSession = myElement.getAttribute("id-session");

		// md and pares are read independently, so either may stay unset when its child element is
		// missing.
		Element auth3ds = getChildElement(myElement, "auth-3ds");
		if (auth3ds != null) {
			Element mdElement = getChildElement(auth3ds, "md");
			if (mdElement != null) {
				md = DOMUtil.getStringValue(mdElement);
			}

			Element paresElement = getChildElement(auth3ds, "pares");
			if (paresElement != null) {
				pares = DOMUtil.getStringValue(paresElement);
			}
		}
	}

	public AuthMode getAuthMode() {
		return authMode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getAuthPhone() {
		return authPhone;
	}

	public String getAuthGroupCode() {
		return authGroupCode;
	}

	public OtpChannel getOtpChannel() {
		return otpChannel;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public String getMd() {
		return md;
	}

	public String getPares() {
		return pares;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getMac() {
		return mac;
	}

	public String getIdSession() {
		return idSession;
	}

	public void setAuthMode(AuthMode authMode) {
		this.authMode = authMode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setAuthPhone(String authPhone) {
		this.authPhone = authPhone;
	}

	public void setAuthGroupCode(String authGroupCode) {
		this.authGroupCode = authGroupCode;
	}

	public void setOtpChannel(OtpChannel otpChannel) {
		this.otpChannel = otpChannel;
	}

	public void setAppChannel(String appChannel) {
		this.appChannel = appChannel;
	}

	public void setMd(String md) {
		this.md = md;
	}

	public void setPares(String pares) {
		this.pares = pares;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIdSession(String idSession) {
		this.idSession = idSession;
	}

}
