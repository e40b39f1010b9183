package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.secure.AltOtpMgr;

import org.junit.jupiter.api.Test;

/**
 * The passcode and its counter window, through the app's singleton as the program wires them.
 */
class DeviceHelperTest {

    /** RFC 4226 Appendix D: key "12345678901234567890", counters 0 to 9. */
    private static final String[] RFC4226_HOTP = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};

    @Test
    void passcodeIsRfc4226HotpAndTheCounterMovesOnThenWraps() throws Exception {
        PreferenceManager preferences = TestPreferences.reset();
        // As onboarding does before it stores any secret.
        preferences.setSensitiveDataEncrypted();
        preferences.setSID("12345678901234567890");
        preferences.setOtpCounter(0);
        for (String expected : RFC4226_HOTP) {
            int[] digits = expected.chars().map(c -> c - '0').toArray();
            assertArrayEquals(digits, PcTokenSingleton.INSTANCE.getDeviceHelper().generateOtpStr(6));
        }
        assertEquals(RFC4226_HOTP.length, preferences.getOtpCounter());

        assertEquals(5, AltOtpMgr.get().getIncreasedOtpCounter(4, 5));
        assertEquals(0, AltOtpMgr.get().getIncreasedOtpCounter(5, 5));
    }
}
