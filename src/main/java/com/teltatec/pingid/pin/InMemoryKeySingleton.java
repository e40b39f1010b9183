package com.teltatec.pingid.pin;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.PcTokenSingleton;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum InMemoryKeySingleton {
    //singleton pattern
    INSTANCE;
    private static final Logger logger = LoggerFactory.getLogger(InMemoryKeySingleton.class);


    /**
     * Captured when the enum constant is created. Call refreshAppUserPrefs if the preferences
     * object is replaced later.
     */
    private AppPreferences appUserPreferences = PcTokenSingleton.INSTANCE.getAppUserPreferences();

    private static final String SENSITIVE_DATA_ENCRYPTED_KEY1 = "be1";
    private static final String SENSITIVE_DATA_ENCRYPTED_KEY2 = "fid";
    private static final String PASSPHRASE_ENCODED = "passphrase";

    public static final String PIN_ENCODE_KEY = "obfuscation";

    /**
     * Plaintext keys while a PIN has been accepted. They are null before that, after
     * destroyTheKeys, or when decryption fails.
     */
    private String k1 = null;
    private String k2 = null;



    /**
     * Expects the stored entries to hold the plain keys, because it reads them and encrypts them
     * as they are. Afterwards each entry holds "ciphertext,salt" and the passphrase entry holds
     * the encrypted marker string that checkPin looks for.
     */
    public void enrollKeys(String pinNumber) {
        this.k1 = appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, "");
        this.k2 = appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, "");

        String encryptedk1 = encryptKey(pinNumber, k1);
        String encryptedk2 = encryptKey(pinNumber, k2);

        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, encryptedk1);
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, encryptedk2);

        appUserPreferences.addEntry(PASSPHRASE_ENCODED, encryptKey(pinNumber, "InMemoryKeySingleton"));

        PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeSet();

        pinNumber = null;
        System.gc();
    }

    /**
     * When k1 is not loaded, this returns the stored entry, which after enrollment is the
     * encrypted "ciphertext,salt" form, not the key.
     */
    public String getK1() {
        if(k1 == null) {
            return appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, "");
        }
        else{
            return k1;
        }
    }

    public String getK2() {
        if(k2 == null) {
            return appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, "");
        }
        else{
            return k2;
        }
    }


    /**
     * Should be called once  with the pin entered by the user after successfully logged in
     * @param pinNumber the obfuscated pin entered by the user
     */
    public void setKeys(String pinNumber) {
        k1 = decryptKey(pinNumber, appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, ""));
        k2 = decryptKey(pinNumber, appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, ""));
        pinNumber = null;
    }

    public synchronized void destroyTheKeys(){
        k1 = null;
        k2 = null;
    }

    /**
     * Needs keys loaded through checkPin or setKeys. Clearing the passphrase entry removes the
     * marker that checkPin decrypts.
     */
    public void resetKeys(){
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, k1);
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, k2);
        appUserPreferences.addEntry(PASSPHRASE_ENCODED, "");
    }

    /**
     *
     * @param pincode the pin entered by the user
     * @param keyToEncrypt the key to encrypt, e.g. K1 or K2
     * @return the base64 encoded encrypted key and the salt, joined by a comma, for storage
     */
    private String encryptKey(String pincode, String keyToEncrypt)   {

        // Each call makes a new salt, so encrypting the same key twice gives different output. The
        // decoded salt bytes serve as both the PBKDF2 salt and the CBC IV, so they must decode to
        // 16 bytes for AES. A key of 256 bits is derived over 65000 iterations.
        try{
            String salt = PreferenceManager.generateSafeSalt();
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(clarifyPin(pincode).toCharArray(), Base64.getUrlDecoder().decode(salt), 65000, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(Base64.getUrlDecoder().decode(salt)));
            byte[] encrypted = cipher.doFinal(keyToEncrypt.getBytes("UTF-8"));
            tmp = null;
            factory = null;
            spec = null;
            secret = null;
            cipher = null;

            System.gc();
            // The comma-joined form is what decryptKey splits and what checkPin looks for to
            // choose the current format.
            return String.format("%s,%s", org.jose4j.base64url.Base64.encode(encrypted), salt);
        }catch(NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException e){
            logger.error("Error happened while encrypting key", e);
            return null;
        }
    }

    /**
     * Splitting on "==" drops the delimiter, so it is added back to each chunk before decoding.
     * For example "x==y==" gives clarify("x==") followed by clarify("y==").
     */
    public String clarifyPin(String pinEntered){
        return Arrays.stream(pinEntered.split("==")).map(p -> p+"==").map(p -> PinObfuscator.clarify(p)).collect(Collectors.joining(""));
    }

    public int pinLenth(String obfuscatedPin){
        return Arrays.stream(obfuscatedPin.split("==")).map(p -> p+"==").map(p -> PinObfuscator.clarify(p)).collect(Collectors.joining("")).length();

    }

    /**
     * Folds each decoded chunk in base 10, for example chunks "1", "2", "3" give 123. Leading
     * zeros vanish, so "0", "7" gives 7.
     */
    public int clarifyPinToInt(String pinEntered){
        int clairfiedInt = 0;
        for(int i=0;i<pinEntered.split("==").length;i++) {
            clairfiedInt = clairfiedInt * 10;
            clairfiedInt +=  Integer.valueOf(PinObfuscator.clarify(pinEntered.split("==")[i] + "=="));
        }
        return clairfiedInt;
    }

    public int[] clarifyPinToIntArr(String pinEntered){
        return Arrays.stream(pinEntered.split("==")).map(p -> p+"==").map(p -> PinObfuscator.clarify(p)).mapToInt(p -> Integer.valueOf(p)).toArray();


    }

    /**
     *
     * @param pin the obfuscated pin entered by the user
     * @param encryptedKey the encrypted key and the salt, joined by a comma
     * @return the decrypted key, or null if it cannot be decrypted
     */
    private String decryptKey(String pin, String encryptedKey)   {

        // The stored value must split into exactly two parts on commas, or null is returned. A
        // wrong PIN usually shows up as BadPaddingException, which is caught and gives null.
        try{
            String[] pinAndSalt = encryptedKey.split(",");
            if(pinAndSalt.length != 2){
                logger.error("Key's encrypted value corrupted");
                return null;
            }
            String encryptedPin = pinAndSalt[0];
            String salt = pinAndSalt[1];

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(clarifyPin(pin).toCharArray(), Base64.getUrlDecoder().decode(salt), 65000, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(Base64.getUrlDecoder().decode(salt)));
            byte[] encrypted = cipher.doFinal(org.jose4j.base64url.Base64.decode(encryptedPin));
            tmp = null;
            factory = null;
            spec = null;
            secret = null;
            cipher = null;

            System.gc();
            return new String(encrypted, "UTF-8");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            logger.info("Cannot decrypt the keys - wrong PIN entered");
            return null;
        }
    }

    /**
     * Legacy format with no salt stored per entry: the first 16 characters of the app salt, in
     * platform-default bytes, serve as both the salt and the IV. Exceptions go to the caller.
     */
    private String decryptKeyDeprecated(String pin, String keyToDecrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(clarifyPin(pin).toCharArray(), appUserPreferences.getSalt().substring(0,16).getBytes(), 65000, 256);
        SecretKey tmp = factory.generateSecret(spec);
        SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");

        final String transformation = "AES/CBC/PKCS5Padding";
        IvParameterSpec iv = new IvParameterSpec(appUserPreferences.getSalt().substring(0,16).getBytes());
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secret, iv);

        byte[] encrypted = cipher.doFinal(org.jose4j.base64url.Base64.decode(keyToDecrypt));
        tmp = null;
        factory = null;
        spec = null;
        secret = null;
        cipher = null;
        System.gc();

        return new String(encrypted, "UTF-8");
    }

    /**
     * Re-encrypts k1, k2 and the passphrase from the legacy format into the salted comma format.
     * Entries are written one at a time, so a failure after the first write leaves the entries in
     * mixed formats.
     */
    private void keysMigration(String pin){
        try {
            String currentKey1 = appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, "");
            String updatedKey1 = encryptKey(pin, decryptKeyDeprecated(pin, currentKey1));
            appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, updatedKey1);
            String currentKey2 = appUserPreferences.getEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, "");
            String updatedKey2 = encryptKey(pin, decryptKeyDeprecated(pin, currentKey2));
            appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, updatedKey2);
            String passPhrase = appUserPreferences.getEntry(PASSPHRASE_ENCODED, "");
            String updatedPhrase = encryptKey(pin, decryptKeyDeprecated(pin, passPhrase));
            appUserPreferences.addEntry(PASSPHRASE_ENCODED, updatedPhrase);
            passPhrase = null;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            logger.error("Cannot decrypt the keys - wrong PIN entered, migration failed");
        }
    }

    /**
     * A comma in the stored passphrase selects the current format, and otherwise the legacy path
     * runs. Migration must run before setKeys, because setKeys only understands the comma format.
     */
    public boolean checkPin(String pin){

        String passphrase = appUserPreferences.getEntry(PASSPHRASE_ENCODED, "");
        boolean oldVersion = false;
        String ans = null;

        if(passphrase.contains(",")){
            ans = decryptKey(pin, appUserPreferences.getEntry(PASSPHRASE_ENCODED, ""));
        }
        else {
            try {
                ans = decryptKeyDeprecated(pin, passphrase);
                oldVersion = true;
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                logger.info("Cannot decrypt the keys - wrong PIN entered");
            }
        }

        if(ans  != null && ans.contentEquals("InMemoryKeySingleton")) {
            if(oldVersion){
                keysMigration(pin);
            }
            setKeys(pin);
            return true;
        }
        else{
            ans = null;
            return  false;
        }
    }

    /**
     * Needs k1 and k2 loaded, since it encrypts the in-memory values. Each entry gets a new salt
     * under the new PIN.
     */
    public void reSetPin(String newPin){

        String encryptedk1 = encryptKey(newPin, k1);
        String encryptedk2 = encryptKey(newPin, k2);

        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY1, encryptedk1);
        appUserPreferences.addEntry(SENSITIVE_DATA_ENCRYPTED_KEY2, encryptedk2);

        appUserPreferences.addEntry(PASSPHRASE_ENCODED, encryptKey(newPin, "InMemoryKeySingleton"));

        logger.info("pincode changed");
        newPin = null;

        System.gc();
    }

    public void refreshAppUserPrefs() {
        appUserPreferences = PcTokenSingleton.INSTANCE.getAppUserPreferences();
    }
}
