package cft.isd.ui.view.utils;

public class UIUtils {

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "0A FF"; "" for null. */
    public static String encodeHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
