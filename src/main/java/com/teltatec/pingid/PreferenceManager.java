package com.teltatec.pingid;

import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.PreferenceRole;
import com.teltatec.pingid.pctoken.ProxyPreferences;
import com.teltatec.pingid.pctoken.controllers.events.OtpIsChangedEvent;
import com.teltatec.pingid.pctoken.model.exceptions.InputValidationException;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.proxy.proxyhelper.MigrationHelper;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.alveria.util.general.StringUtils;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's state in preferences: pairing and device data, PIN state, profiles, proxy and update
 * settings. Device data lives in the user node of the current profile; the profile list and the
 * current profile ("curpr") live in the profile-less user node, which MainApp reads to tell
 * profile mode; machine-wide switches live in the system node.
 * <p>
 * The SID and the private key are stored encrypted with the keys InMemoryKeySingleton hands out
 * ("be1"/"fid", made by {@link #setSensitiveDataEncrypted()}), in the same construction
 * ProxyExternalEntryPoint uses for the proxy credentials. Once a PIN encrypts "be1"/"fid", the
 * secrets read as null until the PIN unlocks the keys.
 */
public class PreferenceManager {

    private static final Logger logger = LoggerFactory.getLogger(PreferenceManager.class);

    private static final String DEFAULT_PROFILE = "Default";
    private static final int MAX_PROFILE_NAME_LENGTH = 20;

    private static final String CURRENT_PROFILE = "curpr";
    private static final String PROFILES = "prflst";
    private static final String SENSITIVE_DATA_ENCRYPTED_KEY1 = "be1";
    private static final String SENSITIVE_DATA_ENCRYPTED_KEY2 = "fid";
    private static final String ACTIVATION_STATUS = "actvst";
    private static final String DEVICE_FINGER_PRINT = "dvcfp";
    private static final String HARDWARE_UUID = "hwuuid";
    private static final String SERIAL_NUMBER = "srlnmbr";
    private static final String DATA_CENTER = "dtcntr";
    private static final String DEVICE_ID = "dvcid";
    private static final String PUBLIC_KEY = "pblck";
    private static final String SESSION_ID = "ssnid";
    private static final String OTP_COUNTER = "otpcntr";
    private static final String PRIVATE_KEY = "prvtk";
    private static final String SID = "sid";
    private static final String SID_ROTATED = "sidrtd";
    private static final String FIRST_NAME = "frstnm";
    private static final String REQUEST_TYPE = "rqsttp";
    private static final String SECURITY_HEADER_FAILED_COUNTER = "shfc";
    private static final String PINCODE_SET = "pncdst";
    private static final String PINCODE_REQUIRED = "pncdrqrd";
    private static final String PINCODE_LENGTH = "pncdln";
    private static final String PINCODE_LOCK = "pncdlck";
    private static final String PIN_FAILED_ATTEMPTS = "pnfldatt";
    private static final String SERVICES_LIST = "srvclst";
    private static final String SUPPORT_ID = "sprtid";
    private static final String AUTO_UPDATES = "autoupdatemode";

    private final AppPreferences appUserPreferences;
    private final AppPreferences appSystemPreferences;
    private final ProxyPreferences proxyPreferences;
    private final PlatformTools platformTools;
    /**
     * The user node without a profile, built as MainApp builds it to read "curpr", in the same
     * store (file or platform) as appUserPreferences.
     */
    private final AppPreferences appRootUserPreferences;

    /**
     * Only for this instance, so a restart never starts busy.
     */
    private volatile boolean busy = false;

    public PreferenceManager(AppPreferences appUserPreferences, AppPreferences appSystemPreferences, ProxyPreferences proxyPreferences, PlatformTools platformTools) {
        this.appUserPreferences = appUserPreferences;
        this.appSystemPreferences = appSystemPreferences;
        this.proxyPreferences = proxyPreferences;
        this.platformTools = platformTools;
        this.appRootUserPreferences = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER,
                appUserPreferences.getPreferences() instanceof FilePreferences, null);
    }

    /**
     * A profile name is 1 to 20 letters, digits, '-' or '_'.
     *
     * @throws InputValidationException with the message shown to the user
     */
    public static void validateInputs(String profileName) throws InputValidationException {
        if (StringUtils.isEmpty(profileName)) {
            throw new InputValidationException("Please enter a profile name.");
        }
        if (profileName.length() > MAX_PROFILE_NAME_LENGTH) {
            throw new InputValidationException(String.format("A profile name can have at most %d characters.", MAX_PROFILE_NAME_LENGTH));
        }
        if (!profileName.matches("[\\p{L}\\p{N}_-]+")) {
            throw new InputValidationException("A profile name can contain only letters, digits, '-' and '_'.");
        }
    }

    /**
     * Rejects newName when it equals, ignoring case, the given name or any stored profile.
     *
     * @param existingName the name already taken: the current profile, or the reserved "Default"
     * @throws InputValidationException with the message shown to the user
     */
    public static void validateDublicateProfileName(String existingName, String newName) throws InputValidationException {
        HashSet<String> taken = new HashSet<>();
        if (existingName != null) {
            taken.add(existingName);
        }
        PreferenceManager current = PcTokenSingleton.INSTANCE.getPreferenceManager();
        if (current != null) {
            taken.addAll(current.getProfiles());
        }
        for (String name : taken) {
            if (name.equalsIgnoreCase(newName)) {
                throw new InputValidationException(String.format("The name \"%s\" is already taken. Please choose another name.", name));
            }
        }
    }

    /**
     * URL-safe Base64 of 16 random bytes (with padding, never a ',').
     */
    public static String generateSafeSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return java.util.Base64.getUrlEncoder().encodeToString(salt);
    }

    // ---- Onboarding and device identity ----

    public boolean appStatusActive() {
        return appUserPreferences.getBooleanEntry(ACTIVATION_STATUS, false);
    }

    public void setActivationStatusActive() {
        appUserPreferences.addEntry(ACTIVATION_STATUS, true);
    }

    /**
     * Clears every entry of the current user node (profiles and system settings are kept).
     */
    public void clearAll() {
        appUserPreferences.clearAll();
        busy = false;
    }

    /**
     * Makes new keys for the secrets: "be1" a new fingerprint, "fid" a random UUID. Keys still
     * held in memory belong to the old ones and are dropped.
     */
    public void setSensitiveDataEncrypted() {
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, platformTools.generateDeviceFingerPrint());
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, UUID.randomUUID().toString());
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
    }

    public void setDeviceFingerPrint(String deviceFingerPrint) {
        appUserPreferences.addEntry(DEVICE_FINGER_PRINT, deviceFingerPrint);
    }

    public String getDeviceFingerPrint() {
        return appUserPreferences.getEntry(DEVICE_FINGER_PRINT, null);
    }

    public void setHardwareUUID(String hardwareUUID) {
        appUserPreferences.addEntry(HARDWARE_UUID, hardwareUUID);
    }

    public void setSerialNumber(String serialNumber) {
        appUserPreferences.addEntry(SERIAL_NUMBER, serialNumber);
    }

    /**
     * A null data center removes the stored one.
     */
    public void setDataCenter(DataCenter dataCenter) {
        if (dataCenter == null) {
            appUserPreferences.removeEntryByKey(DATA_CENTER);
        } else {
            appUserPreferences.addEntry(DATA_CENTER, dataCenter.getName());
        }
    }

    /**
     * @return the stored data center, or null when none is stored (e.g. after clearAll)
     */
    public DataCenter getDataCenter() {
        String name = appUserPreferences.getEntry(DATA_CENTER, null);
        for (DataCenter dataCenter : DataCenter.values()) {
            if (dataCenter.getName().equals(name)) {
                return dataCenter;
            }
        }
        return null;
    }

    public void setDeviceID(String deviceID) {
        appUserPreferences.addEntry(DEVICE_ID, deviceID);
    }

    public String getDeviceID() {
        return appUserPreferences.getEntry(DEVICE_ID, null);
    }

    /**
     * The server's public key (Base64 X.509).
     */
    public void setPublicKey(String publicKey) {
        appUserPreferences.addEntry(PUBLIC_KEY, publicKey);
    }

    public String getPublicKey() {
        return appUserPreferences.getEntry(PUBLIC_KEY, null);
    }

    public void setSessionID(String sessionID) {
        appUserPreferences.addEntry(SESSION_ID, sessionID);
    }

    public String getSessionID() {
        return appUserPreferences.getEntry(SESSION_ID, null);
    }

    public void removeSessionID() {
        appUserPreferences.removeEntryByKey(SESSION_ID);
    }

    public void setOtpCounter(long otpCounter) {
        appUserPreferences.addEntry(OTP_COUNTER, otpCounter);
    }

    public long getOtpCounter() {
        return appUserPreferences.getLongEntry(OTP_COUNTER, 0L);
    }

    /**
     * @param privateKey the device private key, Base64 PKCS#8; stored encrypted
     */
    public void setPrivateKey(String privateKey) {
        appUserPreferences.addEntry(PRIVATE_KEY, encryptSensitive(privateKey));
    }

    /**
     * @return the device private key (Base64 PKCS#8), or null when none is stored or the PIN locks it
     */
    public String getPrivateKey() {
        return decryptSensitive(appUserPreferences.getEntry(PRIVATE_KEY, null));
    }

    /**
     * Stored encrypted.
     */
    public void setSID(String sid) {
        appUserPreferences.addEntry(SID, encryptSensitive(sid));
    }

    /**
     * @return the SID, or null when none is stored or the PIN locks it
     */
    public String getSID() {
        return decryptSensitive(appUserPreferences.getEntry(SID, null));
    }

    public void setSidRotated() {
        appUserPreferences.addEntry(SID_ROTATED, true);
    }

    /**
     * A paired device whose SID was never marked rotated must take a new one.
     */
    public boolean isSidRotationRequired() {
        return appStatusActive() && !appUserPreferences.getBooleanEntry(SID_ROTATED, false);
    }

    /**
     * Decrypts a new SID sent by the server (Base64 of raw RSA under the device key), the way
     * OnboardingThread decrypts "encrypted_sid", stores it, marks it rotated and posts
     * OtpIsChangedEvent. A failure is logged and leaves the old SID.
     */
    public void rotateSid(String encSid) {
        try {
            byte[] encodedKey = platformTools.decodeBase64(getPrivateKey());
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm(), "BC");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            String sid = new String(cipher.doFinal(platformTools.decodeBase64(encSid)));
            if (sid.trim().isEmpty()) {
                logger.error("SID rotation FAILED: the new SID is empty");
                return;
            }
            setSID(sid);
            setSidRotated();
            logger.info("SID rotated");
            DeviceHelper deviceHelper = PcTokenSingleton.INSTANCE.getDeviceHelper();
            if (deviceHelper != null) {
                deviceHelper.sendMessage(new OtpIsChangedEvent());
            }
        } catch (Exception e) {
            logger.error("SID rotation FAILED", e);
        }
    }

    public void setFirstName(String firstName) {
        appUserPreferences.addEntry(FIRST_NAME, firstName);
    }

    public void setRequestType(String requestType) {
        appUserPreferences.addEntry(REQUEST_TYPE, requestType);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    // ---- Security header failures ----

    public void increamentSecurityHeaderFailedCounter() {
        appUserPreferences.addEntry(SECURITY_HEADER_FAILED_COUNTER, getSecurityHeaderFailedCounter() + 1);
    }

    public int getSecurityHeaderFailedCounter() {
        return appUserPreferences.getIntEntry(SECURITY_HEADER_FAILED_COUNTER, 0);
    }

    public void resetSecurityHeaderFailedCounter() {
        appUserPreferences.addEntry(SECURITY_HEADER_FAILED_COUNTER, 0);
    }

    // ---- PIN ----

    public boolean hasPincodeSet() {
        return appUserPreferences.getBooleanEntry(PINCODE_SET, false);
    }

    /**
     * A set PIN is no longer pending.
     */
    public void setPincodeSet() {
        appUserPreferences.addEntry(PINCODE_SET, true);
        appUserPreferences.addEntry(PINCODE_REQUIRED, false);
    }

    /**
     * True while a PIN is required but not yet set.
     */
    public boolean hasPincodeRequired() {
        return appUserPreferences.getBooleanEntry(PINCODE_REQUIRED, false);
    }

    public void setPincodeRequired() {
        appUserPreferences.addEntry(PINCODE_REQUIRED, true);
    }

    /**
     * Neither set nor required.
     */
    public void setPincodeReset() {
        appUserPreferences.addEntry(PINCODE_SET, false);
        appUserPreferences.addEntry(PINCODE_REQUIRED, false);
    }

    /**
     * @return the required PIN length, 0 for no PIN
     */
    public int getPincodeLength() {
        return appUserPreferences.getIntEntry(PINCODE_LENGTH, 0);
    }

    public void setPincodeLength(int length) {
        appUserPreferences.addEntry(PINCODE_LENGTH, length);
    }

    /**
     * @param timestamp when the PIN was locked (ms), 0 for unlocked
     */
    public void lockPincode(long timestamp) {
        appUserPreferences.addEntry(PINCODE_LOCK, timestamp);
    }

    public long getPincodeLock() {
        return appUserPreferences.getLongEntry(PINCODE_LOCK, 0L);
    }

    public int getPinFailedAttempts() {
        return appUserPreferences.getIntEntry(PIN_FAILED_ATTEMPTS, 0);
    }

    public void setPinFailedAttempts(int attempts) {
        appUserPreferences.addEntry(PIN_FAILED_ATTEMPTS, attempts);
    }

    // ---- Profiles ----

    /**
     * Profile mode is on while a current profile is stored.
     */
    public boolean isProfileMode() {
        return !StringUtils.isEmpty(getCurrentProfile());
    }

    /**
     * Turns profile mode on. Without a current profile the first listed one, or "Default", becomes
     * current (and listed).
     */
    public void setProfileMode() {
        if (isProfileMode()) {
            return;
        }
        String profile = new TreeSet<>(getProfiles()).stream().findFirst().orElse(DEFAULT_PROFILE);
        addProfileToList(profile);
        setCurrentProfile(profile);
    }

    /**
     * The return type is HashSet because callers assign it to one.
     */
    public HashSet<String> getProfiles() {
        HashSet<String> profiles = new HashSet<>();
        String list = appRootUserPreferences.getEntry(PROFILES, "");
        if (!list.isEmpty()) {
            profiles.addAll(Arrays.asList(list.split(",")));
        }
        return profiles;
    }

    private void saveProfiles(HashSet<String> profiles) {
        appRootUserPreferences.addEntry(PROFILES, String.join(",", new TreeSet<>(profiles)));
    }

    public String getCurrentProfile() {
        return appRootUserPreferences.getEntry(CURRENT_PROFILE, null);
    }

    public void setCurrentProfile(String profile) {
        appRootUserPreferences.addEntry(CURRENT_PROFILE, profile);
    }

    public void addProfileToList(String profile) {
        HashSet<String> profiles = getProfiles();
        if (profiles.add(profile)) {
            saveProfiles(profiles);
        }
    }

    /**
     * Deletes the profile and its data. When it was the current one, the first remaining profile
     * becomes current; with none left, profile mode ends.
     */
    public void removeProfile(String profile) {
        if (StringUtils.isEmpty(profile)) {
            // node("") would be the profile-less node itself.
            return;
        }
        HashSet<String> profiles = getProfiles();
        profiles.remove(profile);
        saveProfiles(profiles);
        try {
            Preferences root = appRootUserPreferences.getPreferences();
            root.node(profile).removeNode();
            root.flush();
        } catch (BackingStoreException e) {
            logger.error(String.format("Removing profile '%s' FAILED", profile), e);
        }
        if (profile.equals(getCurrentProfile())) {
            setCurrentProfile(new TreeSet<>(profiles).stream().findFirst().orElse(""));
        }
    }

    /**
     * Renames a profile with its data; the caller makes the new name current.
     */
    public void editProfile(String oldName, String newName) {
        migrateExistingPrefsToProfile(oldName, newName);
    }

    /**
     * Moves every entry from one user node to a profile node and lists the profile.
     *
     * @param fromProfile the profile to move from, or null for the profile-less node (its profile
     *                    list, current profile and the flag of MainApp's move into the file store
     *                    stay); a named profile is removed from the list
     * @param toProfile   the profile that receives the entries
     */
    public void migrateExistingPrefsToProfile(String fromProfile, String toProfile) {
        Preferences root = appRootUserPreferences.getPreferences();
        Preferences from = fromProfile == null ? root : root.node(fromProfile);
        Preferences to = root.node(toProfile);
        try {
            for (String key : from.keys()) {
                if (fromProfile == null && (key.equals(CURRENT_PROFILE) || key.equals(PROFILES) || key.equals(MigrationHelper.MIGRATION_COMPLETE))) {
                    continue;
                }
                to.put(key, from.get(key, null));
                from.remove(key);
            }
            if (fromProfile != null) {
                from.removeNode();
            }
            root.flush();
        } catch (BackingStoreException e) {
            logger.error(String.format("Moving preferences into profile '%s' FAILED", toProfile), e);
        }
        HashSet<String> profiles = getProfiles();
        if (fromProfile != null) {
            profiles.remove(fromProfile);
        }
        profiles.add(toProfile);
        saveProfiles(profiles);
    }

    // ---- Proxy (written by ProxyExternalEntryPoint) ----

    /**
     * A proxy host is stored, or the proxy type is PAC.
     */
    public boolean hasProxyConfigured() {
        return !StringUtils.isEmpty(proxyPreferences.getEntry(ProxyHelper.PROXY_HOST, null))
                || ProxyHelper.ProxyType.PAC.getName().equals(proxyPreferences.getEntry(ProxyHelper.PROXY_TYPE, null));
    }

    public boolean isProxyRestrictive() {
        return proxyPreferences.getBooleanEntry(ProxyHelper.PROXY_RESTRICTIVE, false);
    }

    /**
     * True for Basic and Kerberos authentication; without a stored type, a stored user name means
     * Basic.
     */
    public boolean isProxyRequiresAuth() {
        String type = proxyPreferences.getEntry(ProxyHelper.PROXY_AUTHENTICATION_TYPE, null);
        if (type == null) {
            return proxyPreferences.getEntry(ProxyHelper.PROXY_USER, null) != null;
        }
        return ProxyHelper.ProxyAuthenticationType.BASIC.getName().equals(type)
                || ProxyHelper.ProxyAuthenticationType.KERBEROS.getName().equals(type);
    }

    /**
     * @throws NumberFormatException when no port or no number is stored
     */
    public int getProxyPort() {
        return Integer.parseInt(proxyPreferences.getEntry(ProxyHelper.PROXY_PORT, null));
    }

    /**
     * @return the user name in clear, or null when none is stored or it cannot be decrypted
     */
    public String getProxyUsername() {
        return decryptProxyValue(proxyPreferences.getEntry(ProxyHelper.PROXY_USER, null));
    }

    /**
     * @return the password in clear, or null when none is stored or it cannot be decrypted
     */
    public String getProxyPswd() {
        return decryptProxyValue(proxyPreferences.getEntry(ProxyHelper.PROXY_PSWD, null));
    }

    private String decryptProxyValue(String value) {
        byte[] key = encryptionKey(proxyPreferences.getEntry(ProxyHelper.PROXY_ENCRYPTED_KEY1, ""), proxyPreferences.getEncryptionKey1String(),
                proxyPreferences.getEntry(ProxyHelper.PROXY_ENCRYPTED_KEY2, ""), proxyPreferences.getEncryptionKey2String());
        return decrypt(key, proxyPreferences.getSalt(), value);
    }

    // ---- Misc ----

    /**
     * Gson JSON of the user's services.
     */
    public String getServicesList() {
        return appUserPreferences.getEntry(SERVICES_LIST, null);
    }

    public void setServicesList(String servicesList) {
        appUserPreferences.addEntry(SERVICES_LIST, servicesList);
    }

    public String getSupportID() {
        return appUserPreferences.getEntry(SUPPORT_ID, null);
    }

    public void setSupportID(String supportID) {
        appUserPreferences.addEntry(SUPPORT_ID, supportID);
    }

    /**
     * The machine-wide switch AutoUpdatesExternalEntryPoint writes ("enable"/"disable").
     */
    public boolean isAutoUpdatedisabled() {
        return "disable".equalsIgnoreCase(appSystemPreferences.getEntry(AUTO_UPDATES, null));
    }

    // ---- Encryption of stored secrets ----

    private String encryptSensitive(String clearText) {
        return encrypt(sensitiveKey(), appUserPreferences.getSalt(), clearText);
    }

    private String decryptSensitive(String cipherText) {
        return decrypt(sensitiveKey(), appUserPreferences.getSalt(), cipherText);
    }

    private byte[] sensitiveKey() {
        return encryptionKey(InMemoryKeySingleton.INSTANCE.getK1(), appUserPreferences.getEncryptionKey1String(),
                InMemoryKeySingleton.INSTANCE.getK2(), appUserPreferences.getEncryptionKey2String());
    }

    /**
     * SHA-256 of (first + keyString1 + second) XOR-ed with the bytes of keyString2, repeated: the
     * key of ProxyExternalEntryPoint.getEncryptionKey.
     */
    private byte[] encryptionKey(String first, String keyString1, String second, String keyString2) {
        byte[] key = (first + keyString1 + second).getBytes();
        byte[] pek = keyString2.getBytes();
        byte[] mixed = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            mixed[i] = (byte) (key[i] ^ pek[i % pek.length]);
        }
        return platformTools.generateSha256(mixed);
    }

    /**
     * AES/CBC/PKCS5Padding with the first 16 characters of the salt as IV, as in
     * ProxyExternalEntryPoint.encrypt.
     */
    private static Cipher cipher(int mode, byte[] key, String salt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt.substring(0, 16).getBytes()));
        return cipher;
    }

    /**
     * Base64 of the AES ciphertext (see {@link #cipher}); null for null.
     */
    private String encrypt(byte[] key, String salt, String clearText) {
        if (clearText == null) {
            return null;
        }
        try {
            return new String(Base64.encodeBase64(cipher(Cipher.ENCRYPT_MODE, key, salt).doFinal(clearText.getBytes())));
        } catch (Exception e) {
            logger.error("Encryption FAILED", e);
            return null;
        }
    }

    /**
     * The inverse of {@link #encrypt}; null when there is nothing to decrypt or the key is wrong.
     */
    private String decrypt(byte[] key, String salt, String cipherText) {
        if (StringUtils.isEmpty(cipherText)) {
            return null;
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, salt).doFinal(Base64.decodeBase64(cipherText)));
        } catch (Exception e) {
            logger.info("Stored value cannot be decrypted (locked by the PIN or wrong keys)");
            return null;
        }
    }
}
