package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pctoken.secure.AltOtpMgr;
import com.teltatec.pingid.pin.InMemoryKeySingleton;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The passcode, the provisioning encryption, local unpairing and the user-info rate limit, through
 * the app's singleton as the program wires them.
 */
class DeviceHelperTest {

    /** RFC 4226 Appendix D: key "12345678901234567890", counters 0 to 9. */
    private static final String[] RFC4226_HOTP = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};

    private PreferenceManager preferences;
    private DeviceHelper deviceHelper;

    @BeforeEach
    void init() {
        PcTokenSingleton.INSTANCE.init("DeviceHelperTest");
        InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();
        preferences = PcTokenSingleton.INSTANCE.getPreferenceManager();
        preferences.clearAll();
        // As onboarding does before it stores any secret.
        preferences.setSensitiveDataEncrypted();
        deviceHelper = PcTokenSingleton.INSTANCE.getDeviceHelper();
    }

    @AfterEach
    void clear() {
        preferences.clearAll();
        PcTokenSingleton.INSTANCE.clear();
    }

    @Test
    void passcodeIsRfc4226HotpAndTheCounterMovesOn() {
        preferences.setSID("12345678901234567890");
        preferences.setOtpCounter(0);
        for (String expected : RFC4226_HOTP) {
            int[] digits = expected.chars().map(c -> c - '0').toArray();
            assertArrayEquals(digits, deviceHelper.generateOtpStr(6));
        }
        assertEquals(RFC4226_HOTP.length, preferences.getOtpCounter());
    }

    @Test
    void counterWrapsToZeroPastTheWindow() {
        assertEquals(5, AltOtpMgr.get().getIncreasedOtpCounter(4, 5));
        assertEquals(0, AltOtpMgr.get().getIncreasedOtpCounter(5, 5));
    }

    @Test
    void encryptedCounterDecryptsWithTheServerKey() throws Exception {
        // As MainApp does: BouncyCastle at position 3, ahead of SunJCE.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 3);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();

        String encrypted = deviceHelper.encrypt(server.getPublic().getEncoded(), "000000007fffffff");

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        byte[] clear = cipher.doFinal(Base64.getDecoder().decode(encrypted));
        assertEquals("000000007fffffff", new String(clear, StandardCharsets.UTF_8));
    }

    @Test
    void deactivationClearsThePairingAndPostsDeviceUnpaired() {
        preferences.setDeviceFingerPrint("fingerprint");
        preferences.setSID("12345678901234567890");
        preferences.setActivationStatusActive();
        List<DeviceUnpairedEvent> received = new ArrayList<>();
        deviceHelper.register(new Object() {
            @Subscribe
            public void onDeviceUnpaired(DeviceUnpairedEvent event) {
                received.add(event);
            }
        });

        deviceHelper.deactivateDevice(false);

        assertEquals(1, received.size());
        assertFalse(preferences.appStatusActive());
        assertNull(preferences.getSID());
        assertNull(deviceHelper.getBase64DeviceFingerPrint());
        assertNull(deviceHelper.generateOtpStr(6));
    }

    @Test
    void eachScreenSendsOneUserInfoRequestAMinute() {
        assertTrue(PcTokenSingleton.INSTANCE.getHomeControllerRequestRateLimiter().canSendUserInfoRequest());
        assertFalse(PcTokenSingleton.INSTANCE.getHomeControllerRequestRateLimiter().canSendUserInfoRequest());
        assertTrue(PcTokenSingleton.INSTANCE.getSettingsControllerRequestRateLimiter().canSendUserInfoRequest());
    }
}
