/*
 * Defines the authentication modes, each tied to a fixed wire code; toCode returns that code and
 * fromCode maps it back, giving null for null and throwing for unknown codes.
 */
package com.taltavia.appmod;

public enum AuthMode {

	otp("otp"),

	shortCode("short-code"),

	autopay("autopay"),

	atm("atm"),

	auth3ds("3ds"),

	trustedpay("trustedpay"),

	crTrusted("cr-trusted");

	private final String code;

	private AuthMode(String code) {
		this.code = code;
	}

	public String toCode() {
		return code;
	}

	public static AuthMode fromCode(String code) {
		if (code == null) {
			return null;
		}

		for (AuthMode m : values()) {
			if (m.toCode().equals(code))
				return m;
		}

		throw new IllegalArgumentException("Неизвестное значение AuthMode: " + code);
	}

}
