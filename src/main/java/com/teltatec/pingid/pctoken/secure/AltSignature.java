/*
 * Builds a one-time password as an array of decimal digits. The counter is HMAC-SHA1-signed with
 * the key, four bytes are taken from the digest at an offset, and the result is cut to the
 * requested number of digits. A checksum digit can optionally be appended. All failures are logged
 * and return null.
 */
package com.teltatec.pingid.pctoken.secure;

import org.alveria.log.LoggerAdapter;
import org.alveria.util.encryption.AlveriaSecurityUtil;

public class AltSignature {

    private static final LoggerAdapter logger = LoggerAdapter.getLogger(AltSignature.class);

    /**
     * Indexed by digit count, so otpStrLen must be 0 to 9, and a larger value fails the lookup and
     * yields null.
     */
    private final static long[] DIGITS_POWER = {1L, 10L, 100L, 1000L, 10000L,
            100000L, 1000000L, 10000000L, 100000000L, 1000000000L};

    public static int[] generateOTP(final byte[] key, final long otp,
                                    int otpStrLen) {

        // Uses no checksum and offset -1, so the offset always comes from the digest.
        return generateOTP(key, otp, otpStrLen, false, -1);
    }

    public static int[] generateOTP(final byte[] key, long otpCounter,
                                    int otpStrLen, boolean addChecksum,
                                    int trancationOffset) {

        if (logger.isDebugEnabled()) {
            logger.debug("Generate OTP begin");
            logger.debug(
                    "Input data: otp counter: %d; len of OTP string: %d; " +
                            "addChecksum: %b; trancationOffset: %d",
                    otpCounter, otpStrLen, addChecksum, trancationOffset);
        }

        int toReturn[] = null;
        try {
            int otpLengthIncludeCheckSum =
                    addChecksum ? otpStrLen + 1 : otpStrLen;

            byte[] otpCounterBytes = new byte[8];

            // Writes the counter as 8 big-endian bytes: the lowest byte goes last, and the value
            // is shifted right 8 bits each step.
            for (int i = otpCounterBytes.length - 1; i >= 0; i--) {
                otpCounterBytes[i] = (byte) (otpCounter & 0xFF);
                otpCounter >>= 8;
            }

            if (logger.isDebugEnabled()) {
                String hex = "";
                for (int i = 0; i < otpCounterBytes.length; i++)
                    hex += String.format("%02x ", otpCounterBytes[i]);

                logger.debug(
                        "Input of hmac_sha1: text (hex): %s",
                        hex);
            }
            byte[] hmacSha1Result = AlveriaSecurityUtil
                    .hmacSha1(key, otpCounterBytes);

            if (logger.isDebugEnabled()) {
                String hex = "";
                for (int i = 0; i < hmacSha1Result.length; i++)
                    hex += String.format("%02x ", hmacSha1Result[i]);

                logger.debug("Result of hmac_sha1 (hex): %s", hex);
            }

            // The default offset is the low 4 bits of the last digest byte, which gives 0 to 15.
            int offset =
                    hmacSha1Result[hmacSha1Result.length - 1] & 0xf;

            // A caller's offset is used only when it lies in 0 up to the digest length minus 5, so
            // that four bytes remain readable. Negative values keep the dynamic offset.
            if (0 <= trancationOffset
                    && trancationOffset < (hmacSha1Result.length - 4))
                offset = trancationOffset;

            // Masking the first byte with 0x7f clears the sign bit, so binary is never negative
            // and the modulo below stays non-negative.
            int binary = ((hmacSha1Result[offset] & 0x7f) << 24)
                    | ((hmacSha1Result[offset + 1] & 0xff) << 16)
                    | ((hmacSha1Result[offset + 2] & 0xff) << 8)
                    | (hmacSha1Result[offset + 3] & 0xff);

            logger.debug("Offset: %d; binary: %d", offset, binary);

            // Keeps the low otpStrLen decimal digits, for example binary 1284755224 with 6 digits
            // gives 755224.
            long otp = (binary % DIGITS_POWER[otpStrLen]);
            int otpAsInt = (int) otp;

            logger.debug("OTP as int before checksum: %d;", otpAsInt);

            // The checksum becomes an extra last digit, which is why the array has one more slot
            // when addChecksum is set.
            if (addChecksum)
                otpAsInt = otpAsInt * 10
                        + AlveriaSecurityUtil
                                .calcChecksum(otpAsInt, otpStrLen);

            toReturn = new int[otpLengthIncludeCheckSum];

            // Fills the array from the right one digit at a time, so leading zeros are kept, for
            // example 42 with length 6 gives [0,0,0,0,4,2].
            int shift = toReturn.length - 1;
            for (int i = 0; i < toReturn.length; i++) {
                toReturn[shift - i] = otpAsInt % 10;
                otpAsInt /= 10;
            }

            logger.debug("OTP as int include checksum: %d;", otpAsInt);

        } catch (Exception e) {
            // Any exception leaves toReturn null, and that null is what the caller receives.
            logger.error("Can't generate OTP value", e);
        }

        logger.debug("Generate OTP end");
        return toReturn;
    }
}
