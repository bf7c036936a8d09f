/*
 * Exercises GPKClient sessions against the server on the configured CP2 port. The first test takes
 * a session from a GPKClientCache whose last argument is 1, a timeout the 2.5-second sleep
 * outlasts. It hashes, signs and verifies, then shows that close returns the session to the cache
 * and that an idle session is ended and replaced. The second test opens a session directly and
 * runs the cipher calls in this order: addCipherCertificate, cipherStart (true encrypts, false
 * decrypts), cipherWrite with cipherRead, then cipherEnd.
 */
package com.taltavia.security.gpk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** GPK sessions on the provider-ftc stand-in (stubs/native). */
class GPKClientTest {

    private static final byte[] DATA = "платёжный документ".getBytes(UTF_8);

    @Test
    void cachedSessionHashesSignsVerifiesAndIsClosedAfterCheckTimeout() throws Exception {
        GPKClientCache cache = new GPKClientCache("127.0.0.1", Config.getInteger(Config.CP2_PORT), 1);
        GPKClient client = cache.checkoutGPKClient();
        client.getKeyHandle(Config.getString(Config.CP2_ALIAS), GPKAlgorithm.parse(Config.getString(Config.CP4_ALGORITHM)));
        client.createHash(GPKAlgorithm.GOST2012_256);
        client.hashData(DATA);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), client.getHash());
        byte[] signature = client.signHash();
        assertTrue(client.verifySignature(DATA, signature));
        byte[] changed = DATA.clone();
        changed[3] ^= 1;
        assertFalse(client.verifySignature(changed, signature));
        // After the key handle is switched to another alias, the same signature no longer
        // verifies, so verification uses the current key.
        client.getKeyHandle("other");
        assertFalse(client.verifySignature(DATA, signature));

        client.close();
        assertSame(client, cache.checkoutGPKClient(), "checked-in session is handed out again");
        client.close();
        // Waiting past the timeout makes the next checkout return a new session, and the old one
        // rejects further calls.
        Thread.sleep(2500);
        GPKClient next = cache.checkoutGPKClient();
        assertNotSame(client, next);
        assertThrows(GPKClientException.class, () -> client.hashData(DATA), "timed-out session is ended");
        // After closeFatal the session refuses signing. A cache pointed at port 0 cannot hand out
        // any session.
        next.closeFatal();
        assertThrows(GPKClientException.class, () -> next.signMsgPro(DATA));
        assertThrows(GPKClientException.class, () -> new GPKClientCache("127.0.0.1", 0, 1).checkoutGPKClient());
    }

    @Test
    void encryptsForRecipientCertificateAndDecrypts() throws Exception {
        // the stand-in knows a recipient by its certificate bytes
        byte[] recipient = "certificate of the recipient".getBytes(UTF_8);
        byte[] other = "certificate of someone else".getBytes(UTF_8);
        GPKClient client = GPKClient.startSession("127.0.0.1:" + Config.getInteger(Config.CP2_PORT), null);
        try {
            client.addCipherCertificate(recipient);
            client.cipherStart(true);
            client.cipherWrite(DATA);
            byte[] encrypted = client.cipherRead();
            client.cipherEnd();
            assertFalse(new String(encrypted, UTF_8).contains("документ"));

            client.addCipherCertificate(recipient);
            client.cipherStart(false);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            // Decryption is fed in 50-byte slices, with a read after each write, so the output is
            // gathered piecewise. For example, a 120-byte ciphertext goes in as 50, 50 and 20
            // bytes.
            for (int i = 0; i < encrypted.length; i += 50) {
                client.cipherWrite(java.util.Arrays.copyOfRange(encrypted, i, Math.min(i + 50, encrypted.length)));
                decrypted.write(client.cipherRead());
            }
            client.cipherEnd();
            assertArrayEquals(DATA, decrypted.toByteArray());

            // With the certificate of someone who is not a recipient, cipherRead fails, yet
            // cipherEnd is still called to finish the operation.
            client.addCipherCertificate(other);
            client.cipherStart(false);
            client.cipherWrite(encrypted);
            assertThrows(GPKClientException.class, client::cipherRead);
            client.cipherEnd();
        } finally {
            client.endSession();
        }
    }
}
