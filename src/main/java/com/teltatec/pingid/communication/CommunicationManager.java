package com.teltatec.pingid.communication;

import com.alveria.communication.beans.BaseRequest;
import com.alveria.communication.beans.BaseResponse;
import com.alveria.communication.beans.CommonRequest;
import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.MetaHeader;
import com.alveria.communication.beans.SecurityHeader;
import com.alveria.communication.beans.SkippedFieldExclusionStrategy;
import com.alveria.communication.beans.UploadLogFileRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.DeviceHelper;
import com.teltatec.pingid.Pair;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.log.LogReporter;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to the server of one data center: POST {@code <URL_SERVER_<dc>>/<request_type>}
 * with the bean wrapped in a CommonRequest (body, signature, iat, jti), signed with the device key
 * once one is stored, through the given CommunicationClient. One manager serves one request.
 */
public class CommunicationManager {

    private static final Logger logger = LoggerFactory.getLogger(CommunicationManager.class);

    private static final String URL_SERVER_KEY_PREFIX = "URL_SERVER_";
    private static final String HEARTBEAT_PATH = "ping";
    private static final String REQUEST_TIMEOUT_KEY = "PING_CONNECTION_TIMEOUT";
    private static final String TIMEOUT_KEY = "PING_CONNECTION_READ_TIMEOUT";

    private static final Gson gson = new Gson();
    /**
     * Leaves out the signature field, so it writes exactly the text that gets signed.
     */
    private static final Gson signedTextGson = new GsonBuilder().setExclusionStrategies(new SkippedFieldExclusionStrategy()).create();

    /**
     * Runs the asynchronous requests; created on first use and released by clear().
     */
    private static ExecutorService executor;

    private final DeviceHelper deviceHelper;
    private final PreferenceManager preferenceManager;
    private final Configuration configuration;
    private final CommunicationClient client;

    private DataCenter dataCenter;
    private volatile boolean canceled = false;
    private boolean pingCheck = true;

    /**
     * @throws NetworkException when the machine has no network at all
     */
    public CommunicationManager(DeviceHelper deviceHelper, PreferenceManager preferenceManager, Configuration configuration, CommunicationClient client)
            throws NetworkException {
        if (!deviceHelper.isNetworkAvailable()) {
            throw new NetworkException("No network available");
        }
        this.deviceHelper = deviceHelper;
        this.preferenceManager = preferenceManager;
        this.configuration = configuration;
        this.client = client;
    }

    /**
     * Overrides the stored data center, e.g. to send logs after the preferences were cleared.
     */
    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    /**
     * A canceled request drops its answer: a synchronous one returns no body, an asynchronous one
     * reports onCanceled instead of its outcome.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * On by default: the heartbeat URL is fetched first, so that an unknown host, a refused
     * connection or a timeout surfaces as an exception (the client itself swallows them).
     */
    public void setPingCheck(boolean pingCheck) {
        this.pingCheck = pingCheck;
    }

    public String getPingHeartbeatUrl() {
        return getBaseUrl() + "/" + HEARTBEAT_PATH;
    }

    /**
     * The data center set here, else the stored one, else US.
     */
    private String getBaseUrl() {
        DataCenter center = dataCenter != null ? dataCenter : preferenceManager.getDataCenter();
        if (center == null) {
            center = DataCenter.US;
        }
        return configuration.getStringValue(URL_SERVER_KEY_PREFIX + center.getName());
    }

    /**
     * Sends the request and waits for the answer.
     *
     * @param addSecurityHeader attach the SID-based security header (when a SID is stored)
     * @param addMetaHeader     attach the meta header describing app and machine
     * @return the HTTP status (-1 when no answer came) and the answer's body, which is null unless
     *         the status is 200
     */
    public <T extends BaseResponse> Pair<Integer, T> sendSyncRequest(boolean addSecurityHeader, boolean addMetaHeader, BaseRequest request,
            TypeToken<CommonResponse<T>> typeToken) throws NetworkException, IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        if (pingCheck) {
            ping();
        }
        if (addMetaHeader) {
            request.setMetaHeader(createMetaHeader());
        }
        if (addSecurityHeader) {
            request.setSecurityHeader(createSecurityHeader());
        }
        CommonRequest commonRequest = new CommonRequest();
        commonRequest.setBody(request.toJsonString());
        commonRequest.setIat(System.currentTimeMillis());
        commonRequest.setJti(UUID.randomUUID().toString());
        commonRequest.setSignature(sign(signedTextGson.toJson(commonRequest)));

        if (logger.isDebugEnabled()) {
            logger.debug("[request_type={}] Sending {}", request.getRequestType(), request.toFilteredJsonString());
        }
        Pair<Integer, String> answer = client.sendRequest(getBaseUrl() + "/" + request.getRequestType(), commonRequest.toJsonString(),
                false, false, false, null, null, configuration.getIntValue(REQUEST_TIMEOUT_KEY), configuration.getIntValue(TIMEOUT_KEY));
        if (canceled) {
            logger.info("[request_type={}] Canceled, answer dropped", request.getRequestType());
            return new Pair<Integer, T>(answer.first, null);
        }
        T body = null;
        if (answer.first == 200 && answer.second != null) {
            CommonResponse<T> commonResponse = gson.fromJson(answer.second, typeToken.getType());
            body = commonResponse == null ? null : commonResponse.getBody();
        }
        return new Pair<Integer, T>(answer.first, body);
    }

    /**
     * Sends the request with both headers on a background thread and reports exactly one of:
     * onCanceled, onException (also for the heartbeat's network errors), onSuccess (status 200 with
     * a body) or onFailure with the HTTP status.
     */
    public <T extends BaseResponse> void sendAsyncRequest(final BaseRequest request, final TypeToken<CommonResponse<T>> typeToken,
            final CommunicationCallback<T> callback) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, T> answer = null;
                Throwable error = null;
                if (!canceled) {
                    try {
                        answer = sendSyncRequest(true, true, request, typeToken);
                    } catch (Throwable e) {
                        error = e;
                    }
                }
                if (canceled) {
                    callback.onCanceled();
                } else if (error != null) {
                    callback.onException(error);
                } else if (answer.first == 200 && answer.second != null) {
                    callback.onSuccess(answer.second);
                } else {
                    callback.onFailure(answer.first);
                }
            }
        });
    }

    /**
     * Uploads the zipped logs to {@code <base>/upload_log}. The upload works without a pairing too:
     * the security header is left out when no SID is stored, the signature is empty when no device
     * key is stored.
     *
     * @return the server's response_status as a decimal string, or null when the upload failed
     * @throws NetworkException when the heartbeat cannot reach the server
     */
    public String uploadLogFile(UploadLogFileRequest request) throws NetworkException {
        if (pingCheck) {
            try {
                ping();
            } catch (IOException e) {
                throw new NetworkException(e);
            }
        }
        try {
            String metaHeader = toHeaderValue(createMetaHeader());
            SecurityHeader securityHeader = createSecurityHeader();
            String fileHash;
            try (InputStream file = Files.newInputStream(Paths.get(request.getLocalLogFileName()))) {
                fileHash = DigestUtils.sha256Hex(file);
            }
            String signature = sign(metaHeader + "\n" + fileHash);
            String answer = client.uploadFile(getBaseUrl() + "/" + request.getRequestType(), request.getLocalLogFileName(),
                    request.getExportFileName(), securityHeader == null ? null : toHeaderValue(securityHeader), metaHeader,
                    signature == null ? "" : signature, false, false, false, null, null);
            if (answer == null) {
                return null;
            }
            CommonResponse<BaseResponse> response = gson.fromJson(answer, new TypeToken<CommonResponse<BaseResponse>>() {
            }.getType());
            return String.valueOf(response.getBody().getResponseStatus());
        } catch (Exception e) {
            logger.error("Uploading the log file failed", e);
            return null;
        }
    }

    /**
     * Fetches the heartbeat URL (through the configured proxy, if any). Any answer counts as
     * reachable.
     *
     * @throws java.net.UnknownHostException as is
     * @throws NetworkException              with a ConnectException or SocketTimeoutException as cause
     */
    private void ping() throws IOException, NetworkException {
        String heartbeatUrl = getPingHeartbeatUrl();
        HttpURLConnection connection = null;
        try {
            Proxy proxy = Proxy.NO_PROXY;
            if (ProxyHelper.shouldUseProxy()) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyHelper.getProxyHost(), ProxyHelper.getProxyPort()));
            }
            connection = (HttpURLConnection) new URL(heartbeatUrl).openConnection(proxy);
            if (proxy != Proxy.NO_PROXY && ProxyHelper.isProxyAuthRequired()
                    && ProxyHelper.ProxyAuthenticationType.BASIC.equals(ProxyHelper.getProxyAuthenticationType())) {
                String credentials = ProxyHelper.getProxyUsername() + ":" + ProxyHelper.getProxyPassword();
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            int timeout = configuration.getIntValue(TIMEOUT_KEY);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int status = connection.getResponseCode();
            logger.debug("Heartbeat {} answered {}", heartbeatUrl, status);
        } catch (ConnectException | SocketTimeoutException e) {
            throw new NetworkException("Server not reachable: " + heartbeatUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private MetaHeader createMetaHeader() {
        return new MetaHeader(deviceHelper.getVersionName(), deviceHelper.getBuildNumber(), deviceHelper.getOsVersion(),
                deviceHelper.getDeviceType(), deviceHelper.getVendor(), deviceHelper.getModel(),
                Objects.toString(deviceHelper.getNetworkType(), null), deviceHelper.getNetworkInfo(), deviceHelper.isRooted(),
                deviceHelper.isDeviceLocked(), deviceHelper.createLocationHeader());
    }

    /**
     * @return null when no SID is stored
     */
    private SecurityHeader createSecurityHeader() throws NoSuchAlgorithmException, InvalidKeyException {
        String sid = preferenceManager.getSID();
        if (sid == null) {
            return null;
        }
        String deviceId = preferenceManager.getDeviceID();
        long ts = System.currentTimeMillis();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hmac = Base64.encodeBase64String(mac.doFinal((deviceId + ":" + ts).getBytes(StandardCharsets.UTF_8)));
        return new SecurityHeader(deviceId, deviceHelper.getBase64DeviceFingerPrint(), ts, hmac);
    }

    /**
     * Base64 SHA256withRSA of the text's UTF-8 bytes with the stored device key; null when no key
     * is stored yet.
     */
    private String sign(String text) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
        String privateKey = preferenceManager.getPrivateKey();
        if (privateKey == null || privateKey.isEmpty()) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey))));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(signature.sign());
    }

    /**
     * Compact JSON with every non-ASCII character escaped, since HTTP header values are ASCII.
     */
    private static String toHeaderValue(Object header) {
        StringBuilder value = new StringBuilder();
        for (char c : gson.toJson(header).toCharArray()) {
            value.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return value.toString();
    }

    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "communication");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    /**
     * Reads the stream to its end as UTF-8 text. With keepLineBreaks the lines are joined with "\n",
     * otherwise without a separator. A null stream gives null; the stream is left open.
     */
    public static String readAll(InputStream in, boolean keepLineBreaks) throws IOException {
        if (in == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        boolean first = true;
        String line;
        while ((line = reader.readLine()) != null) {
            if (keepLineBreaks && !first) {
                text.append('\n');
            }
            text.append(line);
            first = false;
        }
        return text.toString();
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void closeStream(Closeable closeable) {
        LogReporter.closeStream(closeable);
    }

    /**
     * Stops the thread pool of the asynchronous requests once those in flight are done; the next
     * asynchronous request starts a new one.
     */
    public static synchronized void clear() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
