/*
 * Runs the app's own request code against a StubServer started in this JVM on the port of the
 * configured US URL: OnboardingThread, CommunicationManager, ApacheCommunicationClient and
 * BaseCommunicationCallback. Before each test the preferences are reset and this instance is
 * registered on the device helper's event bus. The bus delivers every posted Message into a queue
 * that the tests read after pairing a test user. The tests check the security-header failure
 * count, routing through a basic-auth or PAC proxy, and how canceled and non-200 requests reach
 * the callback.
 */
package com.teltatec.pingid.communication;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.UserInfoRequest;
import com.alveria.communication.beans.UserInfoResponse;
import com.google.common.eventbus.Subscribe;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.BasicAuthProxy;
import com.teltatec.pingid.Message;
import com.teltatec.pingid.Pair;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.OnboardingThread;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFailedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFinishedSuccessfullyEvent;
import com.teltatec.pingid.pctoken.controllers.events.SecurityHeaderFailed;
import com.teltatec.proxy.proxyhelper.ProxyExternalEntryPoint;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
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
 * Requests of the app through its own classes against the stand-in, started in-process on the port
 * of URL_SERVER_US: through a proxy, the security-header failure count, canceled and failed requests.
 */
class ServerJobsTest {

    /**
     * Taken from the configured URL, so the app's unchanged request URLs reach the stub server.
     */
    private static final int PORT = URI.create(new PcTokenConfiguration().getStringValue("URL_SERVER_US")).getPort();
    private static StubServer server;
    /**
     * One queue per instance; JUnit's default lifecycle creates a new instance for each test, so
     * one test's events never reach another.
     */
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
        // Each test starts from empty preferences, then registers this instance so that record
        // receives the Messages the app posts.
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
        // Takes events in order and drops those of other types until one of the given types
        // arrives. It gives up with an AssertionError once the queue has stayed empty for 60
        // seconds. Events taken here are gone from the queue for later checks.
        for (Message event; (event = events.poll(60, SECONDS)) != null;) {
            for (Class<?> type : types) {
                if (type.isInstance(event)) {
                    return event;
                }
            }
        }
        throw new AssertionError("none of " + Arrays.toString(types));
    }

    private void pairAlice(String org) throws InterruptedException {
        new OnboardingThread(server.issueCode("alice", org, "US")).start();
        // Waiting for the failure event as well makes a failed pairing end the wait at once, as a
        // failed assertion instead of a 60-second timeout.
        assertInstanceOf(OnboardingFinishedSuccessfullyEvent.class, await(OnboardingFinishedSuccessfullyEvent.class, OnboardingFailedEvent.class));
    }

    /**
     * Builds a manager from the singleton's device helper, preferences and configuration around
     * the given client, so a test can swap the client.
     */
    private static CommunicationManager manager(CommunicationClient client) throws NetworkException {
        return new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(), prefs(), PcTokenSingleton.INSTANCE.getConfiguration(), client);
    }

    private static CommunicationManager manager() throws NetworkException {
        return manager(new ApacheCommunicationClient());
    }

    /**
     * Sends a user info request through sendAsyncRequest with a callback of the app's kind; ends with
     * the answer handleSuccess gets, or fails with the other outcome.
     */
    private static UserInfoResponse userInfo(CommunicationManager manager) throws Exception {
        UserInfoRequest request = new UserInfoRequest();
        request.setDeviceId(prefs().getDeviceID());
        CompletableFuture<UserInfoResponse> result = new CompletableFuture<>();
        manager.sendAsyncRequest(request, new TypeToken<CommonResponse<UserInfoResponse>>() {},
                new BaseCommunicationCallback<UserInfoResponse>(prefs(), PcTokenSingleton.INSTANCE.getDeviceHelper(), "test") {
            protected void handleSuccess(UserInfoResponse response) { result.complete(response); }
            // Each non-success path calls super first so the app's own handling runs, then fails
            // the future. get then throws an ExecutionException whose cause carries "failure
            // <status>", "canceled" or the thrown error.
            public void onFailure(int status) { super.onFailure(status); result.completeExceptionally(new AssertionError("failure " + status)); }
            public void onException(Throwable error) { super.onException(error); result.completeExceptionally(error); }
            public void onCanceled() { super.onCanceled(); result.completeExceptionally(new AssertionError("canceled")); }
        });
        // Waits at most 30 seconds; past that, get throws TimeoutException.
        return result.get(30, SECONDS);
    }

    @Test
    void onlyTheFourthSecurityHeaderFailureInARowAlerts() throws Exception {
        pairAlice("acme");
        String sid = prefs().getSID();
        // Same length as the real SID but all zeros, so only its value is wrong.
        String wrong = "0".repeat(sid.length());
        prefs().setSID(wrong);
        // With the wrong SID the response status is -16, and with the right one 0; that success in
        // between is what restarts the count.
        assertEquals(-16, userInfo(manager()).getResponseStatus());
        prefs().setSID(sid);
        assertEquals(0, userInfo(manager()).getResponseStatus());
        prefs().setSID(wrong);
        // Four more wrong calls follow, and the alert event must be absent after the first three
        // and present after the fourth. The queue still holds events from the first wrong call, so
        // this also shows the success restarted the count. Four wrong calls in total have already
        // happened at i = 3, yet no alert appears there.
        for (int i = 1; i <= 4; i++) {
            assertEquals(-16, userInfo(manager()).getResponseStatus());
            assertEquals(i == 4, events.stream().anyMatch(SecurityHeaderFailed.class::isInstance));
        }
    }

    @Test
    void throughAnHttpProxyWithBasicAuthenticationOrAPacScript() throws Exception {
        try (BasicAuthProxy proxy = new BasicAuthProxy("proxyuser", "proxypass")) {
            // Passes host, port, user and password to the proxy entry point, so the app's requests
            // go through BasicAuthProxy with those credentials.
            ProxyExternalEntryPoint.main(new String[] {"127.0.0.1", String.valueOf(proxy.port()), "proxyuser", "proxypass"});
            PcTokenSingleton.INSTANCE.getDeviceHelper().register(this);
            pairAlice("acme");
            // At least six forwarded requests show that the pairing traffic went through the
            // proxy.
            assertTrue(proxy.forwarded() >= 6, "requests through the proxy: " + proxy.forwarded());

            // A browser profile (read by proxy-vole under this home) names a PAC script that sends
            // only the heartbeat URL through the proxy.
            Path home = Files.createDirectories(Paths.get("target", "pac-home", ".mozilla", "firefox", "p"));
            Files.writeString(home.resolveSibling("profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=p\n");
            // The PAC script returns the proxy only for the exact heartbeat URL and DIRECT for
            // everything else, so the resolved host and port below can only come from running this
            // script.
            Path pac = Files.writeString(home.resolve("proxy.pac"), "function FindProxyForURL(url, host) { return url == '"
                    + manager().getPingHeartbeatUrl() + "' ? 'PROXY 127.0.0.1:" + proxy.port() + "' : 'DIRECT'; }");
            Files.writeString(home.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 2);\nuser_pref(\"network.proxy.autoconfig_url\", \""
                    + pac.toUri() + "\");\n");
            // proxy-vole reads the browser settings from the directory this property names, here
            // the one under target/.
            System.setProperty("com.btr.proxy.user.home", Paths.get("target", "pac-home").toAbsolutePath().toString());
            ProxyExternalEntryPoint.main(new String[] {"pac"});
            // "pac" switches the entry point to automatic configuration, and resolving then yields
            // the host and port the script returned.
            ProxyHelper.resolveProxyAutoConfiguration();
            assertEquals("127.0.0.1", ProxyHelper.getPacProxyHost());
            assertEquals(proxy.port(), ProxyHelper.getPacProxyPort());
        } finally {
            // Cleared even when an assertion fails, so later tests run without a PAC proxy.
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
        // The hook runs inside sendRequest after the request is recorded but before it goes out,
        // so the manager is canceled while the request is in flight.
        tapped.beforeSend = () -> manager.setCanceled(true);
        assertEquals("canceled", assertThrows(ExecutionException.class, () -> userInfo(manager)).getCause().getMessage());
        // One recorded request shows that the cancel did not lead to a second send.
        assertEquals(1, tapped.sent.size());

        TappedClient failing = new TappedClient();
        // The client answers 503 itself, without reaching the server.
        failing.answerStatus = 503;
        assertEquals("failure 503", assertThrows(ExecutionException.class, () -> userInfo(manager(failing))).getCause().getMessage());
    }

    /** The real client, remembering what it sends; it can run a hook first or answer a status itself. */
    private static class TappedClient extends ApacheCommunicationClient {
        /**
         * A CopyOnWriteArrayList because sendRequest runs on the manager's sending thread while
         * the test reads the list.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        Runnable beforeSend = () -> { };
        Integer answerStatus;

        @Override
        public Pair<Integer, String> sendRequest(String url, String request, boolean bind, boolean verify, boolean pin, byte[] mainKey, byte[] backupKey,
                int requestTimeout, int timeout) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
            sent.add(request);
            beforeSend.run();
            // With answerStatus set, the real send is skipped and the pair holds that status and a
            // null body.
            return answerStatus != null ? new Pair<>(answerStatus, null)
                    : super.sendRequest(url, request, bind, verify, pin, mainKey, backupKey, requestTimeout, timeout);
        }
    }
}
