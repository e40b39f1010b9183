/*
 * Part of the server stand-in (see StubServer): the cloud service's pairing and device logic.
 * It stands in for the service behind the client's JSON calls (verify activation code, provision,
 * test OTP, finalize, user info, deactivate device), the log upload check, and the service
 * provider's passcode check, written from the client's calls.
 * State is in memory only.
 */
package stubserver;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pairing codes, onboarding sessions and devices, and the answers to the client's calls. All
 * public entry points are synchronized: the HTTP threads and the Java API share one state.
 */
final class PairingService {

    private static final Logger logger = LoggerFactory.getLogger(PairingService.class);

    static final int OK = 0;
    /**
     * Unknown or used pairing code, a code of another data center than the device's, or an
     * onboarding session that is unknown or out of step.
     */
    static final int BAD_CODE = -9;
    /** Wrong passcode at test OTP. */
    static final int WRONG_OTP = -12;
    /** Wrong security header, signature or device credentials. */
    static final int BAD_HEADER = -16;
    /** Unknown or deactivated device, or a device with no organisation left. */
    static final int DEVICE_GONE = -21;
    /** Removing an organisation that is not paired with the device; the client shows err_dscr. */
    static final int NOT_PAIRED = -2;
    /** A call through a proxy for an organisation that disallows proxies. */
    static final int PROXY_BLOCKED = -27;

    private static final int OTP_WINDOW = 100;
    private static final long HEADER_MAX_AGE_MS = 300_000L;

    /**
     * A non-zero answer; {@link #body} is sent as the response body.
     */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final JsonObject body = new JsonObject();

        Failure(int status, String description) {
            super(description);
            body.addProperty("response_status", status);
            body.addProperty("err_dscr", description);
        }
    }

    private static final class Code {
        String user;
        String org;
        String dataCenter;
        boolean used;
    }

    private static final class Session {
        String id;
        String user;
        String org;
        String deviceId;
        boolean fresh;
        boolean provisioned;
        boolean otpChecked;
    }

    private static final class Device {
        String id;
        String fingerprint;
        String dataCenter;
        RSAPublicKey key;
        String sid;
        long nextCounter;
        boolean deactivated;
        /** org alias -> user id, in pairing order. */
        final Map<String, String> bindings = new LinkedHashMap<>();
    }

    private final Directory directory;
    private final KeyPair serverKeys;
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    PairingService(Directory directory) throws GeneralSecurityException {
        this.directory = directory;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.serverKeys = generator.generateKeyPair();
    }

    Directory directory() {
        return directory;
    }

    /**
     * Answers one JSON call. The type is the body's request_type, else the last path segment.
     *
     * @param viaProxy whether the call came through a proxy (Via or X-Forwarded-For header)
     * @return the response body, or null for an unknown request type
     */
    synchronized JsonObject handle(JsonObject envelope, String pathType, boolean viaProxy) {
        JsonObject body = envelope.getAsJsonObject("body");
        String type = str(body, "request_type") != null ? str(body, "request_type") : pathType;
        JsonObject answer;
        try {
            switch (type) {
                case "verify_activation_code": answer = verifyActivationCode(envelope, body, viaProxy); break;
                case "provision": answer = provision(envelope, body); break;
                case "test_otp": answer = testOtp(envelope, body); break;
                case "finalize_onboarding": answer = finalizeOnboarding(envelope, body); break;
                case "get_user_info": answer = userInfo(envelope, body, viaProxy); break;
                case "deactivate_device": answer = deactivate(envelope, body, viaProxy); break;
                default: return null;
            }
            answer.addProperty("response_status", OK);
        } catch (Failure f) {
            answer = f.body;
        }
        logger.info("[request_type={}] [response_status={}] [meta_header={}]", type, answer.get("response_status"), body.get("meta_header"));
        return answer;
    }

    private JsonObject verifyActivationCode(JsonObject envelope, JsonObject body, boolean viaProxy) throws Failure {
        Device existing = checkHeader(envelope, body, false);
        if (existing == null && str(body, "device_id") != null) {
            throw new Failure(BAD_HEADER, "security header missing");
        }
        Code code = codes.get(String.valueOf(str(body, "activation_code")));
        if (code == null || code.used) {
            throw new Failure(BAD_CODE, "Unknown or used activation code");
        }
        checkProxyPolicy(viaProxy, List.of(code.org));
        if (existing != null && !existing.dataCenter.equals(code.dataCenter)) {
            throw new Failure(BAD_CODE, "Activation code of another data center");
        }
        if (existing == null && str(body, "device_fp") == null) {
            throw new Failure(BAD_HEADER, "device fingerprint missing");
        }
        code.used = true;
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.user = code.user;
        session.org = code.org;
        session.fresh = existing == null;
        if (existing == null) {
            Device device = new Device();
            device.id = UUID.randomUUID().toString();
            device.fingerprint = str(body, "device_fp");
            device.dataCenter = code.dataCenter;
            devices.put(device.id, device);
            session.deviceId = device.id;
        } else {
            session.deviceId = existing.id;
        }
        sessions.put(session.id, session);

        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", session.id);
        answer.addProperty("device_id", session.deviceId);
        answer.addProperty("public_key", StubCrypto.toBase64(serverKeys.getPublic().getEncoded()));
        answer.add("onboarding_form_type_params", new JsonArray());
        return answer;
    }

    private JsonObject provision(JsonObject envelope, JsonObject body) throws Failure {
        RSAPublicKey deviceKey;
        try {
            deviceKey = StubCrypto.publicKey(str(body, "public_key"));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(BAD_HEADER, "Unreadable device public key");
        }
        Session session = session(body);
        if (!session.fresh || session.provisioned) {
            throw new Failure(BAD_CODE, "Session is not waiting for provisioning");
        }
        checkSignature(envelope, deviceKey);
        long counter;
        try {
            counter = StubCrypto.decryptCounter(serverKeys.getPrivate(), str(body, "encrypted_counter_and_reg_id"));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(BAD_HEADER, "Unreadable counter");
        }
        Device device = devices.get(session.deviceId);
        device.key = deviceKey;
        device.sid = StubCrypto.newSid();
        device.nextCounter = counter;
        session.provisioned = true;

        JsonObject answer = new JsonObject();
        answer.addProperty("encrypted_sid", StubCrypto.rawRsaEncrypt(deviceKey, device.sid.getBytes(StandardCharsets.US_ASCII)));
        return answer;
    }

    private JsonObject testOtp(JsonObject envelope, JsonObject body) throws Failure {
        Session session = session(body);
        if (!session.provisioned || session.otpChecked) {
            throw new Failure(BAD_CODE, "Session is not waiting for a passcode");
        }
        Device device = devices.get(session.deviceId);
        checkSignature(envelope, device.key);
        if (!acceptOtp(device, str(body, "otp"))) {
            throw new Failure(WRONG_OTP, "The passcode is incorrect");
        }
        session.otpChecked = true;
        Directory.User user = directory.user(session.user);
        JsonObject answer = new JsonObject();
        answer.addProperty("first_name", user.firstName);
        answer.addProperty("email", user.email);
        return answer;
    }

    private JsonObject finalizeOnboarding(JsonObject envelope, JsonObject body) throws Failure {
        Device device = checkHeader(envelope, body, true);
        Session session = session(body);
        if (!session.deviceId.equals(device.id)) {
            throw new Failure(BAD_HEADER, "Session belongs to another device");
        }
        if (session.fresh && !session.otpChecked) {
            throw new Failure(BAD_CODE, "Session has no checked passcode");
        }
        device.bindings.put(session.org, session.user);
        sessions.remove(session.id);
        logger.info("[device_id={}] paired with [org={}] for [user={}]", device.id, session.org, session.user);
        return new JsonObject();
    }

    private JsonObject userInfo(JsonObject envelope, JsonObject body, boolean viaProxy) throws Failure {
        Device device = checkHeader(envelope, body, true);
        if (device.bindings.isEmpty()) {
            throw new Failure(DEVICE_GONE, "No organisation is paired with this device");
        }
        checkProxyPolicy(viaProxy, device.bindings.keySet());
        JsonArray services = new JsonArray();
        for (Map.Entry<String, String> binding : device.bindings.entrySet()) {
            Directory.Organisation org = directory.organisation(binding.getKey());
            for (Directory.Service service : org.services) {
                JsonObject item = new JsonObject();
                item.addProperty("sp_name", service.name);
                item.addProperty("sp_logo", service.logo);
                item.addProperty("sp_logo_last_modified", 0);
                item.addProperty("org_name", org.name);
                item.addProperty("org_alias", org.alias);
                item.addProperty("org_logo", org.logo);
                item.addProperty("org_icon", org.icon);
                item.addProperty("disable_unpair", String.valueOf(org.disableUnpair));
                item.addProperty("pin_code_length", String.valueOf(service.pinCodeLength));
                services.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("first_name", directory.user(device.bindings.values().iterator().next()).firstName);
        answer.add("services_list", services);
        return answer;
    }

    private JsonObject deactivate(JsonObject envelope, JsonObject body, boolean viaProxy) throws Failure {
        Device device = checkHeader(envelope, body, true);
        checkProxyPolicy(viaProxy, device.bindings.keySet());
        String org = str(body, "org_alias");
        if (org == null) {
            deactivate(device);
        } else if (device.bindings.remove(org) == null) {
            throw new Failure(NOT_PAIRED, "Organisation " + org + " is not paired with this device");
        }
        logger.info("[device_id={}] unpaired [org={}]", device.id, org == null ? "all" : org);
        return new JsonObject();
    }

    /**
     * Checks a log upload's credentials: none at all is accepted; a security header must be valid
     * and come with a valid signature over {@code mheader + "\n" + sha256hex(file)}.
     *
     * @return the response status for the upload
     */
    synchronized int checkUpload(String sheader, String mheader, String signature, byte[] file) {
        if (sheader == null || sheader.isEmpty()) {
            return OK;
        }
        try {
            Device device = checkSecurityHeader(new Gson().fromJson(sheader, JsonObject.class));
            String signed = mheader + "\n" + DigestUtils.sha256Hex(file);
            if (signature == null || !StubCrypto.verifySignature(device.key, signed, signature)) {
                return BAD_HEADER;
            }
            return OK;
        } catch (Failure f) {
            return f.body.get("response_status").getAsInt();
        } catch (RuntimeException e) {
            return BAD_HEADER;
        }
    }

    /**
     * Issues a single-use pairing code: 12 digits for US, 13 digits starting with '2' for EU.
     *
     * @throws IllegalArgumentException for an unknown user, organisation or data center, or a user
     *                                  outside the organisation
     */
    synchronized String issueCode(String userId, String orgAlias, String dataCenterName) {
        Directory.User user = directory.user(userId);
        if (user == null || directory.organisation(orgAlias) == null || !user.organisations.contains(orgAlias)) {
            throw new IllegalArgumentException("No user " + userId + " in organisation " + orgAlias);
        }
        String dataCenter = dataCenterName == null ? "US" : dataCenterName;
        String prefix;
        if ("US".equals(dataCenter)) {
            prefix = "";
        } else if ("EU".equals(dataCenter)) {
            prefix = "2";
        } else {
            throw new IllegalArgumentException("Unknown data center " + dataCenterName);
        }
        String text;
        do {
            text = prefix + StubCrypto.randomDigits(12);
        } while (codes.containsKey(text));
        Code code = new Code();
        code.user = userId;
        code.org = orgAlias;
        code.dataCenter = dataCenter;
        codes.put(text, code);
        return text;
    }

    /**
     * Checks a passcode as a service provider would: accepted when it matches a device paired for
     * the user, which then moves past it.
     */
    synchronized boolean verifyOtp(String userId, String otp) {
        for (Device device : devices.values()) {
            if (!device.deactivated && device.bindings.containsValue(userId) && acceptOtp(device, otp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deactivates a device as an administrator would; later calls from it get -21.
     *
     * @throws IllegalArgumentException for an unknown device
     */
    synchronized void deactivateDevice(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId);
        }
        deactivate(device);
    }

    private void deactivate(Device device) {
        device.deactivated = true;
        device.bindings.clear();
        device.sid = null;
    }

    /**
     * HOTP check in the look-ahead window from the device's next counter; on a match the device
     * moves past the accepted counter.
     */
    private boolean acceptOtp(Device device, String otp) {
        if (device.sid == null || otp == null) {
            return false;
        }
        try {
            for (long c = device.nextCounter; c < device.nextCounter + OTP_WINDOW; c++) {
                if (StubCrypto.same(StubCrypto.hotp(device.sid, c), otp)) {
                    device.nextCounter = c + 1;
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            logger.error("HOTP failed", e);
        }
        return false;
    }

    /**
     * Refuses a call that came through a proxy when one of the organisations it concerns disallows
     * proxies.
     */
    private void checkProxyPolicy(boolean viaProxy, Collection<String> orgAliases) throws Failure {
        for (String alias : orgAliases) {
            if (viaProxy && directory.organisation(alias).disallowProxy) {
                throw new Failure(PROXY_BLOCKED, "Organisation " + alias + " does not allow connecting through a proxy");
            }
        }
    }

    /**
     * The onboarding session named in the body; its device id and fingerprint must match.
     */
    private Session session(JsonObject body) throws Failure {
        Session session = sessions.get(String.valueOf(str(body, "session_id")));
        if (session == null) {
            throw new Failure(BAD_CODE, "Unknown session");
        }
        Device device = devices.get(session.deviceId);
        if (!session.deviceId.equals(str(body, "device_id")) || !StubCrypto.same(device.fingerprint, str(body, "device_fp"))) {
            throw new Failure(BAD_HEADER, "Device does not match the session");
        }
        return session;
    }

    /**
     * Checks the body's security header and the envelope's signature, when the header is there.
     *
     * @return the device, or null when there is no header and none is required
     */
    private Device checkHeader(JsonObject envelope, JsonObject body, boolean required) throws Failure {
        JsonElement header = body.get("security_header");
        if (header == null || !header.isJsonObject()) {
            if (required) {
                throw new Failure(BAD_HEADER, "security header missing");
            }
            return null;
        }
        Device device = checkSecurityHeader(header.getAsJsonObject());
        String bodyDevice = str(body, "device_id");
        if (bodyDevice != null && !bodyDevice.equals(device.id)) {
            throw new Failure(BAD_HEADER, "device_id differs from the security header");
        }
        if (str(envelope, "signature") == null) {
            throw new Failure(BAD_HEADER, "signature missing");
        }
        checkSignature(envelope, device.key);
        return device;
    }

    private Device checkSecurityHeader(JsonObject header) throws Failure {
        Device device = devices.get(String.valueOf(str(header, "device_id")));
        if (device == null || device.deactivated) {
            throw new Failure(DEVICE_GONE, "Unknown or deactivated device");
        }
        try {
            long ts = header.get("ts").getAsLong();
            if (device.sid != null && StubCrypto.same(device.fingerprint, str(header, "device_fp"))
                    && Math.abs(System.currentTimeMillis() - ts) <= HEADER_MAX_AGE_MS
                    && StubCrypto.same(StubCrypto.headerHmac(device.sid, device.id, ts), str(header, "hmac"))) {
                return device;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            logger.info("Unreadable security header: {}", e.toString());
        }
        throw new Failure(BAD_HEADER, "Invalid security header");
    }

    /**
     * Verifies the envelope's signature, when there is one, with the device key: SHA256withRSA
     * over the envelope without "signature", as Gson writes it.
     */
    private static void checkSignature(JsonObject envelope, PublicKey deviceKey) throws Failure {
        String signature = str(envelope, "signature");
        if (signature == null || deviceKey == null) {
            return;
        }
        JsonObject unsigned = envelope.deepCopy();
        unsigned.remove("signature");
        if (!StubCrypto.verifySignature(deviceKey, new Gson().toJson(unsigned), signature)) {
            throw new Failure(BAD_HEADER, "Invalid signature");
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
