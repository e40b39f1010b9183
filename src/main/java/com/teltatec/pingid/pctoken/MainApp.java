/*
 * Starts the desktop token app. main moves the logback file into a per-OS, per-environment folder
 * and registers Bouncy Castle. It then checks for another running instance through a JUnique lock,
 * a cross-VM message and a process-list count, migrates Windows user preferences once, initializes
 * PcTokenSingleton and launches JavaFX. need2CloseApp is the only state main hands to start: when
 * set, start shows an "already running" dialog instead of the UI. logger stays null until main
 * assigns it, so every logging helper must run after that point.
 */
package com.teltatec.pingid.pctoken;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.pctoken.controllers.ControllerHelper;
import com.teltatec.pingid.pctoken.controllers.DialogController;
import com.teltatec.pingid.pctoken.controllers.ProfilesListController;
import com.teltatec.pingid.pctoken.controllers.events.AppToFrontEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.pctoken.secure.Hardware4Win;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.alveria.util.general.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.LoggerFactory;

public class MainApp extends Application
{
    /**
     * Assigned in main only after the log file has been moved, so that the first entries land in
     * the new location.
     */
    private static Logger logger = null;
    private static final String HELVETICA_NEUE_REGULAR = "HelveticaNeueLTStd-Roman.otf";
    private static final String HELVETICA_NEUE_LT = "HelveticaNeueLTStd-Lt.otf";
    private static final String SF_UI_DISPLAY_LIGHT = "sf-ui-display-light.otf";
    private static final String SF_UI_DISPLAY_MEDIUM = "sf-ui-display-medium.otf";
    /**
     * Mac log folder pattern. For example, home "/Users/a" gives "/Users/a/Library/Logs/PingID".
     */
    private static final String MAC_LOG_FORMAT = "%s%sLibrary%sLogs%sPingID";
    /**
     * Windows log folder pattern. The temp dir "C:\Temp" gives "C:\Temp\PingID".
     */
    private static final String WINDOWS_LOG_FORMAT = "%s%sPingID";
    /**
     * JUnique lock id and message channel. Outside production it becomes
     * "<ENV>.com.teltatec.pingid".
     */
    private static final String APPLICATION_ID = "com.teltatec.pingid";
    /**
     * A new instance sends this to the lock holder. The holder replies "ok" while running or
     * "app_closed" while closing.
     */
    private static final String CROSS_VM_MESSAGE = "app_to_front";
    private static final String CROSS_VM_RESPONSE_OK = "ok";
    private static final String CROSS_VM_RESPONSE_APP_CLOSED = "app_closed";
    /**
     * Set in main when more than one "pc-token" process is listed, and read by start to show the
     * dialog and skip the UI.
     */
    private static boolean need2CloseApp = false;

    public static void main(final String[] args)
    {
        try {
            final String osName = System.getProperty("os.name");
            final String userHome = System.getProperty("user.home");
            final String tmpDir = System.getProperty("java.io.tmpdir");
            String applicationId = APPLICATION_ID;
            // Expects the logback config to define a root appender "FILE" that is a
            // RollingFileAppender with a FixedWindowRollingPolicy. If it doesn't, the cast or a
            // null throws, the outer catch logs it, and launch is never reached.
            final RollingFileAppender rollingFileAppender = (RollingFileAppender)((ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT")).getAppender("FILE");
            // The configured name is appended to the new folder below, so a bare name like
            // "app.log" ends up as "<folder>/app.log".
            final String logFileName = rollingFileAppender.getFile();
            String logFilePath = null;
            final Configuration configuration = new PcTokenConfiguration();
            if (osName != null) {
                if (PcTokenDeviceHelper.isMac(osName) && userHome != null) {
                    // Skips adding a separator when the home path already ends with one, so the
                    // path never contains a doubled separator.
                    final String separator = (userHome.trim().endsWith(File.separator) ? "" : File.separator);
                    logFilePath = String.format(MAC_LOG_FORMAT, userHome, separator, File.separator, File.separator);
                }
                else if (PcTokenDeviceHelper.isWindows(osName) && tmpDir != null) {
                    final String separator = (tmpDir.trim().endsWith(File.separator) ? "" : File.separator);
                    logFilePath = String.format(WINDOWS_LOG_FORMAT, tmpDir, separator);
                }
                if (logFilePath != null) {
                    // If reading ENVIRONMENT fails, the base folder and the default lock id are
                    // kept.
                    try {
                        final String environment = configuration.getStringValue("ENVIRONMENT");
                        // Any non-production environment gets its own log subfolder and a prefixed
                        // lock id. For example, "QA" gives ".../PingID/QA" and
                        // "QA.com.teltatec.pingid", so instances of different environments use
                        // separate locks.
                        if (environment != null && !"PRODUCTION".equals(environment)) {
                            logFilePath = String.format("%s%s%s", logFilePath, File.separator, environment);
                            applicationId = String.format("%s.%s", environment, applicationId);
                        }
                    }
                    catch (final Throwable t) {
                        System.out.println("Log file creation FAILED");
                        t.printStackTrace();
                    }
                    final File logFolder = new File(logFilePath);
                    if (!logFolder.exists()) {
                        logFolder.mkdirs();
                    }
                    final String oldLogFile = logFileName;
                    final String newLogFile = String.format("%s%s%s", logFilePath, File.separator, logFileName);
                    // The appender and its rolling policy are stopped while the file is switched
                    // and restarted afterwards, so no output is written during the change.
                    final FixedWindowRollingPolicy rollingPolicy = (FixedWindowRollingPolicy)rollingFileAppender.getRollingPolicy();
                    rollingFileAppender.stop();
                    rollingPolicy.stop();
                    rollingFileAppender.setFile(newLogFile);
                    // Stopping the appender also stopped its triggering policy; the appender does
                    // not start again until that policy runs.
                    rollingFileAppender.getTriggeringPolicy().start();
                    rollingFileAppender.start();
                    rollingPolicy.start();
                    // Removes the file logback first opened at its configured path, now that
                    // output goes to the new folder.
                    new File(oldLogFile).delete();
                }
            }
            logger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(MainApp.class);
            // Registers Bouncy Castle only once, at preference position 3. Providers that were at
            // 3 or later move down one place.
            if (Security.getProvider("BC") == null) {
                Security.insertProviderAt(new BouncyCastleProvider(), 3);
            }
            // True only when JUnique reports the lock as already held, which means another
            // instance may be running.
            if (tryToLockInstance(applicationId)) {
                // set once the other instance's answer (or the process list) has decided what to do
                boolean decisionMade = false;
                try {
                    // Asks the lock holder to come to the front. An "ok" reply ends this process
                    // before launch, so the earlier instance stays alone.
                    final String result = JUnique.sendMessage(applicationId, CROSS_VM_MESSAGE);
                    MainApp.logger.info(String.format("Result of sending message to an other instance: '%s'", result));
                    if (result != null) {
                        if (CROSS_VM_RESPONSE_OK.equals(result)) {
                            decisionMade = true;
                            MainApp.logger.info("Decision: The app already running (default). close this instance");
                            Platform.exit();
                            return;
                        }
                        // The holder is shutting down, so this instance goes on to start normally.
                        if (CROSS_VM_RESPONSE_APP_CLOSED.equals(result)) {
                            decisionMade = true;
                            MainApp.logger.info("Decision: The app will be run. Other instance would be stopped");
                        }
                    }
                }
                catch (final Throwable t) {
                    MainApp.logger.error("Send message to other instance FAILED", t);
                }
                // Reached when there was no reply, an unknown reply or a send failure. The OS
                // process list then decides.
                if (!decisionMade) {
                    String[] command = null;
                    if (PcTokenDeviceHelper.isMac(osName)) {
                        command = new String[] { "ps", "x" };
                    }
                    else if (PcTokenDeviceHelper.isWindows(osName)) {
                        command = new String[] { "tasklist" };
                    }
                    // Counts listing lines that contain "pc-token", including this process. Two
                    // such lines give 2, which marks this start as a duplicate. An OS with no
                    // command gives 0.
                    final int processCount = (command == null) ? 0 : getCountOfRunningProcess(Runtime.getRuntime(), command, "pc-token");
                    if (processCount > 1) {
                        decisionMade = true;
                        MainApp.logger.info("Decision: The app already running (process)");
                        need2CloseApp = true;
                    }
                    // JUnique keeps its lock files under ".junique" in the user's home. The folder
                    // is removed whether or not a duplicate was found.
                    final File file = new File(userHome, ".junique");
                    if (file.exists()) {
                        // File.delete removes only an empty folder, so the lock files inside go first.
                        try (Stream<Path> paths = Files.walk(file.toPath())) {
                            // Reverse order visits deeper paths first, so each folder is empty by
                            // the time it is deleted.
                            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                        } catch (final IOException e) {
                            MainApp.logger.info("DELETE_JUNIQUE_FOLDER failed", e);
                        }
                        final boolean deleted = !file.exists();
                        MainApp.logger.info("DELETE_JUNIQUE_FOLDER deleted=" + deleted);
                    }
                }
                // Second lock attempt after the cleanup. Its result is not checked, so startup
                // continues either way.
                tryToLockInstance(applicationId);
            }
            MainApp.logger.info("verifing if profile mode is used and validating the prefs size");
            // Checked before initialization, because a stored current profile also counts as a
            // completed migration on Windows.
            final boolean isProfile = isProfile();
            if (PcTokenDeviceHelper.isWindows(osName)) {
                // On Windows, preferences move from java.util.prefs into the file-system store
                // once. Both branches then initialize the singleton in file-system mode.
                if (isMigrationComplete(isProfile)) {
                    MainApp.logger.info("Windows OS - migration: completed already");
                    PcTokenSingleton.INSTANCE.init(true, null);
                }
                else {
                    MainApp.logger.info("Windows OS - migration: starting migration");
                    migrateUserPreferencesToFileSystem(configuration);
                    PcTokenSingleton.INSTANCE.init(true, null);
                }
            }
            else {
                PcTokenSingleton.INSTANCE.init(null);
            }
            // Wraps whatever default handler exists, so uncaught throwables are logged and still
            // reach it.
            Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
            // Only a Mac with an authenticating Kerberos proxy gets the JAAS settings.
            // "login.conf" resolves against the working directory. useSubjectCredsOnly=false lets
            // JGSS obtain credentials without a JAAS Subject.
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() && PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRequiresAuth() && ProxyHelper.getProxyAuthenticationType().equals(ProxyHelper.ProxyAuthenticationType.KERBEROS) && PcTokenDeviceHelper.isMac(osName)) {
                try {
                    MainApp.logger.info("attempting to load login.conf");
                    System.setProperty("java.security.auth.login.config", "login.conf");
                    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
                }
                catch (final Throwable t) {
                    MainApp.logger.error("Error loading login.conf", t);
                }
            }
            else {
                MainApp.logger.error("No need to load login.conf");
            }
            ProxyHelper.resolveProxyAutoConfiguration();
            try {
                Thread.sleep(1000L);
            }
            catch (final InterruptedException ex) {}
            // Blocks until the JavaFX app exits, calling init, start and later stop on a new
            // MainApp instance.
            launch(args);
        }
        catch (final Throwable t) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(baos);
            t.printStackTrace(ps);
            final String stackTrace = new String(baos.toByteArray());
            LoggerFactory.getLogger(MainApp.class).warn("Unexpected exception catched : " + t + ", StackTrace=" + stackTrace);
        }
    }
    
    /**
     * Opens the user preferences with the current file-system setting. A non-empty "curpr" entry
     * means a profile is stored.
     */
    private static boolean isProfile() {
        final PcTokenPreferences prefs = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER, PcTokenSingleton.INSTANCE.isFileSystemValue(), null);
        return !StringUtils.isEmpty(prefs.getEntry("curpr", null));
    }
    
    /**
     * A true argument short-circuits. Otherwise the "mgrtncmplt" flag is read from the file-system
     * store, defaulting to false when it has not been written.
     */
    private static boolean isMigrationComplete(final boolean inMemory) {
        if (inMemory) {
            return inMemory;
        }
        final PcTokenPreferences prefs = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER, true, null);
        return prefs.getBooleanEntry("mgrtncmplt", false);
    }
    
    /**
     * Copies each key listed by the old user store, with its value taken from the ENVIRONMENT
     * node, into a map. It then clears the old store and writes every entry to the file-system
     * store. On BackingStoreException the entries gathered so far are still written and the flag
     * is still set.
     */
    private static void migrateUserPreferencesToFileSystem(final Configuration configuration) {
        final HashMap<String, String> tempUserPrefsMap = new HashMap<String, String>();
        final AppPreferences userPreferences = new PcTokenPreferences(configuration, PreferenceRole.USER, null);
        try {
            for (final String key : userPreferences.getPreferences().keys()) {
                tempUserPrefsMap.put(key, Preferences.userNodeForPackage(PcTokenPreferences.class).node(configuration.getStringValue("ENVIRONMENT")).get(key, null));
            }
            userPreferences.clearAll();
            MainApp.logger.info("Windows OS - migration: loaded to memory");
        }
        catch (final BackingStoreException e) {
            MainApp.logger.error("Error during user settings migration caused by ", e);
        }
        final AppPreferences fileSystemPreferences = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER, true, null);
        final Iterator<Map.Entry<String, String>> iterator = tempUserPrefsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            fileSystemPreferences.addEntry(entry.getKey(), entry.getValue());
        }
        MainApp.logger.info("Windows OS - migration: write to file complete");
        // Written last, so a run that stops during copying repeats the migration on the next
        // start.
        fileSystemPreferences.addEntry("mgrtncmplt", true);
    }

    public void start(final Stage primaryStage)
    {
        // Duplicate start: only a dialog is shown. Its OK button exits JavaFX, and none of the app
        // setup below runs.
        if (MainApp.need2CloseApp) {
            MainApp.logger.info("Close this instance");
            final ResourceBundle bundle = ControllerHelper.getResourceBundle();
            final DialogController controller = (DialogController)ControllerHelper.openWindow(null, MainApp.class, ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE, true, StageStyle.DECORATED, true, null, ControllerHelper.WIDNOW_WIDTH_DEFAULT_ALERT_DIALOG, ControllerHelper.WIDNOW_HEIGHT_DEFAULT_ALERT_DIALOG + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), null, false);
            controller.setTitle(null);
            controller.setBody(String.format(bundle.getString("app_is_running_body"), ControllerHelper.getApplicationName()));
            controller.setConfirmButtonText(bundle.getString(ControllerHelper.STRING_OK));
            controller.setOnConfirmClickListener(new Runnable() {
                @Override
                public void run() {
                    Platform.exit();
                }
            });
        }
        else {
            MainApp.logger.info("Start the app");
            final String localLanguage = Locale.getDefault().getLanguage();
            final String thLanguage = Locale.forLanguageTag("th").getLanguage();
            // Thai keeps system fonts. Turkish, Polish, Czech and Hungarian use the SF fonts from
            // tr_fonts. Every other language uses Helvetica.
            if (localLanguage.equals(thLanguage)) {
                MainApp.logger.info("Thai language detected, no custom fonts will be loaded ");
            }
            else if (localLanguage.equals(Locale.forLanguageTag("tr").getLanguage()) || localLanguage.equals(Locale.forLanguageTag("pl").getLanguage()) || localLanguage.equals(Locale.forLanguageTag("cs").getLanguage()) || localLanguage.equals(Locale.forLanguageTag("hu").getLanguage())) {
                MainApp.logger.info("Turkish language detected. Loading custom SanFrancisco fonts");
                loadTrFont(SF_UI_DISPLAY_LIGHT);
                loadTrFont(SF_UI_DISPLAY_MEDIUM);
            }
            else {
                MainApp.logger.info("Loading custom Helvetica fonts");
                loadFont(HELVETICA_NEUE_LT);
                loadFont(HELVETICA_NEUE_REGULAR);
            }
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
                MainApp.logger.info("choose profile");
                final HashSet<String> profiles = PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles();
                // With fewer than two profiles there is nothing to choose. The singleton is
                // re-initialized with the first profile, the in-memory key prefs are refreshed and
                // the default flow opens.
                if (profiles.size() < 2) {
                    PcTokenSingleton.INSTANCE.init(PcTokenSingleton.INSTANCE.isFileSystemValue(), profiles.stream().findFirst().get());
                    InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();
                    ControllerHelper.loadDefaultFlow(primaryStage);
                }
                else {
                    // The chooser window's height grows with the number of profiles.
                    final int height = ProfilesListController.calculateWindowHeight(profiles.size(), StageStyle.DECORATED);
                    ControllerHelper.openWindow(null, getClass(), ControllerHelper.FXML_PROFILES_LIST, false, StageStyle.DECORATED, true, primaryStage, ProfilesListController.WINDOW_WIDTH, height, null, true);
                }
            }
            else {
                ControllerHelper.loadDefaultFlow(primaryStage);
            }
            PcTokenSingleton.INSTANCE.setHostServices(getHostServices());
            // Undone in stop, together with clearing the singleton.
            PcTokenSingleton.INSTANCE.getDeviceHelper().register(this);
            PcTokenSingleton.INSTANCE.saveMainAppInstance(this);
            ControllerHelper.checkForUpdate(primaryStage, getClass(), ControllerHelper.getResourceBundle(), false);
        }
    }

    @Override
    public void stop() throws Exception
    {
        // Shutdown order: unregister from the device helper, drop the saved window position, clear
        // the singleton, then exit JavaFX.
        MainApp.logger.info("Stop the app");
        PcTokenSingleton.INSTANCE.getDeviceHelper().unregister(this);
        ControllerHelper.removeCurrentWindowPosition();
        PcTokenSingleton.INSTANCE.clear();
        Platform.exit();
        super.stop();
    }

    @Override
    public void init() throws Exception
    {
        super.init();
        MainApp.logger.info("Init the app");
    }

    /**
     * Guava EventBus subscriber for UpdateAppEvent.
     */
    @Subscribe
    public void onUpdateEvent(final UpdateAppEvent event)
    {
        // Only the SHOW status marks an update as in progress. Any other status clears the flag.
        final boolean inProgress = UpdateAppEvent.OverlayStatus.SHOW == event.getStatus();
        MainApp.logger.info("Update In progress {}", inProgress);
        PcTokenSingleton.INSTANCE.setIsUpdateInProgress(inProgress);
    }

    /**
     * Loads a font from "/styles/" at size 0.0 so that it is registered with JavaFX. A null result
     * or an exception is logged, and the stream is closed in finally.
     */
    private void loadFont(final String fontFileName)
    {
        InputStream fontContentInputStream = null;
        try {
            fontContentInputStream = getClass().getResourceAsStream("/styles/" + fontFileName);
            final Font font = Font.loadFont(fontContentInputStream, 0.0);
            if (font == null) {
                MainApp.logger.error(String.format("Font %s loading FAILED", fontFileName));
            }
            else {
                MainApp.logger.info(String.format("Font %s is loaded", fontFileName));
            }
        }
        catch (final Throwable t) {
            MainApp.logger.error(String.format("Font %s loading FAILED", fontFileName), t);
        }
        finally {
            if (fontContentInputStream != null) {
                try {
                    fontContentInputStream.close();
                }
                catch (IOException e) {
                    MainApp.logger.error(String.format("Closing of Font File %s FAILED", fontFileName), e);
                }
            }
        }
    }

    /**
     * Same steps as loadFont, but reads from "/styles/tr_fonts/".
     */
    private void loadTrFont(final String fontFileName)
    {
        InputStream fontContentInputStream = null;
        try {
            fontContentInputStream = getClass().getResourceAsStream("/styles/tr_fonts/" + fontFileName);
            final Font font = Font.loadFont(fontContentInputStream, 0.0);
            if (font == null) {
                MainApp.logger.error(String.format("Font %s loading FAILED", fontFileName));
            }
            else {
                MainApp.logger.info(String.format("Font %s is loaded", fontFileName));
            }
        }
        catch (final Throwable t) {
            MainApp.logger.error(String.format("Font %s loading FAILED", fontFileName), t);
        }
        finally {
            if (fontContentInputStream != null) {
                try {
                    fontContentInputStream.close();
                }
                catch (IOException e) {
                    MainApp.logger.error(String.format("Closing of Font File %s FAILED", fontFileName), e);
                }
            }
        }
    }

    /**
     * Sleeps a random 50 to 450 ms in steps of 50, since nextInt(9) gives 0..8, then tries to take
     * the JUnique lock. Returns true only on AlreadyLockedException. Success and any other failure
     * both return false.
     */
    private static boolean tryToLockInstance(final String applicationId)
    {
        boolean runningSuspicios = false;
        try {
            final Random random = new Random(System.currentTimeMillis());
            final int time2Sleep = (1 + random.nextInt(9)) * 50;
            MainApp.logger.info("Start to verify multiple instances. Time to sleep before " + time2Sleep);
            Thread.sleep(time2Sleep);
            // While this instance holds the lock, the handler answers every message sent by later
            // instances.
            JUnique.acquireLock(applicationId, message -> {
                MainApp.logger.info("Message received from other app instance");
                // The reply is "app_closed" while this app is closing and "ok" otherwise.
                final String response = PcTokenSingleton.INSTANCE.isAppClosed() ? CROSS_VM_RESPONSE_APP_CLOSED : CROSS_VM_RESPONSE_OK;
                // The app-to-front event is posted only for the exact message and only while the
                // app is open.
                if (CROSS_VM_MESSAGE.equals(message) && !PcTokenSingleton.INSTANCE.isAppClosed()) {
                    MainApp.logger.info("Send Message APP_TO_FRONT");
                    PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new AppToFrontEvent());
                }
                return response;
            });
            MainApp.logger.info("Run the instance of the app");
        }
        catch (final AlreadyLockedException e) {
            runningSuspicios = true;
            MainApp.logger.info("Suspicios! The app may be running already");
        }
        catch (final Throwable e) {
            MainApp.logger.error("Lock of instance FAILED", e);
        }
        return runningSuspicios;
    }

    /**
     * Runs the command and counts the output lines that contain name, a case-sensitive substring
     * match, with each line counted once. Failure at start gives 0. A failure while reading
     * returns the count so far.
     */
    public static final int getCountOfRunningProcess(final Runtime rt, final String[] command, final String name)
    {
        Process process = null;
        InputStream is = null;
        BufferedReader bfr = null;
        int result = 0;
        try {
            process = rt.exec(command);
            final OutputStream commandInput = process.getOutputStream();
            is = process.getInputStream();
            // Nothing is written to the command, so its input stream is closed right away.
            Hardware4Win.closeStream(commandInput);
            bfr = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = bfr.readLine()) != null) {
                if (line.contains(name)) {
                    ++result;
                    MainApp.logger.info(String.format("Process found in line: %s", line));
                }
            }
        }
        catch (final Throwable t) {
            MainApp.logger.error("Device Parameters NOT received", t);
        }
        finally {
            Hardware4Win.closeStream(is);
        }
        return result;
    }
}
