/*
 * Drives the real JavaFX windows end to end against a StubServer on the configured US port.
 * MainApp.main is launched once on a daemon thread, and each test then calls MainApp.start on a
 * fresh stage. Controls are read and worked by reflection on the current controller's fields.
 * Every scene access goes through fx on the FX application thread, and every wait goes through
 * until, which polls every 100 ms for up to 30 seconds. restart imitates a new launch on the same
 * stored settings, and tests that stop the server start it again on the same port in finally.
 */
package com.teltatec.pingid.pctoken.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.BasicAuthProxy;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.pctoken.MainApp;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.AppToFrontEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.MaskedTextField;
import com.teltatec.proxy.proxyhelper.ProxyExternalEntryPoint;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/**
 * The windows as a user meets them, against the server stand-in: the program is started by its own main,
 * each test starts it again the way MainApp does and works its windows through their controls.
 */
class WindowsTest {

    /**
     * Texts are compared with this bundle, so the checks follow whatever language it resolves to.
     */
    private static final ResourceBundle TEXT = ControllerHelper.getResourceBundle();
    private static int port;
    private static StubServer server;

    @BeforeAll
    static void startServerAndProgram() throws Exception {
        port = URI.create(new PcTokenConfiguration().getStringValue("URL_SERVER_US")).getPort();
        server = StubServer.start(port, "1.0.0");
        TestPreferences.reset();
        // Cleared so that the wait below ends only on the controller that main opens.
        PcTokenSingleton.INSTANCE.setCurrentController(null);
        // The single-instance lock files go under target/.
        System.setProperty("user.home", new File("target/junique-home").getAbsolutePath());
        // Keeps the FX runtime alive when closeWindows hides every window between tests.
        Platform.setImplicitExit(false);
        Thread program = new Thread(() -> MainApp.main(new String[0]));
        // A daemon thread, so the program's thread does not keep the test JVM running.
        program.setDaemon(true);
        program.start();
        // Polls up to 300 times at 100 ms, about 30 seconds, for the first Unpaired window.
        for (int wait = 0; !(current() instanceof UnpairedController); wait++) {
            assertTrue(wait < 300, "the program did not open its first window");
            Thread.sleep(100);
        }
        updateCheckDone();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void emptySettings() throws Exception {
        TestPreferences.reset();
        // Also drops the unlocked-PIN flag and the current controller, so each test's waitFor sees
        // only windows that test opens.
        PcTokenSingleton.INSTANCE.setIsPinUnlocked(false);
        PcTokenSingleton.INSTANCE.setCurrentController(null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closes the current window through ControllerHelper, then hides any windows left, alerts
        // included. The list is copied because hiding a window removes it from Window.getWindows.
        act(() -> {
            BaseController current = current();
            if (current != null && PcTokenSingleton.INSTANCE.getCurrentStage() != null) {
                ControllerHelper.closeWindow(current.getLayoutName(), PcTokenSingleton.INSTANCE.getCurrentStage(), current);
            }
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
        });
    }

    @Test
    void startOpensTheWindowTheSettingsCallFor() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        // With a 4-digit PIN required, the next start must open PincodeController instead of
        // Unpaired.
        preferences().setPincodeRequired();
        preferences().setPincodeLength(4);
        restart();
        waitFor(PincodeController.class);

        PreferenceManager preferences = preferences();
        // With the PIN setting reset, the existing settings move into a profile named Default and
        // a second profile is added. With two profiles in profile mode, the start opens the
        // profile list.
        preferences.setPincodeReset();
        preferences.migrateExistingPrefsToProfile(null, "Default");
        preferences.setProfileMode();
        preferences.addProfileToList("Work");
        restart();
        waitFor(ProfilesListController.class);
    }

    @Test
    void aSecondStartHandsOverToTheFirst() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        AtomicBoolean toFront = new AtomicBoolean();
        PcTokenSingleton.INSTANCE.getDeviceHelper().register(new Object() {
            @Subscribe
            public void onAppToFront(AppToFrontEvent event) {
                toFront.set(true);
            }
        });
        // The second JVM gets the same class path, the same home holding the single-instance lock
        // files, and the four preference locations, so it finds the running instance.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home")));
        for (String key : Set.of("java.util.prefs.userRoot", "java.util.prefs.systemRoot", "pctoken.prefs.user.dir", "pctoken.prefs.system.dir")) {
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add(SecondStart.class.getName());
        Process second = new ProcessBuilder(command).directory(new File("target")).redirectErrorStream(true)
                .redirectOutput(new File("target/second-start.log")).start();
        // The second start must end by itself with status 0 within 90 seconds, and the first
        // instance must then receive AppToFrontEvent.
        assertTrue(second.waitFor(90, TimeUnit.SECONDS), "the second start did not end");
        assertEquals(0, second.exitValue());
        until("the first instance to come to the front", toFront::get);
    }

    @Test
    void pairingFromUnpairedLeadsToHomeWithAPasscode() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        write("pairingCode", "12345");
        // Five digits leave the pair button disabled.
        assertTrue(fx(() -> ((Button) ui("pairButton")).isDisabled()));
        write("pairingCode", "1234 5678 9012");
        // The field drops the spaces, leaving 12 digits in a valid form. The server never issued
        // this code, so pairing shows the incorrect-code error.
        assertEquals("123456789012", fx(() -> ((TextField) ui("pairingCode")).getText()));
        click("pairButton");
        until("the rejected code's error", () -> TEXT.getString("enter_activation_code_incorrect_act_code").equals(text("errorMessage")));

        pair("acme");
        waitFor(HomeController.class);
        // The server checks the six digits shown against the paired user.
        assertTrue(server.verifyOtp("alice", passcode()));
    }

    @Test
    void homeShowsRefreshesCopiesAndHidesThePasscode() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        pair("acme");
        waitFor(HomeController.class);
        restart();
        // The pairing is stored, so a fresh start goes straight to Home.
        waitFor(HomeController.class);

        String before = passcode();
        click("refreshButton");
        String after = passcode();
        assertNotEquals(before, after);
        assertTrue(server.verifyOtp("alice", after));
        click("copyButton");
        assertEquals(after, fx(() -> Clipboard.getSystemClipboard().getString()));

        // What the three-minute timer runs.
        Method timeout = HomeController.class.getDeclaredMethod("applySecureOverlay");
        timeout.setAccessible(true);
        BaseController home = current();
        act(() -> timeout.invoke(home));
        until("the passcode to hide", () -> visible("otpSecurityOverlay") && !visible("secureContent"));
        click("closeSecurityOverlayButton");
        until("the passcode to come back", () -> visible("secureContent"));

        // A SID rotation whose user info finds no server leaves Settings usable.
        PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry("sidrtd", false);
        server.stop();
        try {
            restart();
            waitFor(HomeController.class);
            until("the failed rotation to free Settings", () -> !preferences().isBusy());
            click("settingsButton");
            waitFor(SettingsController.class);
        } finally {
            // Started again on the same port and version so later tests find a server.
            server = StubServer.start(port, "1.0.0");
        }
    }

    @Test
    void pinIsSetChangedUnlocksAndCoolsDown() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        // Pairing with this organisation ends on the PIN window rather than Home.
        pair("globex");
        waitFor(PincodeController.class);
        // 1234 is refused as too simple, and the subtitle then shows the extended text formatted
        // with 3.
        enter("pinInput", "1234");
        click("pincodeEnter");
        until("the too-simple error", () -> TEXT.getString("pin_too_simple_error").equals(text("errorMessage")));
        assertEquals(String.format(TEXT.getString("create_pin_subtitle_extended"), 3), text("setPinSubtitle"));
        enter("pinInput", "1357");
        click("pincodeEnter");
        until("the second PIN field", () -> visible("pinReEnter"));
        // A different second entry gives the mismatch error; the matching entry below finishes on
        // Home.
        enter("pinReEnter", "2468");
        click("pincodeEnter");
        until("the mismatch error", () -> TEXT.getString("pin_mismatch_error").equals(text("errorMessage")));
        enter("pinReEnter", "1357");
        click("pincodeEnter");
        waitFor(HomeController.class);

        click("settingsButton");
        waitFor(SettingsController.class);
        // The current PIN is checked first, and only then do the fields for the new PIN show.
        enter("currentPinInput", "1357");
        click("changePinButton");
        until("the new PIN fields", () -> visible("pinChangeSecondLayout"));
        enter("newPinInput", "2468");
        enter("newPinInputReenter", "2468");
        click("changePinButton");
        until("the PIN change", () -> TEXT.getString("pin_changed").equals(text("successMessage")));

        // After a restart the PIN is locked again; the new PIN unlocks it, and the passcode shown
        // still verifies.
        restart();
        waitFor(HomeController.class);
        enter("pinInput", "2468");
        click("pincodeEnter");
        until("the unlocked passcode", () -> !visible("mainPinLayout"));
        assertTrue(server.verifyOtp("alice", passcode()));

        restart();
        waitFor(HomeController.class);
        // Three wrong PINs in a row bring up the cooldown overlay.
        for (int attempt = 0; attempt < 3; attempt++) {
            enter("pinInput", "9999");
            click("pincodeEnter");
        }
        until("the cooldown", () -> visible("pinCooldownOverlay"));
    }

    @Test
    void settingsListsAddsAndRemovesOrganizations() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        openSettingsPaired();
        assertEquals(String.format(TEXT.getString("version"), "1.0.0", "1"), text("version"));
        until("Acme Corp in the list", () -> organizations() == 1 && shown("Acme Corp") != null);

        write("pairingCode", server.issueCode("alice", "initech", "US"));
        click("addOrganizationButton");
        until("Initech in the list", () -> organizations() == 2 && shown("Initech") != null);
        // Two parents up from the organisation's label is its row; lookup returns the first node
        // there with the button style class, which the confirm dialog then asks about.
        act(() -> ((Button) shown("Initech").getParent().getParent().lookup(".button")).fire());
        press(TEXT.getString("remove_company_confirm_remove"));
        until("the removal", () -> shown(String.format(TEXT.getString("remove_company_successfully_confirmation_alert_message"), "Initech")) != null);
        press(TEXT.getString("ok"));
        until("Initech gone", () -> organizations() == 1);
    }

    @Test
    void settingsUnpairsOnlineAndOffline() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        // The same flow runs twice: once with the server running and once with it stopped. The
        // offline run needs an extra Continue before the window returns to Unpaired.
        for (boolean online : new boolean[] {true, false}) {
            openSettingsPaired();
            if (!online) {
                server.stop();
            }
            try {
                click("unpairButton");
                press(TEXT.getString("deactivate_deactivate"));
                if (!online) {
                    press(TEXT.getString("continue"));
                }
                waitFor(UnpairedController.class);
            } finally {
                if (!online) {
                    server = StubServer.start(port, "1.0.0");
                }
            }
        }
    }

    @Test
    void aForgottenPinUnpairsThroughTheHelpMenu() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        pair("globex");
        waitFor(PincodeController.class);
        setPin("1357");
        String os = System.getProperty("os.name");
        try {
            // Switched after the JDK and JavaFX have read the real name: they cannot run as Windows here.
            System.setProperty("os.name", "Windows 10");
            restart();
            waitFor(HomeController.class);
        } finally {
            System.setProperty("os.name", os);
        }
        // The Help menu item unpairs without the PIN being entered.
        act(() -> helpItem(TEXT.getString(ControllerHelper.STRING_UNPAIR_DIALOG_CONFIRM)).fire());
        press(TEXT.getString("deactivate_deactivate"));
        waitFor(UnpairedController.class);
    }

    @Test
    void logsAreSentFromSettingsAndAfterAFailedPairing() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        openSettingsPaired();
        // Count taken before Send logs. The final wait expects exactly two more files, from the
        // Settings send and the failed pairing together.
        int uploads = server.uploadDir().list().length;
        click("sendLogsButton");
        until("the logs sent", () -> shown(TEXT.getString("log_sent_successfully")) != null);
        String supportId = preferences().getSupportID();
        assertEquals(TEXT.getString("support_id") + ":" + supportId, text("supportId"));
        // The uploaded file's name carries the support ID shown on screen.
        assertTrue(Arrays.stream(server.uploadDir().list()).anyMatch(name -> name.contains(supportId)));
        press(TEXT.getString("done"));

        // A code of the other data center fails the pairing, whose logs then go up on their own.
        write("pairingCode", server.issueCode("alice", "globex", "EU"));
        click("addOrganizationButton");
        until("the logs of the failed pairing", () -> server.uploadDir().list().length == uploads + 2);
    }

    @Test
    void profilesAreAddedListedSwitchedRenamedAndDeleted() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        pair("acme");
        waitFor(HomeController.class);
        // With one profile, the profile button opens the add-profile window, and a new profile
        // starts unpaired.
        click("profileButton");
        waitFor(AddProfileController.class);
        write("newProfileInput", "Work");
        click("createProfileButton");
        waitFor(UnpairedController.class);
        assertEquals(Set.of("Default", "Work"), preferences().getProfiles());

        // With two profiles, the same button opens the list instead.
        click("profileButton");
        waitFor(ProfilesListController.class);
        press("Default");
        waitFor(HomeController.class);
        assertEquals("Default", text("profileNameLabel"));

        click("settingsButton");
        waitFor(SettingsController.class);
        write("currentProfileName", "Main");
        // Renaming the current profile replaces Default with Main in the stored set.
        click("changeProfileNameButton");
        until("the new name", () -> preferences().getProfiles().equals(Set.of("Main", "Work")));
        click("profileButton");
        waitFor(ProfilesListController.class);
        assertEquals(Set.of("Work"), preferences().getProfiles());
    }

    @Test
    void updatesAreOfferedSkippedDownloadedAndSwitchedFromTheWindowsMenu() throws Exception {
        String os = System.getProperty("os.name");
        String tmp = System.getProperty("java.io.tmpdir");
        // Stopped first, so the first update check finds no server and fails.
        server.stop();
        try {
            // Switched after the JDK and JavaFX have read the real name: they cannot run as Windows here.
            System.setProperty("os.name", "Windows 10");
            // Temporary files written while this test runs go under target/.
            System.setProperty("java.io.tmpdir", new File("target").getAbsolutePath());
            startApp();
            waitFor(UnpairedController.class);
            // A check that finds no update site: closing its alert by the title bar hides the overlay.
            AtomicReference<UpdateAppEvent.OverlayStatus> overlay = new AtomicReference<>();
            PcTokenSingleton.INSTANCE.getDeviceHelper().register(new Object() {
                @Subscribe
                public void onUpdateApp(UpdateAppEvent event) {
                    overlay.set(event.getStatus());
                }
            });
            act(() -> helpItem(TEXT.getString("check_for_updates")).fire());
            String failed = String.format(TEXT.getString("update_failed"), ControllerHelper.getApplicationName());
            until("the failed check", () -> shown(failed) != null);
            act(() -> {
                Window alert = shown(failed).getScene().getWindow();
                // hide alone does not fire WINDOW_CLOSE_REQUEST, so the event is fired first to
                // run the title-bar close handling.
                alert.fireEvent(new WindowEvent(alert, WindowEvent.WINDOW_CLOSE_REQUEST));
                alert.hide();
            });
            until("the overlay to hide", () -> overlay.get() == UpdateAppEvent.OverlayStatus.HIDE);

            // A server reporting 1.1.0 makes the next start offer an update, and skipping it
            // stores that version under skip_version.
            server = StubServer.start(port, "1.1.0");
            restart();
            waitFor(UnpairedController.class);
            press(TEXT.getString("skip_this_version"));
            assertEquals("1.1.0", PcTokenSingleton.INSTANCE.getAppUserPreferences().getEntry("skip_version", null));

            CheckMenuItem automatic = (CheckMenuItem) helpItem(TEXT.getString("enable_automatic_updates"));
            act(() -> {
                // fire only sends the item's ActionEvent and does not toggle the check, so the
                // selection is set first, as a click would.
                automatic.setSelected(true);
                automatic.fire();
            });
            assertTrue(PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry("auto_download_install", false));

            act(() -> helpItem(TEXT.getString("check_for_updates")).fire());
            // With the server back, the check offers an install; the wait ends once both the ready
            // text and the install-and-relaunch text show.
            press(TEXT.getString("install_update"));
            until("the download", () -> shown(TEXT.getString("ready_to_install")) != null && shown(TEXT.getString("install_and_relaunch")) != null);
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("java.io.tmpdir", tmp);
            server.stop();
            // Replaces the 1.1.0 server with one at 1.0.0 for later tests.
            server = StubServer.start(port, "1.0.0");
        }
    }

    @Test
    void securityHeaderFailuresAlertAndADeactivatedDeviceIsUnpaired() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        openSettingsPaired();
        // 64 zeros replace the SID, so the server rejects each request's security header.
        preferences().setSID("0".repeat(64));
        SettingsController settings = (SettingsController) current();
        String headerFailed = TEXT.getString("error_invalid_security_header");
        // Calls user info at most six times, one second apart, and stops once the alert shows;
        // ServerJobsTest pins down how many failures in a row are needed.
        for (int call = 0; call < 6 && shown(headerFailed) == null; call++) {
            settings.requestUserInfo(false);
            Thread.sleep(1000);
        }
        until("the security alert", () -> shown(headerFailed) != null);
        press(TEXT.getString("ok"));

        // Once the server has deactivated the device, the next user info request makes the app
        // unpair and clear the SID.
        server.deactivateDevice(preferences().getDeviceID());
        settings.requestUserInfo(false);
        waitFor(UnpairedController.class);
        assertNull(preferences().getSID());
    }

    @Test
    void noNetworkAndAProxyBlockingOrganizationStopThePairing() throws Exception {
        startApp();
        waitFor(UnpairedController.class);
        // With the server down, pairing reports no network connection.
        server.stop();
        try {
            pair("acme");
            until("the no-network error", () -> TEXT.getString("no_network_connection").equals(text("errorMessage")));
        } finally {
            server = StubServer.start(port, "1.0.0");
        }

        // Initech disallows proxies; the admin sets one before the program starts.
        try (BasicAuthProxy proxy = new BasicAuthProxy("proxyuser", "proxypass")) {
            ProxyExternalEntryPoint.main(new String[] {"127.0.0.1", String.valueOf(proxy.port()), "proxyuser", "proxypass"});
            // Restarted after the proxy is set, so the program starts with it; pairing with the
            // organisation that disallows proxies then shows the blocked overlay.
            restart();
            waitFor(UnpairedController.class);
            pair("initech");
            until("the proxy-blocked overlay", () -> visible("errorOverlay")
                    && TEXT.getString("proxy_blocked_title").equals(text("errorOverlayTitle"))
                    && TEXT.getString("proxy_blocked_subtitle").equals(text("errorOverlayMessage")));
        } finally {
            // "disable" turns the proxy off again for later tests, whatever the outcome.
            ProxyExternalEntryPoint.main(new String[] {"disable"});
        }
    }

    /**
     * A second start of the program, run in a JVM of its own.
     */
    static class SecondStart {
        public static void main(String[] args) {
            // Delegates unchanged, so the second launch takes MainApp's normal path.
            MainApp.main(args);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * MainApp's start on a new stage; waits for the update check it starts, so that its answer reaches
     * no later step.
     */
    private static void startApp() throws Exception {
        // Runs on the FX thread, since a Stage must be created there.
        act(() -> new MainApp().start(new Stage()));
        updateCheckDone();
    }

    private static void updateCheckDone() throws Exception {
        // Done once no live thread named check-for-update remains.
        until("the update check", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "check-for-update".equals(t.getName())));
    }

    /**
     * A new start of the program on the same settings: the in-memory keys and the unlocked PIN are gone.
     */
    private void restart() throws Exception {
        // Windows close first, so no old controller stays current when start opens the new one.
        closeWindows();
        PcTokenSingleton.INSTANCE.init(null);
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();
        PcTokenSingleton.INSTANCE.setIsPinUnlocked(false);
        PcTokenSingleton.INSTANCE.setCurrentController(null);
        startApp();
    }

    private static PreferenceManager preferences() {
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }

    /**
     * Pairs alice with the organisation through the Unpaired window.
     */
    private static void pair(String organisation) throws Exception {
        write("pairingCode", server.issueCode("alice", organisation, "US"));
        click("pairButton");
    }

    /**
     * Pairs alice with Acme through the Unpaired window, then opens Settings from Home.
     */
    private static void openSettingsPaired() throws Exception {
        pair("acme");
        waitFor(HomeController.class);
        click("settingsButton");
        waitFor(SettingsController.class);
    }

    /**
     * Sets the PIN on the PIN window, entered twice, and waits for Home.
     */
    private static void setPin(String pin) throws Exception {
        enter("pinInput", pin);
        click("pincodeEnter");
        until("the second PIN field", () -> visible("pinReEnter"));
        enter("pinReEnter", pin);
        click("pincodeEnter");
        waitFor(HomeController.class);
    }

    /**
     * Types a PIN digit by digit into a PIN field of the current window, replacing what it held.
     */
    private static void enter(String field, String pin) throws Exception {
        act(() -> {
            MaskedTextField input = ui(field);
            // clear empties the visible text and clearPin the PIN the field holds; the digits are
            // then appended one at a time, as typing would add them.
            input.clear();
            input.clearPin();
            for (char digit : pin.toCharArray()) {
                input.appendText(String.valueOf(digit));
            }
        });
    }

    /**
     * The item with this text in the Help menu of the current window's Windows menu bar.
     */
    private static MenuItem helpItem(String text) throws Exception {
        // In the Windows layout the root pane's first child is the MenuBar and its first menu is
        // Help. A missing item throws, which fx reports as an ExecutionException.
        return fx(() -> ((MenuBar) ((Pane) PcTokenSingleton.INSTANCE.getCurrentStage().getScene().getRoot()).getChildren().get(0))
                .getMenus().get(0).getItems().stream().filter(item -> text.equals(item.getText())).findFirst().get());
    }

    private static String passcode() throws Exception {
        StringBuilder digits = new StringBuilder();
        // The passcode is read from six labels, digit1 to digit6, and joined.
        for (int i = 1; i <= 6; i++) {
            digits.append(text("digit" + i));
        }
        return digits.toString();
    }

    private static int organizations() throws Exception {
        return fx(() -> ((ListView<?>) ui("organizationsList")).getItems().size());
    }

    private static BaseController current() {
        return PcTokenSingleton.INSTANCE.getCurrentController();
    }

    /**
     * A control of the current window, by its field in the controller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T ui(String name) throws Exception {
        // getDeclaredField sees only fields declared on the controller's own class. A missing
        // field throws NoSuchFieldException, which until treats as not ready yet.
        Field field = current().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(current());
    }

    private static String text(String field) throws Exception {
        return fx(() -> ((Labeled) ui(field)).getText());
    }

    private static boolean visible(String field) throws Exception {
        return fx(() -> ((Node) ui(field)).isVisible());
    }

    private static void write(String field, String text) throws Exception {
        act(() -> ((TextField) ui(field)).setText(text));
    }

    private static void click(String field) throws Exception {
        act(() -> ((Button) ui(field)).fire());
    }

    private static void waitFor(Class<? extends BaseController> window) throws Exception {
        until(window.getSimpleName(), () -> window.isInstance(current()));
    }

    /**
     * Presses the button with this text in the newest window that shows one.
     */
    private static void press(String text) throws Exception {
        // Waits until the text belongs to a Button, then looks it up again to fire it.
        until("a button " + text, () -> shown(text) instanceof Button);
        act(() -> ((Button) shown(text)).fire());
    }

    /**
     * The visible label or button with this text in the newest window that shows one, or null.
     */
    private static Labeled shown(String text) throws Exception {
        return fx(() -> {
            List<Window> windows = new ArrayList<>(Window.getWindows());
            // Walks the windows from last to first and skips those not showing; lookupAll("*")
            // matches every node in a scene.
            for (int i = windows.size() - 1; i >= 0; i--) {
                for (Node node : windows.get(i).isShowing() ? windows.get(i).getScene().getRoot().lookupAll("*") : Set.<Node>of()) {
                    if (node instanceof Labeled && node.isVisible() && text.equals(((Labeled) node).getText())) {
                        return (Labeled) node;
                    }
                }
            }
            return null;
        });
    }

    /**
     * Waits until the check holds; a check that throws (its window not there yet) does not hold.
     */
    private static void until(String what, Callable<Boolean> check) throws Exception {
        // The deadline is 30 seconds from now. Each check runs on the FX thread, and the loop
        // sleeps 100 ms between attempts.
        long end = System.currentTimeMillis() + 30_000;
        while (!fx(() -> {
            try {
                return check.call();
            } catch (Exception notYet) {
                return false;
            }
        })) {
            // fail throws, ending the wait with the name of what was awaited.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static void act(Step step) throws Exception {
        fx(() -> {
            step.run();
            return null;
        });
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        // Already on the FX thread, the task runs in place; queueing it with runLater and then
        // waiting would block that thread on itself.
        if (Platform.isFxApplicationThread()) {
            future.run();
        } else {
            Platform.runLater(future);
        }
        // Waits at most 30 seconds; an exception from the task comes back wrapped in an
        // ExecutionException.
        return future.get(30, TimeUnit.SECONDS);
    }
}
