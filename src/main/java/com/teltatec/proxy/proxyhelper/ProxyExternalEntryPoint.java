/*
 * Command-line tool that writes machine-wide proxy settings (host, port, PAC mode, restrictive
 * flag, authentication type and encrypted credentials) into system-role preferences. main first
 * sets up the crypto provider and preference backend, then normalizes any stored proxy and auth
 * types, then dispatches on the argument count to updateProxyValues. updateProxyValues checks the
 * port, clears the stored entries, and then writes either PAC or simple host settings. Credentials
 * go through saveUsernameAndPassword, which stores a new fingerprint and random salt and then
 * AES-encrypts the username and password with a key derived from those entries. All methods share
 * the static proxyPreferences, which main must initialize before any other method runs.
 */
package com.teltatec.proxy.proxyhelper;

import com.teltatec.pingid.FilePreferencesFactory;
import com.teltatec.pingid.PlatformTools;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenPlatformTools;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.PreferenceRole;
import com.teltatec.pingid.pctoken.ProxyPreferences;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.UUID;
import java.util.prefs.BackingStoreException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds no per-instance state; the encryption helpers are instance methods, but they read and
 * write the shared static proxyPreferences.
 */
public class ProxyExternalEntryPoint {
    /**
     * Byte length of an AES-256 key, used only when the key hash cannot be computed.
     */
    private static final int SYMMETRIC_KEY_LENGTH = 32;
    /**
     * Assigned once in main; every helper below dereferences it, so calling them before main has
     * set it would fail.
     */
    private static ProxyPreferences proxyPreferences;
    /**
     * Set from the os.name property in main; it gates the Program Files write probe and the
     * file-backed preferences factory.
     */
    private static boolean isWindows = false;


    /*
     Proxy arguments
      1 - proxy host
      2 - proxy port
      3 - username
      4 - password
      5 - "r" for restrictive mode

     For PAC the first argument is "pac" or "-pac", optionally followed by username and password.
     A trailing "r" is accepted for PAC but not stored.
     A single "disable" argument clears all proxy settings.
    */
    public static void main(String[] args) {

        System.out.printf("ProxySetupHelper started");

        // os.name may be null, so the checks below test for null before lowercasing.
        String os = System.getProperty("os.name");

        if (os != null && os.toLowerCase().startsWith("windows"))
            isWindows = true;

        // On Windows the run stops early unless a file can be created under Program Files; on
        // other systems the probe is skipped.
        if (isWindows && !canWriteToProgramFiles()) {
            System.out.println("Not a windows machine or cannot write to folder");
            return;
        }

        // Registers Bouncy Castle at position 3 only when no provider named BC is already
        // installed, so repeated runs in one JVM do not add it twice.
        if (Security.getProvider("BC") == null)
            Security.insertProviderAt(new BouncyCastleProvider(), 3);

        // This must happen before any preferences object is created, because java.util.prefs reads
        // the factory property when preferences are first used.
        if (isWindows) // use file-backed preferences on Windows
            System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());

        // Windows uses the init and ProxyPreferences overloads that take an extra true flag; other
        // systems use the shorter forms.
        if (PcTokenDeviceHelper.isWindows(os)) {
            PcTokenSingleton.INSTANCE.init(true, null);
            proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, true);

        } else {
            PcTokenSingleton.INSTANCE.init(null);
            proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM);
        }

        // Normalizes stored state before the arguments are handled: a stored host with no type, or
        // with type NONE, is treated as a SIMPLE proxy. A failure is logged and the run goes on.
        if ((ProxyHelper.getProxyType() == null || ProxyHelper.getProxyType().equals(ProxyHelper.ProxyType.NONE)) && ProxyHelper.getProxyHost() != null) {
            try {
                ProxyHelper.setProxyType(ProxyHelper.ProxyType.SIMPLE);
            } catch (BackingStoreException e) {
                System.out.println("Failed to change proxy type to SIMPLE");
                e.printStackTrace();
            }
        }

        // Same normalization for authentication: a stored username with no auth type, or with
        // NONE, is marked BASIC.
        if ((ProxyHelper.getProxyAuthenticationType() == null || ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.NONE)) && ProxyHelper.getProxyUsername() != null) {
            try {
                ProxyHelper.setProxyAuthenticationType(ProxyHelper.ProxyAuthenticationType.BASIC);
            } catch (BackingStoreException e) {
                System.out.println("Failed to change proxy auth type to BASIC");
                e.printStackTrace();
            }
        }

        // Dispatch depends only on the argument count. Each branch then tests keywords
        // case-insensitively, with or without a leading dash.
        switch (args.length) {
            case 1:
                System.out.println("Arguments:" + args[0]);
                // "disable" removes every stored proxy entry and writes nothing new.
                if (args[0].equalsIgnoreCase("Disable") || args[0].equalsIgnoreCase("-disable")) {
                    try {
                        proxyPreferences.clearAll();
                        System.out.println("Disabling proxy settings on this machine");
                    } catch (BackingStoreException e) {
                        System.out.println("Changing proxy setting failed.");
                    }
                } else if (args[0].equalsIgnoreCase("PAC") || args[0].equalsIgnoreCase("-pac")) { // setup PAC without username and password
                    try {
                        updateProxyValues("pac", null, null, null, true, null);
                        System.out.println("Setting proxy configuration to auto configuration (PAC)");
                    } catch (BackingStoreException e) {
                        System.out.println("Changing proxy setting failed.");
                    }

                } else {
                    printUsage();
                }
                break;
            case 2:
                System.out.println("Arguments:" + args[0] + "," + args[1]);
                try {
                    if (args[0].equalsIgnoreCase("pac") || args[0].equalsIgnoreCase("-pac")) {
                        // With two arguments after pac, a second argument of kerberos selects
                        // Kerberos authentication; any other value is stored as a username with no
                        // password.
                        if (args[1].equalsIgnoreCase("kerberos") || args[1].equalsIgnoreCase("-kerberos")) {
                            updateProxyValues(args[0], null, null, null, false, ProxyHelper.ProxyAuthenticationType.KERBEROS);
                        } else {
                            updateProxyValues(args[0], null, args[1], null, false, null);
                        }
                    } else {
                        System.out.println(String.format("Setting proxy host %s and proxy port %s", args[0], args[1]));
                        updateProxyValues(args[0], args[1], null, null, false, null);
                    }
                } catch (BackingStoreException e) {
                    System.out.println("Changing proxy setting failed.");
                }
                break;
            case 3:
                System.out.println("Arguments:" + args[0] + "," + args[1] + "," + args[2]);
                // A trailing r or restrictive marks a host and port proxy as restrictive. The
                // order of these tests matters: a third argument of r is never read as a password.
                if (args[2].equalsIgnoreCase("r") || args[2].equalsIgnoreCase("-R") || args[2].equalsIgnoreCase("restrictive") || args[2].equalsIgnoreCase("-restrictive")) {
                    try {
                        updateProxyValues(args[0], args[1], null, null, true, null);
                        System.out.println(String.format("Setting proxy host %s and proxy port %s, set restrictive mode", args[0], args[1]));
                    } catch (BackingStoreException e) {
                        System.out.println("Changing proxy setting failed.");
                    }

                } else if (args[2].equalsIgnoreCase("-kerberos") || args[2].equalsIgnoreCase("kerberos")) {
                    try {
                        updateProxyValues(args[0], args[1], null, null, false, ProxyHelper.ProxyAuthenticationType.KERBEROS);
                        System.out.println(String.format("Setting proxy host %s and proxy port %s, and auth type to kerberos", args[0], args[1]));
                    } catch (Throwable e) {
                        System.out.println("Changing proxy setting failed.");
                    }
                } else if (args[0].equalsIgnoreCase("-pac") || args[0].equalsIgnoreCase("pac")) {
                    try {
                        updateProxyValues(args[0], null, args[1], args[2], false, ProxyHelper.ProxyAuthenticationType.BASIC);
                        System.out.println("Setting proxy to PAC and auth type to basic");
                    } catch (Throwable e) {
                        System.out.println("Changing proxy setting failed.");
                    }
                } else {
                    printUsage();
                }

                break;
            case 4:
                System.out.println("Arguments:" + args[0] + "," + args[1] + "," + args[2] + "," + args[3]);
                try {
                    // A pac first argument is tested before the kerberos check, so "pac user pass
                    // x" always takes the PAC path, and the fourth argument is dropped.
                    if (args[0].equalsIgnoreCase("-pac") || args[0].equalsIgnoreCase("pac")) { //handling PAC, username and password
                        updateProxyValues(args[0], null, args[1], args[2], true, null);
                        System.out.println(String.format("Setting proxy host to %s, proxy port to %s, storing username and password", args[0], args[1]));
                    } else if (args[2].equalsIgnoreCase("-kerberos") || args[2].equalsIgnoreCase("kerberos")) { //handling Kerberos type restrictive
                        updateProxyValues(args[0], args[1], null, null, true, ProxyHelper.ProxyAuthenticationType.KERBEROS);
                        System.out.println(String.format("Setting proxy host to %s, proxy port to %s, auth type to kerberos, set restrictive mode", args[0], args[1]));
                    } else { //assuming it is regular proxy
                        // For example, "proxy.local 8080 alice secret" stores the host and port,
                        // saves the encrypted credentials and sets BASIC.
                        updateProxyValues(args[0], args[1], args[2], args[3], false, ProxyHelper.ProxyAuthenticationType.BASIC);
                        System.out.println(String.format("Setting proxy host to %s, proxy port to %s, storing username and password", args[0], args[1]));
                    }
                } catch (BackingStoreException e) {
                    System.out.println("Changing proxy setting failed.");
                }
                break;
            case 5:
                System.out.println("Arguments:" + args[0] + "," + args[1] + "," + args[2] + "," + args[3] + "," + args[4]);
                // Five arguments are accepted only with a trailing restrictive keyword; any other
                // fifth value prints usage and changes nothing.
                if (args[4].equalsIgnoreCase("r") || args[4].equalsIgnoreCase("-R") || args[4].equalsIgnoreCase("restrictive") || args[4].equalsIgnoreCase("-restrictive")) {
                    try {
                        updateProxyValues(args[0], args[1], args[2], args[3], true, null);
                        System.out.println(String.format("Setting proxy host %s and proxy port %s, storing username and password, set restrictive mode", args[0], args[1]));
                    } catch (BackingStoreException e) {
                        System.out.println("Changing proxy setting failed.");
                    }
                } else
                    printUsage();
                break;
            default:
                printUsage(); // unknown arguments provided - printing usage
        }
    }


    private static void printUsage() {
        System.out.println("Usage: run script with sudo and provide at least host and port separated by whitespace.\n If your proxy requires authentication add username and password as third and fourth parameters.\n If you want to enable proxy in restrictive way add -r parameter at the end.\n If you want to disable proxy for this machine run the script with sudo and \"disable\" param");
    }

    // Check the migration status
    private static boolean isMigrationComplete(String user) {
        // Reads the user-role boolean mgrtncmplt for the given user and returns false when the
        // entry is absent.
        return new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER, true, user).getBooleanEntry("mgrtncmplt", false);
    }


    /**
     * Tests write access by creating and deleting a marker file. It returns false if the file
     * cannot be created or an IOException occurs.
     */
    private static boolean canWriteToProgramFiles() {
        try {
            // Falls back to the default Program Files path when the environment variable is not
            // set.
            String programFilesDir = System.getenv("ProgramFiles");
            if (programFilesDir == null)
                programFilesDir = "C:\\Program Files";

            File f = new File(programFilesDir, "teltatec.txt");

            // Attempt to create the file

            f.delete(); // one left over from an interrupted run
            // createNewFile returns false when the file already exists, which is why a leftover
            // copy is deleted first.
            boolean result = f.createNewFile();
            if (!result) {
                return false;
            }
            f.delete();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    private static void updateProxyValues(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword, boolean restrictiveProxy, ProxyHelper.ProxyAuthenticationType proxyAuthenticationType) throws BackingStoreException {
        // A null port leaves the value at 0 and skips the range check, as PAC calls do. For
        // example, "8080" passes, "70000" is rejected, and "abc" hits the NumberFormatException
        // handler. Both failures return before anything is cleared, so the settings stored earlier
        // stay as they were.
        int proxyPortInt = 0;
        try {
            if (proxyPort != null) {
                proxyPortInt = Integer.valueOf(proxyPort);
                if (proxyPortInt < 0 || proxyPortInt > 65535) {
                    System.out.println("Error - port is not in range");
                    return;
                }
            }

        } catch (NumberFormatException ex) {
            System.out.println("Error - port is not a number");
            return;
        }

        // Every successful call first wipes all stored entries, so values left out of this call do
        // not survive from earlier runs.
        proxyPreferences.clearAll(); // reset previous values

        try {
            // PAC is chosen only when the host argument is the pac keyword and no port was given.
            // The handler catches Throwable, logs it and returns, so a failure on this path does
            // not propagate.
            if ((proxyHost.equalsIgnoreCase("pac") || proxyHost.equalsIgnoreCase("-pac")) && proxyPort == null) {
                System.out.println("PAC option specified. updating configuration");
                ProxyHelper.setProxyType(ProxyHelper.ProxyType.PAC);
                proxyPreferences.removeEntryByKey("prxhst");
                proxyPreferences.removeEntryByKey("prxprt");
                System.out.println("Proxy config changed to PAC");
                // On the PAC path, KERBEROS sets that auth type and stores no credentials. A null
                // or BASIC type saves credentials when a username exists. This branch returns
                // before prxrstr is written.
                if (proxyAuthenticationType != null && !proxyAuthenticationType.equals(ProxyHelper.ProxyAuthenticationType.BASIC)) {
                    if (proxyAuthenticationType.equals(ProxyHelper.ProxyAuthenticationType.KERBEROS)) {
                        ProxyHelper.setProxyAuthenticationType(ProxyHelper.ProxyAuthenticationType.KERBEROS);
                    }
                } else if (proxyUsername != null)
                    saveUsernameAndPassword(proxyUsername, proxyPassword);

                return;
            }

        } catch (Throwable ex) {
            System.out.println("Error updating PAC config : " + ex.getStackTrace());
            return;
        }

        // On the host path, prxhst and SIMPLE are always written together, and the port is stored
        // as the original string.
        if (proxyHost != null) {
            proxyPreferences.addEntry("prxhst", proxyHost);
            ProxyHelper.setProxyType(ProxyHelper.ProxyType.SIMPLE);
        }
        if (proxyPort != null) proxyPreferences.addEntry("prxprt", proxyPort);
        if (proxyUsername != null) {
            saveUsernameAndPassword(proxyUsername, proxyPassword);
            // saveUsernameAndPassword already sets BASIC when encryption succeeds; this call sets
            // it even when encryption failed and was only logged.
            ProxyHelper.setProxyAuthenticationType(ProxyHelper.ProxyAuthenticationType.BASIC);
        }
        // The restrictive flag is stored on every non-PAC update, including false, so a later read
        // can tell the two apart.
        proxyPreferences.addEntry("prxrstr", restrictiveProxy);

        // Applied last, so KERBEROS overrides the BASIC set above if both a username and KERBEROS
        // were given.
        if (proxyAuthenticationType != null && proxyAuthenticationType.equals(ProxyHelper.ProxyAuthenticationType.KERBEROS)) {
            System.out.println("Proxy authn type is Kerberos");
            ProxyHelper.setProxyAuthenticationType(ProxyHelper.ProxyAuthenticationType.KERBEROS);
        }

    }

    private static void saveUsernameAndPassword(String proxyUsername, String proxyPassword) throws BackingStoreException {
        // An instance is created because the encryption helpers are instance methods. Writing the
        // key material must come first, because encrypt reads back pek_f and pek_s.
        ProxyExternalEntryPoint proxyhelper = new ProxyExternalEntryPoint();
        proxyhelper.setProxySensitiveDataEncrypted();

        try {
            // Encryption failures are caught and logged, and they leave any entries already
            // written in place. BackingStoreException from writing the key material still reaches
            // the caller.
            proxyPreferences.addEntry("prxusr", proxyhelper.encrypt(proxyUsername));
            if (proxyPassword != null)
                proxyPreferences.addEntry("prxpswd", proxyhelper.encrypt(proxyPassword));
            ProxyHelper.setProxyAuthenticationType(ProxyHelper.ProxyAuthenticationType.BASIC);
        } catch (Throwable e) {
            System.out.println("Failed to save username and password");
            e.printStackTrace();
        }
    }


    /**
     * Returns the 32-byte SHA-256 digest of the input.
     */
    private byte[] generateSha256(byte[] data) throws NoSuchAlgorithmException {

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(data);
    }


    /**
     * Derives the AES key from the stored fingerprint and salt entries, which default to empty
     * strings when absent. The IV is the byte form of the first 16 characters of the preferences
     * salt. AES/CBC needs a 16-byte IV, so those 16 characters must encode to 16 bytes.
     */
    private String encrypt(String clearText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (clearText == null) return null;
        byte[] encryptSymmetricKey = getEncryptionKey(proxyPreferences.getEntry("pek_f", ""), proxyPreferences.getEntry("pek_s", ""));
        byte[] IV = proxyPreferences.getSalt().substring(0, 16).getBytes();
        return encrypt(encryptSymmetricKey, clearText, IV);
    }


    /**
     * AES/CBC/PKCS5Padding over the clear text in the platform default charset, returned as Base64
     * text. PKCS5 padding always adds 1 to 16 bytes, so a 5-byte input gives 16 bytes of
     * ciphertext, and Base64 turns that into 24 characters.
     */
    private String encrypt(byte[] encryptSymmetricKey, String clearText, byte[] IV) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (clearText == null) return null;


        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec k = new SecretKeySpec(encryptSymmetricKey, "AES");
        c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(IV));

        byte[] encrypted = c.doFinal(clearText.getBytes());

        return new String(Base64.encodeBase64(encrypted));
    }

    private byte[] getEncryptionKey(String deDeviceFingerPrint, String salt) {

        // Builds the key material by joining fingerprint + key-1 string + salt, then XORs it with
        // the key-2 string's bytes.
        StringBuilder keyHexString = new StringBuilder(deDeviceFingerPrint);
        keyHexString.append(proxyPreferences.getEncryptionKey1String());
        keyHexString.append(salt);

        byte[] key = keyHexString.toString().getBytes();
        byte[] pek = proxyPreferences.getEncryptionKey2String().getBytes();

        byte[] encryptionKey = new byte[key.length];

        // Cycles through pek when it is shorter than key. For example, with a 100-byte key and a
        // 40-byte pek, key byte 45 is XORed with pek[5]. The result has the same length as key.
        for (int x = 0, y = 0; x < key.length; x++, y++) {
            if (y >= pek.length) {
                y = 0;
            }
            encryptionKey[x] = (byte) (key[x] ^ pek[y]);
        }

        try {
            // Hashing turns key material of any length into a 32-byte AES-256 key.
            encryptionKey = generateSha256(encryptionKey);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("hash generation FAILED");
            // Without SHA-256 the first 32 XOR bytes are used directly, which requires the
            // combined material to be at least that long.
            byte[] smallerEncryptionKey = new byte[SYMMETRIC_KEY_LENGTH];
            System.arraycopy(encryptionKey, 0, smallerEncryptionKey, 0, smallerEncryptionKey.length);
            encryptionKey = smallerEncryptionKey;
        }
        return encryptionKey;
    }


    /**
     * Stores the device fingerprint and a new random UUID as the key inputs. Each credential save
     * therefore replaces them, and values encrypted under the previous entries can no longer be
     * decrypted with the new ones.
     */
    private void setProxySensitiveDataEncrypted() throws BackingStoreException {
        PlatformTools platformAccess = new PcTokenPlatformTools();
        proxyPreferences.addEntry("pek_f", platformAccess.generateDeviceFingerPrint());
        proxyPreferences.addEntry("pek_s", UUID.randomUUID().toString());
    }

}
