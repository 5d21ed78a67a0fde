package com.evrezo.halwarsingnetchat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reverses the chat's message cipher, a keyed XOR whose keystream is a chain of SHA-256 blocks.
 */
public class HalEncryption {
    /**
     * The first keystream block is SHA-256 applied rounds times to the key's UTF-8 bytes; each next
     * block is the SHA-256 of the block before it.
     */
    public byte[] decodeByHash(byte[] data, String key, int rounds) {
        MessageDigest sha256;
        try {
            // Every Java platform must provide SHA-256, so this is not expected; it is rethrown
            // unchecked.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] block = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < rounds; i++) {
            block = sha256.digest(block);
        }
        byte[] result = new byte[data.length];
        // XOR is its own inverse, so this call also encrypts. With 32-byte blocks, bytes 0 to 31
        // use the first block, and byte 32 hashes a new block and uses its byte 0. Empty data
        // gives an empty array.
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i % block.length == 0) {
                block = sha256.digest(block);
            }
            result[i] = (byte) (data[i] ^ block[i % block.length]);
        }
        return result;
    }
}
