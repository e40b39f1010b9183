package com.teltatec.pingid;

import com.alveria.communication.beans.LocationHeader;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pctoken.secure.AltOtpMgr;
import com.teltatec.pingid.pin.InMemoryKeySingleton;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.alveria.util.constants.AlveriaParams;
import org.alveria.util.general.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device as the app sees it: facts about the machine and the event bus (given by the
 * platform's subclass), and the pairing secrets kept in the preferences: the passcode, the
 * provisioning encryption, the fingerprint and the local unpairing.
 */
public abstract class DeviceHelper {

    private static final Logger logger = LoggerFactory.getLogger(DeviceHelper.class);

    /**
     * PKCS#1 v1.5 named in full: with BouncyCastle inserted before SunJCE, a bare "RSA" would
     * resolve to raw RSA without padding.
     */
    private static final String SERVER_KEY_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final PreferenceManager preferenceManager;
    private final PlatformTools platformTools;

    public DeviceHelper(PreferenceManager preferenceManager, EnvironmentProxyHelper environmentProxyHelper, PlatformTools platformTools) {
        this.preferenceManager = preferenceManager;
        this.platformTools = platformTools;
    }

    public abstract boolean isNetworkAvailable();

    public abstract void logMetric(String key, String value);

    public abstract String getVersionName();

    public abstract String getBuildNumber();

    public abstract String getOsVersion();

    public abstract String getDeviceType();

    public abstract String getVendor();

    public abstract String getModel();

    public abstract String getSerialNumber();

    public abstract String getHardwareUUID();

    public abstract boolean isRooted();

    public abstract boolean isDeviceLocked();

    public abstract AlveriaParams.NetworkType getNetworkType();

    public abstract String getNetworkInfo();

    public abstract LocationHeader createLocationHeader();

    public abstract void sendMessage(Message message);

    public abstract void register(Object listener);

    public abstract void unregister(Object listener);

    /**
     * The HOTP passcode for the stored SID and OTP counter, one digit per element, most significant
     * first. The counter then moves on, so the next call gives the next code. Null when no SID is
     * stored or the code cannot be made; the counter stays as it was then.
     */
    public synchronized int[] generateOtpStr(int length) {
        String sid = preferenceManager.getSID();
        if (sid == null) {
            logger.error("Can not create OTP, no SID stored");
            return null;
        }
        long counter = preferenceManager.getOtpCounter();
        AltOtpMgr otpMgr = AltOtpMgr.get();
        int[] otp = otpMgr.createOtpArr(sid, counter, length);
        if (otp != null) {
            preferenceManager.setOtpCounter(otpMgr.getIncreasedOtpCounter(counter, Long.MAX_VALUE));
        }
        return otp;
    }

    /**
     * Base64 of the UTF-8 text encrypted with RSA/ECB/PKCS1Padding under the server key
     * (X.509 SubjectPublicKeyInfo bytes).
     */
    public String encrypt(byte[] serverPublicKey, String clearText) throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(serverPublicKey));
        Cipher cipher = Cipher.getInstance(SERVER_KEY_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        return new String(platformTools.encodeBase64(encrypted), StandardCharsets.US_ASCII);
    }

    /**
     * Base64 of the stored device fingerprint's UTF-8 bytes; null while none is stored.
     */
    public String getBase64DeviceFingerPrint() {
        String fingerPrint = preferenceManager.getDeviceFingerPrint();
        if (StringUtils.isEmpty(fingerPrint)) {
            return null;
        }
        return new String(platformTools.encodeBase64(fingerPrint.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    /**
     * Unpairs this device locally: the preferences are cleared, the in-memory keys destroyed, and
     * DeviceUnpairedEvent is posted so the screens move to the unpaired state.
     *
     * @param byUser true when the user unpaired from Settings, false when the server reported the
     *               device deactivated; it only changes the log line
     */
    public void deactivateDevice(boolean byUser) {
        logger.info("[flow=DEACTIVATE] Clearing the pairing [byUser={}]", byUser);
        preferenceManager.clearAll();
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        sendMessage(new DeviceUnpairedEvent());
    }
}
