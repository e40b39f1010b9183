package com.teltatec.pingid.pin;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps typed PIN digits out of plain sight. Each digit becomes a fixed 8-character token: the
 * standard Base64 of 4 bytes of HmacSHA256(key = {@link InMemoryKeySingleton#PIN_ENCODE_KEY}, digit),
 * which ends in "==" and holds no other '='. The same digit always gives the same token, so two
 * obfuscated PINs compare like the plain ones.
 */
public final class PinObfuscator {

    private static final String[] TOKENS = new String[10];

    static {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(InMemoryKeySingleton.PIN_ENCODE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (int digit = 0; digit < 10; digit++) {
                byte[] hash = mac.doFinal(String.valueOf(digit).getBytes(StandardCharsets.UTF_8));
                TOKENS[digit] = Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 4));
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Every Java platform must provide HmacSHA256.
            throw new IllegalStateException(e);
        }
    }

    private PinObfuscator() {
    }

    /**
     * @param digit one digit, "0" to "9"
     * @return its token, or null for anything else
     */
    public static String obfuscate(String digit) {
        if (digit == null || !digit.matches("\\d")) {
            return null;
        }
        return TOKENS[digit.charAt(0) - '0'];
    }

    /**
     * @param token one token made by {@link #obfuscate(String)}
     * @return its digit, or "" for an unknown token (Integer.valueOf then fails as for any non-digit)
     */
    public static String clarify(String token) {
        for (int digit = 0; digit < 10; digit++) {
            if (TOKENS[digit].equals(token)) {
                return String.valueOf(digit);
            }
        }
        return "";
    }
}
