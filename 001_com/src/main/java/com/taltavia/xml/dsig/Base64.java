package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Base64 (standard alphabet, padded) for digest, signature and certificate values.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static void encode(byte[] data, int off, int len, Writer writer) throws IOException {
        writer.write(encode(Arrays.copyOfRange(data, off, off + len)));
    }

    /**
     * Decodes Base64 text; line breaks and other whitespace in it are skipped.
     *
     * @return the octets, or null for null text
     */
    public static byte[] decode(String text) {
        return text == null ? null : java.util.Base64.getMimeDecoder().decode(text);
    }
}
