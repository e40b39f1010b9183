package com.teltatec.pingid.communication;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alveria.communication.beans.BaseRequest;
import com.alveria.communication.beans.BaseResponse;
import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.DeactivateDeviceRequest;
import com.alveria.communication.beans.UserInfoRequest;
import com.alveria.communication.beans.UserInfoResponse;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.BasicAuthProxy;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.Message;
import com.teltatec.pingid.Pair;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.OnboardingThread;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.HomeController;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFailedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFinishedSuccessfullyEvent;
import com.teltatec.pingid.pctoken.controllers.events.SecurityHeaderFailed;
import com.teltatec.pingid.pctoken.log.LogReporter;
import com.teltatec.proxy.proxyhelper.ProxyExternalEntryPoint;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/**
 * The server jobs of the app, run through its own classes against the stand-in, started in-process
 * on the port of URL_SERVER_US.
 */
class ServerJobsTest {

    private static final int PORT = URI.create(new PcTokenConfiguration().getStringValue("URL_SERVER_US")).getPort();
    private static StubServer server;
    private final BlockingQueue<Message> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startServer() throws IOException {
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 3);
        }
        server = StubServer.start(PORT, "1.0.0");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void unpairedApp() throws Exception {
        TestPreferences.reset();
        PcTokenSingleton.INSTANCE.getDeviceHelper().register(this);
    }

    @Subscribe
    public void record(Message event) {
        events.add(event);
    }

    private static PreferenceManager prefs() {
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }

    private Message await(Class<?>... types) throws InterruptedException {
        for (Message event; (event = events.poll(60, SECONDS)) != null;) {
            for (Class<?> type : types) {
                if (type.isInstance(event)) {
                    return event;
                }
            }
        }
        throw new AssertionError("none of " + Arrays.toString(types));
    }

    private Message pair(String code) throws InterruptedException {
        new OnboardingThread(code).start();
        return await(OnboardingFinishedSuccessfullyEvent.class, OnboardingFailedEvent.class);
    }

    private void pairAlice(String org) throws InterruptedException {
        assertInstanceOf(OnboardingFinishedSuccessfullyEvent.class, pair(server.issueCode("alice", org, "US")));
    }

    private static CommunicationManager manager(CommunicationClient client) throws NetworkException {
        return new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(), prefs(), PcTokenSingleton.INSTANCE.getConfiguration(), client);
    }

    private static CommunicationManager manager() throws NetworkException {
        return manager(new ApacheCommunicationClient());
    }

    /**
     * Sends through sendAsyncRequest with a callback of the app's kind; the future ends with the answer
     * handleSuccess gets, or fails with the other outcome.
     */
    private static <T extends BaseResponse> CompletableFuture<T> send(CommunicationManager manager, BaseRequest request, TypeToken<CommonResponse<T>> type) {
        CompletableFuture<T> result = new CompletableFuture<>();
        manager.sendAsyncRequest(request, type, new BaseCommunicationCallback<T>(prefs(), PcTokenSingleton.INSTANCE.getDeviceHelper(), "test") {
            protected void handleSuccess(T response) { result.complete(response); }
            public void onFailure(int status) { super.onFailure(status); result.completeExceptionally(new AssertionError("failure " + status)); }
            public void onException(Throwable error) { super.onException(error); result.completeExceptionally(error); }
            public void onCanceled() { super.onCanceled(); result.completeExceptionally(new AssertionError("canceled")); }
        });
        return result;
    }

    private static CompletableFuture<UserInfoResponse> sendUserInfo(CommunicationManager manager) {
        UserInfoRequest request = new UserInfoRequest();
        request.setDeviceId(prefs().getDeviceID());
        return send(manager, request, new TypeToken<CommonResponse<UserInfoResponse>>() {});
    }

    private static UserInfoResponse userInfo(CommunicationManager manager) throws Exception {
        return sendUserInfo(manager).get(30, SECONDS);
    }

    private static int deactivate(String orgAlias) throws Exception {
        DeactivateDeviceRequest request = new DeactivateDeviceRequest();
        request.setDeviceId(prefs().getDeviceID());
        request.setOrgAlias(orgAlias);
        return send(manager(), request, new TypeToken<CommonResponse<BaseResponse>>() {}).get(30, SECONDS).getResponseStatus();
    }

    private static String otp() {
        return Arrays.stream(PcTokenSingleton.INSTANCE.getDeviceHelper().generateOtpStr(6)).mapToObj(String::valueOf).reduce("", String::concat);
    }

    @Test
    void pairingGivesPasscodesTheServerAccepts() throws Exception {
        pairAlice("acme");
        assertTrue(prefs().appStatusActive());
        assertTrue(server.verifyOtp("alice", otp()));
    }

    @Test
    void pairingFailures() throws Exception {
        assertEquals(-9, ((OnboardingFailedEvent) pair("123456789012")).getErrorCode());
        server.stop();
        try {
            assertEquals(-9, ((OnboardingFailedEvent) pair("12345")).getErrorCode());
            assertEquals(-502, ((OnboardingFailedEvent) pair("123456789012")).getErrorCode());
        } finally {
            server = StubServer.start(PORT, "1.0.0");
        }
    }

    @Test
    void addAndRemoveAnOrganisationThenUnpair() throws Exception {
        pairAlice("acme");
        pairAlice("globex");
        assertEquals(4, prefs().getPincodeLength());
        assertEquals(3, userInfo(manager()).getServices().size());
        assertEquals(0, deactivate("globex"));
        assertEquals(List.of("acme", "acme"), userInfo(manager()).getServices().stream().map(UserInfoResponse.UserService::getOrgAlias).toList());
        assertEquals(0, deactivate(null));
        sendUserInfo(manager());
        await(DeviceUnpairedEvent.class);
        assertFalse(prefs().appStatusActive());
    }

    @Test
    void userInfoCachesServicesAndCountsSecurityHeaderFailures() throws Exception {
        pairAlice("acme");
        new HomeController().requestUserInfo();
        for (int i = 0; i < 100 && prefs().getServicesList() == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(prefs().getServicesList().contains("VPN"));

        String sid = prefs().getSID();
        prefs().setSID("0".repeat(sid.length()));
        for (int i = 1; i <= 4; i++) {
            assertEquals(-16, userInfo(manager()).getResponseStatus());
            assertEquals(i == 4, events.stream().anyMatch(SecurityHeaderFailed.class::isInstance));
        }
    }

    @Test
    void logUploadReportsSentAndStoresTheSupportId() throws Exception {
        pairAlice("acme");
        for (int i = 0; i < 2; i++) { // the second upload needs the log file the first one cleared
            CompletableFuture<String> sent = new CompletableFuture<>();
            new LogReporter().sendLogToServer(DataCenter.US, null, true,
                    (status, fileName) -> sent.complete(status == LogReporter.SendStatus.SENT ? fileName : status.name()));
            String fileName = sent.get(60, SECONDS);
            String supportId = prefs().getSupportID();
            assertTrue(fileName.endsWith("_" + supportId + ".zip"), fileName);
            assertTrue(Arrays.stream(server.uploadDir().list()).anyMatch(name -> name.contains(supportId)));
        }
    }

    @Test
    void throughAnHttpProxyWithBasicAuthentication() throws Exception {
        try (BasicAuthProxy proxy = new BasicAuthProxy("proxyuser", "proxypass")) {
            ProxyExternalEntryPoint.main(new String[] {"127.0.0.1", String.valueOf(proxy.port()), "proxyuser", "proxypass"});
            PcTokenSingleton.INSTANCE.getDeviceHelper().register(this);
            pairAlice("acme");
            assertTrue(proxy.forwarded() >= 6, "requests through the proxy: " + proxy.forwarded());

            // A browser profile (read by proxy-vole under this home) names a PAC script that sends
            // only the heartbeat URL through the proxy.
            Path home = Files.createDirectories(Paths.get("target", "pac-home", ".mozilla", "firefox", "p"));
            Files.writeString(home.resolveSibling("profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=p\n");
            Path pac = Files.writeString(home.resolve("proxy.pac"), "function FindProxyForURL(url, host) { return url == '"
                    + manager().getPingHeartbeatUrl() + "' ? 'PROXY 127.0.0.1:" + proxy.port() + "' : 'DIRECT'; }");
            Files.writeString(home.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 2);\nuser_pref(\"network.proxy.autoconfig_url\", \""
                    + pac.toUri() + "\");\n");
            System.setProperty("com.btr.proxy.user.home", Paths.get("target", "pac-home").toAbsolutePath().toString());
            ProxyExternalEntryPoint.main(new String[] {"pac"});
            ProxyHelper.resolveProxyAutoConfiguration();
            assertEquals("127.0.0.1", ProxyHelper.getPacProxyHost());
            assertEquals(proxy.port(), ProxyHelper.getPacProxyPort());
        } finally {
            System.clearProperty("com.btr.proxy.user.home");
            ProxyHelper.setPacProxyHost(null);
            ProxyHelper.setPacProxyPort(0);
        }
    }

    @Test
    void canceledAndNon200RequestsReportNoSuccess() throws Exception {
        pairAlice("acme");
        TappedClient tapped = new TappedClient();
        CommunicationManager manager = manager(tapped);
        tapped.beforeSend = () -> manager.setCanceled(true);
        assertEquals("canceled", assertThrows(ExecutionException.class, () -> userInfo(manager)).getCause().getMessage());
        assertEquals(1, tapped.sent.size());

        TappedClient failing = new TappedClient();
        failing.answerStatus = 503;
        assertEquals("failure 503", assertThrows(ExecutionException.class, () -> userInfo(manager(failing))).getCause().getMessage());
    }

    @Test
    void theSignatureVerifiesOverExactlyTheBytesSent() throws Exception {
        pairAlice("acme");
        TappedClient tapped = new TappedClient();
        assertEquals(0, userInfo(manager(tapped)).getResponseStatus());

        JsonObject sent = new Gson().fromJson(tapped.sent.get(0), JsonObject.class);
        byte[] signature = Base64.getDecoder().decode(sent.remove("signature").getAsString());
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(prefs().getPrivateKey())));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        verifier.update(new Gson().toJson(sent).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
        assertTrue(sent.getAsJsonObject("body").has("security_header"));
    }

    /** The real client, remembering what it sends; it can run a hook first or answer a status itself. */
    private static class TappedClient extends ApacheCommunicationClient {
        final List<String> sent = new CopyOnWriteArrayList<>();
        Runnable beforeSend = () -> { };
        Integer answerStatus;

        @Override
        public Pair<Integer, String> sendRequest(String url, String request, boolean bind, boolean verify, boolean pin, byte[] mainKey, byte[] backupKey,
                int requestTimeout, int timeout) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
            sent.add(request);
            beforeSend.run();
            return answerStatus != null ? new Pair<>(answerStatus, null)
                    : super.sendRequest(url, request, bind, verify, pin, mainKey, backupKey, requestTimeout, timeout);
        }
    }
}
