/*
 * Starts the native messaging host as its own JVM, with the test class path and a temporary home,
 * and writes five length-prefixed UTF-8 JSON requests to its stdin. It then reads the five answers
 * back in the same order. The host must echo a stored non-ASCII value, answer an unknown method
 * with errCode 10, and replace an answer that is too large with an errCode 10 answer. Once stdin
 * closes, it must exit with status 0 and write nothing more.
 */
package com.taltavia.isd.sksj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host as a browser starts it: framed JSON over the process's stdin and stdout. */
class SKSJNativeMessengerTest {

    /**
     * The 4-byte length counts UTF-8 bytes, not chars, and is written in the platform's byte
     * order. The "ё" in the test URL takes two bytes, so a char count would cut the frame short.
     */
    static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.nativeOrder()).putInt(body.length).put(body).array();
    }

    static String read(DataInputStream in) throws Exception {
        byte[] header = new byte[4];
        in.readFully(header);
        // The native-order length is read first, then exactly that many body bytes; readFully
        // throws EOFException if the host's output ends early.
        byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    void answersFramedRequestsUntilTheInputEnds(@TempDir Path home) throws Exception {
        // The child runs on the same java binary and class path as the test. Stderr is discarded,
        // so host logging never needs a reader.
        Process host = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Dsksj.home=" + home, "-cp", System.getProperty("java.class.path"),
                SKSJNativeMessenger.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream out = host.getOutputStream(); DataInputStream in = new DataInputStream(host.getInputStream())) {
            // A set with a null result, then a get of the stored value, lets the test check that
            // the UTF-8 text passes through both ways unchanged.
            out.write(frame("{\"method\":\"setTRNMOD\",\"params\":[\"https://127.0.0.1/ё\"]}"));
            out.write(frame("{\"method\":\"getTRNMOD\"}"));
            out.write(frame("{\"method\":\"nope\"}"));
            // an answer over the browsers' 1 MB limit is replaced by an error answer
            out.write(frame("{\"method\":\"setTRNMOD\",\"params\":[\"" + "x".repeat(1024 * 1024) + "\"]}"));
            out.write(frame("{\"method\":\"getTRNMOD\"}"));
            out.flush();
            // The answers are read only after all five requests are flushed, which also shows that
            // the host queues and answers them in order.
            assertEquals("{\"result\":null,\"errCode\":0,\"errText\":\"\"}", read(in));
            assertEquals("{\"result\":\"https://127.0.0.1/ё\",\"errCode\":0,\"errText\":\"\"}", read(in));
            assertTrue(read(in).matches("\\{\"result\":null,\"errCode\":10,\"errText\":\".*no method nope.*\"}"));
            // Storing the megabyte value itself succeeds. Only the following getTRNMOD, whose
            // answer would carry it, goes over the limit.
            assertTrue(read(in).contains("\"errCode\":0"));
            assertTrue(read(in).matches("\\{\"result\":null,\"errCode\":10,.*no request.*"));
            // Closing stdin gives the host end of input, which must make it leave its read loop
            // and exit.
            out.close();
            assertTrue(host.waitFor(30, TimeUnit.SECONDS));
            // -1 shows that the host wrote no further frame before exiting.
            assertEquals(-1, in.read(), "nothing after the answers");
            assertEquals(0, host.exitValue());
        } finally {
            host.destroyForcibly();
        }
    }
}
