package org.alveria.util.encryption;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.alveria.util.exception.AlveriaSecurityException;

/**
 * Security helpers for provisioning (the random OTP counter, its hex form, the device public key as
 * text) and for the HOTP code (HMAC-SHA1 and the optional checksum digit).
 */
public final class AlveriaSecurityUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Luhn doubling of a digit: the sum of the digits of 2 * index.
     */
    private static final int[] DOUBLE_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

    private AlveriaSecurityUtil() {
    }

    /**
     * A random OTP counter in [0, 2^31), so that counting up never comes near a wrap.
     */
    public static long generateRandomNumber() {
        return RANDOM.nextInt() & 0x7fffffffL;
    }

    /**
     * Sixteen lowercase hex digits, zero-padded; a negative value gives its two's complement.
     */
    public static String longToHexWithLeadingZero(long value) {
        return String.format("%016x", value);
    }

    /**
     * Standard Base64 of the key's encoded form (X.509 SubjectPublicKeyInfo for RSA keys).
     */
    public static String toBase64(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * HMAC-SHA1 of text under key (RFC 2104).
     */
    public static byte[] hmacSha1(byte[] key, byte[] text) throws AlveriaSecurityException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(text);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AlveriaSecurityException("HMAC-SHA1 failed", e);
        }
    }

    /**
     * Luhn check digit over the lowest digits of num, as RFC 4226's reference code appends it.
     */
    public static int calcChecksum(long num, int digits) {
        boolean doubleDigit = true;
        int total = 0;
        while (0 < digits--) {
            int digit = (int) (num % 10);
            num /= 10;
            if (doubleDigit) {
                digit = DOUBLE_DIGITS[digit];
            }
            total += digit;
            doubleDigit = !doubleDigit;
        }
        int result = total % 10;
        return result > 0 ? 10 - result : result;
    }
}
