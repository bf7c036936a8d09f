package com.taltavia.isd.sksj.extension;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Browser native messaging on the process's own stdin/stdout (System.out is redirected to the log):
 * each message is a 4-byte length in native byte order followed by that many bytes of UTF-8 JSON.
 */
public class IOHolder {

    /** Browsers accept at most 1 MB in one message from the host. */
    public static final int MAX_MESSAGE_SIZE = 1024 * 1024;

    // Buffered: FileInputStream's own readNBytes seeks, which a pipe refuses.
    private static final InputStream in = new BufferedInputStream(new FileInputStream(FileDescriptor.in));
    private static final OutputStream out = new FileOutputStream(FileDescriptor.out);

    /**
     * @return the next message, or null when the input has ended
     */
    public static synchronized String receiveMessage() throws IOException {
        byte[] header = in.readNBytes(4);
        if (header.length == 0) {
            return null;
        }
        if (header.length < 4) {
            throw new EOFException("input ended inside a message length");
        }
        int length = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt();
        if (length < 0) {
            throw new IOException("bad message length " + Integer.toUnsignedString(length));
        }
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new EOFException("input ended after " + body.length + " of " + length + " bytes");
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Writes nothing when the message can't be framed.
     */
    public static synchronized void sendMessage(String message) throws CommunicationException, IOException {
        if (message == null) {
            throw new CommunicationException("no message to send");
        }
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        if (body.length > MAX_MESSAGE_SIZE) {
            throw new CommunicationException("message of " + body.length + " bytes exceeds the limit of " + MAX_MESSAGE_SIZE);
        }
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(body.length).array());
        out.write(body);
        out.flush();
    }
}
