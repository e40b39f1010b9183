/*
 * Thin wrapper over AltSignature for making OTP digit arrays from a string secret, and for
 * advancing a counter that wraps within a window.
 */
package com.teltatec.pingid.pctoken.secure;

import org.alveria.log.LoggerAdapter;

public class AltOtpMgr {

    private static final LoggerAdapter logger = LoggerAdapter.getLogger(AltOtpMgr.class);

    public static final long OTP_VALIDATION_FAILED = -1;

    public static AltOtpMgr get() {
        return new AltOtpMgr();
    }

    public int[] createOtpArr(String sid, Long counter, int otpStrLen) {

        int[] tempOTPArr = null;
        try {
            // The secret is encoded as UTF-8 bytes to form the HMAC key. Any failure is logged and
            // gives null, including a null sid.
            tempOTPArr = AltSignature.generateOTP(sid.getBytes("UTF-8"), counter, otpStrLen);
        } catch (Exception e) {
            logger.error("Can not create OTP", e);
        }
        return tempOTPArr;
    }

    public long getIncreasedOtpCounter(long counter, long maxCounterWindow) {
        long newCounter = counter + 1;
        // The counter wraps to zero once it passes the window, for example counter 5 with window 5
        // gives 6 > 5, so the result is 0.
        return newCounter > maxCounterWindow ? 0l : newCounter;
    }
}
