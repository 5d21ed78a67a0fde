/*
 * Checks decodeByHash on a fixed ciphertext and key with 10 rounds; the expected text is longer
 * than one 32-byte SHA-256 block, so chained keystream blocks are used.
 */
package com.evrezo.halwarsingnetchat;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HalEncryptionTest {
    @Test
    public void decodesKnownAnswerAcrossSeveralKeystreamBlocks() {
        String hex = "24955f1dcb8eea38d7fc5524dbc31ff21ff8d056ba313e698f094524bd719a87f26ab35a280515ca995a9d60d0a72a42bfae4237baf0b00d8d7336eeafb2bfb6d1242c39d4afdcf5002ca41d1c2bb91ca066561caf9f3b22992418d9cf";
        // The leading 01 byte keeps BigInteger from dropping leading zero bytes or adding a sign
        // byte; copyOfRange then removes it.
        byte[] data = new BigInteger("01" + hex, 16).toByteArray();
        data = Arrays.copyOfRange(data, 1, data.length);

        String text = new String(new HalEncryption().decodeByHash(data, "k7Qz", 10), StandardCharsets.UTF_8);
        assertEquals("Привет [emoji-smile], это длинное сообщение больше 32 байт", text);
    }
}
