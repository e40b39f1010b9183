package com.teltatec.pingid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Platform services: Base64 is left to the platform, hashing and the device fingerprint are the
 * same everywhere.
 */
public abstract class PlatformTools {

    public abstract byte[] encodeBase64(byte[] input);

    public abstract byte[] decodeBase64(String input);

    /**
     * SHA-256 digest of the input.
     */
    public byte[] generateSha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new fingerprint for this device on every call: 64 lowercase hex digits, the SHA-256 of the
     * OS, architecture and user name joined with a random UUID, so two pairings on one machine
     * never share it. The caller stores the one it keeps.
     */
    public String generateDeviceFingerPrint() {
        String source = String.join("|", System.getProperty("os.name"), System.getProperty("os.arch"),
                System.getProperty("user.name"), UUID.randomUUID().toString());
        StringBuilder hex = new StringBuilder();
        for (byte b : generateSha256(source.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
