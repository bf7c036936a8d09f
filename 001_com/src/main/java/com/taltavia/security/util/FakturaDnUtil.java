/*
 * Turns an X.500 principal into a comma-separated "TYPE=value" string and compares principals
 * against such strings. The principal's RFC 1779 form is parsed into RDNs and emitted in the order
 * they appear in that form. OID-style types are renamed through a fixed symbol table. Each value
 * is decoded if it is binary and quoted when it contains special characters. compareDn formats one
 * side and requires exact string equality, so any difference in spacing, order or quoting makes
 * the comparison fail.
 */
package com.taltavia.security.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats X500 Distinguished Names into human-readable form like "C=CZ, O=, CN=..."
 *
 * usage: FakturaDnUtil.formatToFakturaBDStyle(x509Certificate.getSubjectX500Principal()).replaceFirst("[Oo][Ii][Dd]\\.",""));
 */
public class FakturaDnUtil {

    private static final Logger log = LoggerFactory.getLogger(FakturaDnUtil.class);

    /**
     * Filled once by the static block and afterwards only read by nameOID.
     */
    private static final Map<String, String> defaultSymbols = new HashMap<>();

    static {
        defaultSymbols.put("OID.2.5.4.4", "SN");                  // surname
        defaultSymbols.put("OID.2.5.4.12", "T");                  // title
        defaultSymbols.put("OID.2.5.4.42", "G");                  // given name
        defaultSymbols.put("OID.2.5.4.43", "I");                  // initials
        defaultSymbols.put("OID.1.2.840.113549.1.9.1", "E");      // e-mail Address
        defaultSymbols.put("ST", "S");                            // state
        //TODO2: define other symbols
    }

    /**
     * Compares human-readable name like "C=CZ, CN=..." with the given X.500 principal.
     *
     * @param principal    X.500 principal name
     * @param PrincipalStr String values separated by comma ", "
     * @return true if identical
     */
    public static boolean compareDn(X500Principal principal, String PrincipalStr) {
        // An unparsable principal is logged at info level and counts as not equal instead of
        // throwing.
        try {
            String formatPrincipalStr = FakturaDnUtil.formatToFakturaBDStyle(principal);
            log.debug("CompareDn {} with {}", formatPrincipalStr, PrincipalStr);
            return formatPrincipalStr.equals(PrincipalStr);
        } catch (InvalidNameException e) {
            log.info("Compare DN failed", e);
            return false;
        }
    }

    /**
     * RFC 1779 writes attribute types that it has no keyword for as "OID.n.n...", which is the
     * form the symbol table keys on.
     */
    public static String formatToFakturaBDStyle(X500Principal principal) throws InvalidNameException {
        String name = principal.getName(X500Principal.RFC1779);
        LdapName ldapName = new LdapName(name);
        List<Rdn> rdns = ldapName.getRdns();
        StringBuilder builder = new StringBuilder();

        // LdapName lists RDNs from right to left, so walking backwards restores the left-to-right
        // order of the string. For "CN=A, O=B, C=CZ" the list is [C, O, CN], and the output is
        // "CN=A, O=B, C=CZ".
        for (int rdnIndex = rdns.size(); rdnIndex > 0; rdnIndex--) {
            Rdn rdn = rdns.get(rdnIndex - 1);
            builder.append(nameOID(rdn.getType()));
            builder.append("=");
            builder.append(formatValue(rdn.getValue()));

            if (rdnIndex > 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Types missing from the table pass through unchanged, so "OID.2.5.4.4" becomes "SN" while
     * "CN" stays "CN".
     */
    public static String nameOID(String symbol) {
        String lookupName = defaultSymbols.get(symbol);
        return (lookupName == null) ? symbol : lookupName;
    }

    private static final char escapees[] = ",=+<>#;\"\\".toCharArray();

    /**
     * Rdn gives a byte array for values written in "#hex" form. These are parsed as ASN.1 and
     * rendered with BouncyCastle's toString. If that parse fails, the bytes are printed back as
     * hex.
     */
    public static String formatValue(Object value) {
        if (value instanceof String) {
            return escapeValue(value.toString());
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            try {
                return escapeValue(ASN1Primitive.fromByteArray(bytes).toString());
            } catch (IOException e) {
                return escapeBinaryValue(bytes);
            }
        } else {
            return escapeValue("" + value);
        }
    }

    private static String escapeValue(String val) {
        // Double quotes are doubled, and the whole value is quoted if any special character,
        // including a quote, is present. For example, say "hi" becomes "say ""hi""" and A, B
        // becomes "A, B".
        val = val.trim().replace("\"", "\"\"");
        for (char c : escapees) {
            if (val.indexOf(c) >= 0)
                return "\"" + val + "\"";
        }
        return val;
    }

    private static String escapeBinaryValue(byte[] val) {
        StringBuilder builder = new StringBuilder(1 + 2 * val.length);
        builder.append("#");
        for (byte b : val) {
            // The mask removes sign extension of negative bytes, and forDigit produces lowercase
            // digits. For example, {0x0A, 0xFF} becomes "#0aff".
            builder.append(Character.forDigit((b >>> 4) & 0xf, 16));
            builder.append(Character.forDigit((b) & 0xf, 16));
        }
        return builder.toString();
    }
}
