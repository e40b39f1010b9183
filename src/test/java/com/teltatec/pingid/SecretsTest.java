/*
 * Checks how PreferenceManager keeps the SID and private key once sensitive data is marked
 * encrypted. The raw store does not hold the plain SID, and enrolling a PIN through
 * InMemoryKeySingleton ties access to it. Destroying the keys hides both secrets until checkPin
 * succeeds. rotateSid replaces the SID with one encrypted to the device's RSA key and posts one
 * OtpIsChangedEvent.
 */
package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.OtpIsChangedEvent;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.PinObfuscator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * The SID and private key: stored encrypted, locked by a PIN, replaced by a SID rotation.
 */
class SecretsTest {

    private static final String SID = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * The PIN as MaskedTextField hands it over.
     */
    private static String typed(String digits) {
        return Arrays.stream(digits.split("")).map(PinObfuscator::obfuscate).collect(Collectors.joining());
    }

    @Test
    void aPinLocksTheSecretsUntilItIsEntered() throws Exception {
        PreferenceManager pm = TestPreferences.reset();
        pm.setSensitiveDataEncrypted();
        pm.setSID(SID);
        pm.setPrivateKey("private-key");
        // Reads the stored "sid" entry itself, not getSID's result, so it shows what is kept on
        // disk.
        assertFalse(PcTokenSingleton.INSTANCE.getAppUserPreferences().getEntry("sid", "").contains(SID));

        InMemoryKeySingleton.INSTANCE.enrollKeys(typed("1357"));
        assertTrue(pm.hasPincodeSet());
        assertEquals(SID, pm.getSID());

        // Drops the in-memory keys as a new start would; from here both getters must return
        // something other than the plain values.
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        assertNotEquals(SID, pm.getSID());
        assertNotEquals("private-key", pm.getPrivateKey());
        // A wrong PIN returns false and leaves the secrets locked, as the next line checks.
        assertFalse(InMemoryKeySingleton.INSTANCE.checkPin(typed("2468")));
        assertNotEquals(SID, pm.getSID());

        assertTrue(InMemoryKeySingleton.INSTANCE.checkPin(typed("1357")));
        assertEquals(SID, pm.getSID());
        assertEquals("private-key", pm.getPrivateKey());
    }

    @Test
    void sidRotationTakesTheNewSidEncryptedToTheDeviceKey() throws Exception {
        // Registers Bouncy Castle at position 3 only when no "BC" provider is present, so running
        // the test again does not insert it twice.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 3);
        }
        PreferenceManager pm = TestPreferences.reset();
        pm.setSensitiveDataEncrypted();
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The private key is stored as Base64 of getEncoded(), which is PKCS#8 for a JDK RSA
        // private key.
        pm.setPrivateKey(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        pm.setSID(SID);
        pm.setActivationStatusActive();
        // An active pairing with encrypted settings asks for a rotation before any rotation has
        // happened.
        assertTrue(pm.isSidRotationRequired());
        List<OtpIsChangedEvent> posted = new ArrayList<>();
        PcTokenSingleton.INSTANCE.getDeviceHelper().register(new Object() {
            @Subscribe
            public void otpChanged(OtpIsChangedEvent event) {
                posted.add(event);
            }
        });

        // The server's raw RSA of the new SID under the device public key
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        String newSid = SID.replace('0', 'f');
        // Unpadded RSA: the ASCII bytes of the new SID are read as a positive integer m and raised
        // to m^e mod n. toByteArray may add a leading zero sign byte or come out shorter than the
        // modulus.
        byte[] encrypted = new BigInteger(1, newSid.getBytes(StandardCharsets.US_ASCII)).modPow(publicKey.getPublicExponent(), publicKey.getModulus()).toByteArray();
        // The result is right-aligned in a block as long as the modulus. For a 2048-bit modulus
        // the block is 256 bytes: a 257-byte array loses its leading zero, and a 255-byte one gets
        // a zero byte in front.
        byte[] block = new byte[publicKey.getModulus().bitLength() / 8];
        int length = Math.min(encrypted.length, block.length);
        System.arraycopy(encrypted, encrypted.length - length, block, block.length - length, length);
        pm.rotateSid(Base64.getEncoder().encodeToString(block));

        assertEquals(newSid, pm.getSID());
        assertFalse(pm.isSidRotationRequired());
        assertEquals(1, posted.size());
    }
}
