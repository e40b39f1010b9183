/*
 * Part of the server stand-in (see StubServer): the cloud service's side of the client's crypto.
 * It stands in for the service's key handling, OTP check and request authentication, written from
 * the client's calls (the client side is CommunicationManager and DeviceHelper).
 */
package stubserver;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for the stand-in's crypto: HOTP, raw RSA, request signatures and the security
 * header HMAC.
 */
final class StubCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StubCrypto() {
    }

    /**
     * Decodes Base64 as the client may send it (standard alphabet, line breaks tolerated).
     */
    static byte[] fromBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Reads an RSA public key from Base64 X.509 SubjectPublicKeyInfo.
     */
    static RSAPublicKey publicKey(String base64Spki) throws GeneralSecurityException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromBase64(base64Spki)));
    }

    /**
     * Reads an RSA private key from a PEM "PRIVATE KEY" (PKCS#8) text; text before the BEGIN line
     * is a comment.
     */
    static PrivateKey privateKeyFromPem(String pem) throws GeneralSecurityException {
        String base64 = pem.substring(pem.indexOf("-----BEGIN")).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * Decrypts the provisioning counter: RSA/ECB/PKCS1Padding under the server key, the first 16
     * characters read as an unsigned hex long.
     */
    static long decryptCounter(PrivateKey serverKey, String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, serverKey);
        String text = new String(cipher.doFinal(fromBase64(encrypted)), StandardCharsets.US_ASCII);
        if (text.length() < 16) {
            throw new GeneralSecurityException("counter too short");
        }
        return Long.parseUnsignedLong(text.substring(0, 16), 16);
    }

    /**
     * Encrypts without padding (m^e mod n), left-padded to the modulus length, Base64: the client
     * decrypts with BC's plain "RSA".
     */
    static String rawRsaEncrypt(RSAPublicKey key, byte[] message) {
        byte[] c = new BigInteger(1, message).modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
        int size = (key.getModulus().bitLength() + 7) / 8;
        byte[] out = new byte[size];
        int skip = c.length > size ? c.length - size : 0;
        System.arraycopy(c, skip, out, size - (c.length - skip), c.length - skip);
        return toBase64(out);
    }

    /**
     * A new SID: 32 random bytes as 64 lowercase hex characters.
     */
    static String newSid() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * A string of random decimal digits.
     */
    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * RFC 4226 HOTP, HMAC-SHA1 keyed by the SID's UTF-8 bytes, 6 digits.
     */
    static String hotp(String sid, long counter) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = h[h.length - 1] & 0xf;
        int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
        return String.format("%06d", binary % 1_000_000);
    }

    /**
     * Base64 HmacSHA256 of {@code deviceId + ":" + ts}, keyed by the SID's UTF-8 bytes.
     */
    static String headerHmac(String sid, String deviceId, long ts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toBase64(mac.doFinal((deviceId + ":" + ts).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks a Base64 SHA256withRSA signature over the UTF-8 bytes of {@code text}.
     */
    static boolean verifySignature(PublicKey key, String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(fromBase64(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Constant-time comparison of two strings.
     */
    static boolean same(String a, String b) {
        return a != null && b != null
                && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
