/*
 * Shows a six-digit one-time code in the window, puts a PIN screen in front of it when a PIN is
 * set and not yet unlocked, and hides the code behind a security overlay after a timeout.
 * initialize builds the PIN handlers and then picks the PIN or OTP layout. A correct PIN leads
 * into loadOtpLayout, which fills the code, starts a one-second timer that later calls
 * applySecureOverlay on the FX thread, and sends a user-info request. The request's callback may
 * rotate the SID, refresh the service list, or switch to the PIN setup window. Event-bus
 * subscribers react to code changes, window closes, unpairing, header failures and update
 * overlays, passing UI work to the FX thread. The busy flag in the preference manager blocks the
 * profile and settings buttons while a SID rotation is pending.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.UserInfoRequest;
import com.alveria.communication.beans.UserInfoResponse;
import com.google.common.eventbus.Subscribe;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.RequestRateLimitingHandler;
import com.teltatec.pingid.communication.BaseCommunicationCallback;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.communication.NetworkException;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.AppToFrontEvent;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OtpIsChangedEvent;
import com.teltatec.pingid.pctoken.controllers.events.SecurityHeaderFailed;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.MaskedTextField;
import com.teltatec.pingid.pin.PinUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.alveria.util.general.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);
    /**
     * Milliseconds before the code is hidden (three minutes). The task checks once a second and
     * needs a strict excess, so the overlay appears at the first tick past 180000 ms, about the
     * 181st second.
     */
    private static final int SECURE_OVERLAY_TIMEOUT = 180000;
    /**
     * Length of the lockout after too many wrong PINs (two minutes), measured from the timestamp
     * stored through lockPincode.
     */
    private static final long PIN_COOLDOWN_TIMEOUT = 120000;
    public static final int WINDOW_WIDTH = 300;
    public static final int WINDOW_HEIGHT = 215;
    /**
     * Extra height of the profile-name row. Windows grow or shrink by exactly this amount whenever
     * the row appears or disappears, and calculateWindowHeight adds it only while the OTP view is
     * reachable in profile mode.
     */
    public static final int PROFILE_NAME_HEIGHT = 31;
    private ResourceBundle resourceBundle;
    @FXML
    private Button settingsButton;
    @FXML
    private Button refreshButton;
    @FXML
    private Button copyButton;
    @FXML
    private Button closeSecurityOverlayButton;
    @FXML
    private HBox otpBox;
    @FXML
    private Label digit1;
    @FXML
    private Label digit2;
    @FXML
    private Label digit3;
    @FXML
    private Label digit4;
    @FXML
    private Label digit5;
    @FXML
    private Label digit6;
    /**
     * Set by startSecureOverlayTimer and set back to null by cancelSecureOverlayTimer, so a second
     * cancel does nothing.
     */
    private Timer timer;
    @FXML
    private Region secureContent;
    @FXML
    private VBox profileNameBox;
    @FXML
    private Region errorOverlay;
    @FXML
    private Region otpSecurityOverlay;
    @FXML
    private Label otpSecurityOverlayTitle;
    @FXML
    private Label otpSecurityOverlayMessage;
    @FXML
    private Region mainPinLayout;
    @FXML
    private Label enterPinSubMessage;
    @FXML
    private Label pinLockedTitle;
    @FXML
    private Region pinCooldownOverlay;
    @FXML
    private Label pinBlockedTitle;
    @FXML
    private Label pinBlockedSubTitle;
    @FXML
    private MaskedTextField pinInput;
    @FXML
    private Region pinErrorBox;
    @FXML
    private Label errorMessage;
    @FXML
    private Button pincodeEnter;
    @FXML
    private Label errorOverlayTitle;
    @FXML
    private Label errorOverlayMessage;
    @FXML
    private Button closeErrorOverlayButton;
    /**
     * Kept in fields so that clear() can drop the references when the home window closes.
     */
    private ChangeListener<String> pinCodeChangeListener = null;
    private EventHandler<KeyEvent> pinCodeOnKeyPressed = null;
    @FXML
    private Region overlay;
    @FXML
    private Label profileNameLabel;
    @FXML
    private HBox otpPane;
    /**
     * The user-info request in flight. It is cancelled if the home window closes, and it is set to
     * null once the callback finishes or the network is missing.
     */
    private CommunicationManager lastCommunicationManager;
    /**
     * The security overlay and the error overlay both use these fields. They hold the most recent
     * animation so that clear() can stop it.
     */
    private FadeTransition fadeOutTransition = null;
    private FadeTransition fadeInTransition = null;
    private SequentialTransition fadeSequentialTransition = null;
    /**
     * errorShown is true while pinErrorBox is visible. shouldShowErrorMessage is a one-shot flag
     * that makes the next text change keep the error visible.
     */
    private boolean errorShown = false;
    private boolean shouldShowErrorMessage = false;
    @FXML
    private Button profileButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.resourceBundle = rb;
        boolean profileMode = PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode();
        // Binding managed to the label's visibility means the name box takes no layout space when
        // the label is hidden outside profile mode.
        profileNameBox.managedProperty().bind((ObservableValue) profileNameLabel.visibleProperty());
        if (profileMode) {
            String currentProfile = PcTokenSingleton.INSTANCE.getPreferenceManager().getCurrentProfile();
            profileNameLabel.setVisible(true);
            profileNameLabel.setPrefHeight(PROFILE_NAME_HEIGHT);
            profileNameLabel.setText(currentProfile);
            otpPane.setPadding(new Insets(8.0, 15.0, 7.0, 15.0));
            // Prefixes the locked title with the profile name. For a profile "Work" this gives
            // "Work [" followed by the localized title and "]".
            pinLockedTitle.setText(String.format("%s [%s]", currentProfile, resourceBundle.getString("pin_locked_title")));
            profileButton.getStyleClass().add("ProfilesButton");
        }
        // Runs in both layouts, because applySecureOverlay can switch to the PIN screen later and
        // relies on the listener and key handler already being attached.
        initializePinLayout();
        // The PIN layout is used only when a PIN exists and has not been unlocked yet. With no
        // PIN, or with the PIN already unlocked, the code is shown right away.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet() && !PcTokenSingleton.INSTANCE.isPinUnlocked()) {
            loadPinLayout();
        } else {
            loadOtpLayout();
        }
    }

    private void initializePinLayout() {
        int pincodeLength = PcTokenSingleton.INSTANCE.getPreferenceManager().getPincodeLength();
        // The field length follows the stored PIN length. The listener below enforces the same
        // limit in case the field itself lets extra characters through.
        pinInput.setMaxlength(pincodeLength);
        this.pinCodeChangeListener = (observable, oldValue, newValue) -> {
            // Longer input is undone by restoring the old text. That setText fires this listener
            // again with the shorter value, which then passes this check.
            if (newValue.length() > pinInput.getMaxLength()) {
                pinInput.setText(oldValue);
                return;
            }
            // Enter is enabled only at the exact length. With a length of 4, "123" keeps it
            // disabled and "1234" enables it.
            pincodeEnter.setDisable(newValue.length() != pinInput.getMaxLength());
            // After showErrorMessage, the clearing setText("") is the first change to arrive here.
            // It uses up the flag and leaves the error box shown, so only the user's next
            // keystroke hides it.
            if (shouldShowErrorMessage) {
                shouldShowErrorMessage = false;
            } else if (errorShown) {
                hideErrorMessage(pinInput);
            }
        };

        this.pinCodeOnKeyPressed = event -> {
            // Pressing Enter submits only when the button is enabled, which means only a
            // full-length PIN is checked.
            if (event.getCode() == KeyCode.ENTER && !pincodeEnter.isDisabled()) {
                doNext();
            }
        };

        String deviceLocal = Locale.getDefault().getLanguage();
        // Only the language part of the default locale is compared. A match adds a separate
        // subtitle style class.
        if (deviceLocal.equals(Locale.forLanguageTag("ja").getLanguage())
                || deviceLocal.equals(Locale.forLanguageTag("ko").getLanguage())
                || deviceLocal.equals(Locale.forLanguageTag("zh").getLanguage())
                || deviceLocal.equals(Locale.forLanguageTag("KR").getLanguage())
                || deviceLocal.equals(Locale.forLanguageTag("CN").getLanguage())) {
            enterPinSubMessage.getStyleClass().add("BodyTextPinSubtitleJaKoCn");
        }

        // For Turkish, Polish and Czech, an alternate "-tr" or "Tr" style class is added to the
        // digits, titles, messages, buttons and PIN field.
        if (deviceLocal.equals(Locale.forLanguageTag("tr").getLanguage()) || deviceLocal.equals(Locale.forLanguageTag("pl").getLanguage())
                || deviceLocal.equals(Locale.forLanguageTag("cs").getLanguage())) {
            digit1.getStyleClass().add("OTPCell-tr");
            digit2.getStyleClass().add("OTPCell-tr");
            digit3.getStyleClass().add("OTPCell-tr");
            digit4.getStyleClass().add("OTPCell-tr");
            digit5.getStyleClass().add("OTPCell-tr");
            digit6.getStyleClass().add("OTPCell-tr");

            errorOverlayTitle.getStyleClass().add("Header1-tr");
            errorOverlayMessage.getStyleClass().add("BodyText-tr");

            otpSecurityOverlayTitle.getStyleClass().add("Header1-tr");
            otpSecurityOverlayMessage.getStyleClass().add("BodyText-tr");

            pinLockedTitle.getStyleClass().add("Header1-tr");
            enterPinSubMessage.getStyleClass().add("BodyTextPinSubtitleTr");
            errorMessage.getStyleClass().add("ErrorMessage-tr");

            pinBlockedTitle.getStyleClass().add("Header1-tr");
            pinBlockedSubTitle.getStyleClass().add("BodyText-tr");

            refreshButton.getStyleClass().add("GrayButtonTr");
            copyButton.getStyleClass().add("GreenButtonTr");
            closeErrorOverlayButton.getStyleClass().add("GreenButtonTr");
            closeSecurityOverlayButton.getStyleClass().add("GreenButtonTr");

            pinInput.getStyleClass().add("text-field-tr");

            pincodeEnter.getStyleClass().add("GreenButtonTr");
        }

        // The listener is attached only after the maximum length is set, so the length check uses
        // the right limit from the first keystroke.
        pinInput.textProperty().addListener(pinCodeChangeListener);
        pinInput.setOnKeyPressed(pinCodeOnKeyPressed);
    }

    private void loadOtpLayout() {
        // The code is filled before the timer starts, so the three-minute timeout counts from the
        // moment a fresh code is shown.
        generateOtp();
        startSecureOverlayTimer();

        // Busy blocks onProfile and onSettings. It is cleared by a successful SID rotation, or
        // when the request fails, throws, finds no network or is refused by the limiter.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isSidRotationRequired()) {
            PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(true);
        }

        // requestUserInfo runs after busy is set. Its failure, limiter and success paths are the
        // ones that clear the flag again.
        ControllerHelper.setFocus(refreshButton);
        requestUserInfo();
    }

    private void loadPinLayout() {
        // Each digit label is replaced with "0", so no real code stays on screen while the PIN
        // layout is up.
        maskOtp();
        // Settings stays hidden while locked. doNext makes it visible again after a correct PIN.
        settingsButton.setVisible(false);
        mainPinLayout.setVisible(true);
        // Puts the cooldown overlay back if a lockout stored in preferences is still running, for
        // example after a restart within two minutes of the lock.
        setCooldownOverlayIfNeeded();
    }

    @FXML
    private void onProfile(ActionEvent event) {
        logger.info("onProfile isBusy value is " + PcTokenSingleton.INSTANCE.getPreferenceManager().isBusy());
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isBusy()) {
            return;
        }
        // The overlay timer stops before another window opens, so it cannot fire
        // applySecureOverlay against this window afterwards.
        cancelSecureOverlayTimer();
        if (
                PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()
        ) {
            ControllerHelper.openManageProfilesWindow();
        } else {
            ControllerHelper.openAddProfileWindow();
        }
    }

    @FXML
    private void onSettings(ActionEvent event) {
        logger.info("onSettings isBusy value is " + PcTokenSingleton.INSTANCE.getPreferenceManager().isBusy());
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isBusy()) {
            return;
        }
        logger.info("Open the settings");
        cancelSecureOverlayTimer();

        // Settings height depends on the number of distinct org aliases. Three cached services
        // with aliases A, A and B give 2, and a null cache gives 0.
        List<UserInfoResponse.UserService> list = ControllerHelper.loadUserServicesFromCache();
        Set<String> orgAliases = new HashSet<>();
        if (list != null) {
            for (UserInfoResponse.UserService service : list) {
                orgAliases.add(service.getOrgAlias());
            }
        }
        Integer calculateWindowHeight = SettingsController.calculateWindowHeight(orgAliases.size(), true, null);
        ControllerHelper.move2window(this, ((Stage) settingsButton.getScene().getWindow()),
                getClass(), ControllerHelper.FXML_SETTINGS, false, StageStyle.DECORATED, true, null,
                SettingsController.calculateWindowWidth(), calculateWindowHeight);
    }

    @FXML
    private void onRefresh(ActionEvent event) {
        logger.info("Refresh OTP");
        // Only the digits change here. The overlay timer keeps its original start time.
        generateOtp();
    }

    @FXML
    private void onOtpSecurityOverlay(ActionEvent event) {
        logger.info("OTP Security Overlay is closed");
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            // Restores the profile row height that applySecureOverlay removed when the overlay
            // appeared.
            settingsButton.getScene().getWindow().setHeight(settingsButton.getScene().getWindow().getHeight() + PROFILE_NAME_HEIGHT);
        }
        changeSecurityOverlayState(false);
        // The timer restarts only after the fade back begins, so the next timeout counts from the
        // moment the overlay is dismissed.
        startSecureOverlayTimer();
    }

    @FXML
    private void onOkClicked(ActionEvent event) {
        doNext();
    }

    private void startSecureOverlayTimer() {
        logger.info("Start Secure Overlay Timer");
        // Each call creates a new Timer thread. The task runs at once and then every 1000 ms, and
        // decides for itself when the timeout has passed.
        timer = new Timer("show-overlay");
        timer.schedule(new ShowSecurityOverlayTask(), 0, 1000);
    }

    private void applySecureOverlay() {
        // With a PIN, the code is replaced, the window shrinks by the profile row, the PIN layout
        // is shown and the in-memory keys are destroyed, so doNext has to succeed again. Without a
        // PIN, the window shrinks, the security overlay fades in and user info is requested again.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {
            generateOtp();
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
                settingsButton.getScene().getWindow().setHeight(settingsButton.getScene().getWindow().getHeight() - PROFILE_NAME_HEIGHT);
            }
            loadPinLayout();
            InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        } else {
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
                settingsButton.getScene().getWindow().setHeight(settingsButton.getScene().getWindow().getHeight() - PROFILE_NAME_HEIGHT);
            }
            changeSecurityOverlayState(true);
            requestUserInfo();
        }
    }

    private void cancelSecureOverlayTimer() {
        logger.info("Stop Secure Overlay Timer");
        // Timer.cancel may be called here from the timer's own thread by ShowSecurityOverlayTask.
        // Errors are logged rather than allowed to stop the overlay switch.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            logger.error("failure to stop timer...", e);
        }
    }

    /**
     * Fades the visible region out over 300 ms, swaps visibility, then fades the other region in
     * over 700 ms, so one switch takes 1 s. Focus goes to the close button when securing and to
     * refresh when unsecuring.
     */
    private void changeSecurityOverlayState(final boolean isSecured) {
        final Region fadeOutObject;
        final Region fadeInObject;
        if (isSecured) {
            fadeOutObject = secureContent;
            fadeInObject = otpSecurityOverlay;
        } else {
            fadeOutObject = otpSecurityOverlay;
            fadeInObject = secureContent;
        }

        fadeOutTransition = new FadeTransition(Duration.millis(300), fadeOutObject);
        fadeOutTransition.setFromValue(1.0);
        fadeOutTransition.setToValue(0.0);
        fadeOutTransition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Visibility is swapped between the two phases, so the incoming region becomes
                // visible only just before its 0-to-1 fade starts.
                fadeOutObject.setVisible(false);
                fadeInObject.setVisible(true);
                if (!isSecured) {
                    refreshButton.requestFocus();
                }
            }
        });

        fadeInTransition = new FadeTransition(Duration.millis(700), fadeInObject);
        fadeInTransition.setFromValue(0.0);
        fadeInTransition.setToValue(1.0);
        fadeInTransition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (isSecured) {
                    closeSecurityOverlayButton.requestFocus();
                } else {
                    refreshButton.requestFocus();
                }
            }
        });

        fadeSequentialTransition = new SequentialTransition(fadeOutTransition, fadeInTransition);
        fadeSequentialTransition.play();
    }

    @Subscribe
    public void onOtpIsChanged(OtpIsChangedEvent event) {
        logger.info("OTP is Changed");

        // Bus events can arrive off the FX thread, so the label update is queued with runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                generateOtp();
            }
        });
    }

    @Subscribe
    public void onCloseWindow(CloseWindowEvent event) {
        logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'", event.getLayoutName(), getClass().getSimpleName());
        // Closing Settings is ignored. Closing Home cancels the request, stops the timer, saves
        // the screen and position, and releases this controller. Closing the alert or confirm
        // dialog hides the dim overlay. Any other layout leaves this window unchanged.
        if (!ControllerHelper.FXML_SETTINGS.equals(event.getLayoutName())) {
            if (ControllerHelper.FXML_HOME.equals(event.getLayoutName())) {
                if (lastCommunicationManager != null) {
                    lastCommunicationManager.setCanceled(true);
                }
                cancelSecureOverlayTimer();
                Stage stage = (Stage) settingsButton.getScene().getWindow();
                ControllerHelper.saveCurrentScreen(stage);
                ControllerHelper.saveLayoutPosition((int) stage.getX(), (int) stage.getY());
                clear();
            } else if (!ControllerHelper.FXML_ALERT_DIALOG.equals(event.getLayoutName()) && !ControllerHelper.FXML_CONFIRM_DIALOG.equals(event.getLayoutName())) {
                if (ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE.equals(event.getLayoutName())) {

                }
            } else {
                overlay.setVisible(false);
            }
        }
    }

    @Subscribe
    public void onDeviceUnpaired(DeviceUnpairedEvent event) {
        // Replaces this window with the unpaired screen, sized by that controller, on the FX
        // thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ControllerHelper.move2window(
                        HomeController.this, (Stage) settingsButton.getScene().getWindow(),
                        getClass(), ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, null,
                        UnpairedController.WIDNOW_WIDTH, UnpairedController.calculateWindowHeight());
            }
        });
    }

    @Subscribe
    public void onSecurityHeaderFailed(SecurityHeaderFailed failed) {
        // UserInfoCallback passes FXML_HOME as its owner, so only failures from this window's own
        // requests raise the alert here.
        if (!ControllerHelper.FXML_HOME.equals(failed.getOwner())) {
            logger.info("Received event SECURITY_HEADER_FAILED, but ignore it (this window is not the owner of the process)");
            return;
        }
        logger.info("Received event SECURITY_HEADER_FAILED");
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The alert is shown over the overlay region of this window, with a single OK
                // button.
                ControllerHelper.displayAlert(
                        (Stage) settingsButton.getScene().getWindow(), HomeController.this.getClass(),
                        overlay, ControllerHelper.FXML_ALERT_DIALOG,
                        resourceBundle.getString("error"), resourceBundle.getString("error_invalid_security_header"),
                        resourceBundle.getString(ControllerHelper.STRING_OK), null, null);
            }
        });
    }

    @Subscribe
    public void onAppToFront(AppToFrontEvent event) {
        logger.info("Event APP_TO_FRONT is catched");

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Stage stage = (Stage) refreshButton.getScene().getWindow();
                // An iconified stage is restored first, because toFront alone does not un-minimize
                // it.
                if (stage.isIconified()) {
                    stage.setIconified(false);
                }
                stage.toFront();
            }
        });
    }

    @FXML
    private void onCopy(ActionEvent event) {
        logger.info("OTP is copied to the clipboard");
        copy2clipboard();
    }

    @Subscribe
    public void onUpdateEvent(final UpdateAppEvent event) {
        // On HIDE, Mac rebuilds the home window, and other systems hide the overlay on the FX
        // thread. SHOW makes the overlay visible on the caller's thread.
        if (UpdateAppEvent.OverlayStatus.HIDE == event.getStatus()) {
            if (PcTokenDeviceHelper.isMac(PcTokenSingleton.INSTANCE.getDeviceHelper().getOsVersion())) {
                reopenWindow();
            } else {
                if (Platform.isFxApplicationThread()) {
                    overlay.setVisible(false);
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            overlay.setVisible(false);
                        }
                    });
                }
            }
        } else if (UpdateAppEvent.OverlayStatus.SHOW == event.getStatus()) {
            overlay.setVisible(true);
        }
    }

    private void reopenWindow() {
        Stage stage = (Stage) settingsButton.getScene().getWindow();
        // The position is saved before the window is rebuilt, so the new home window can open in
        // the same place.
        ControllerHelper.saveLayoutPosition((int) stage.getX(), (int) stage.getY());
        if (Platform.isFxApplicationThread()) {
            ControllerHelper.move2window(HomeController.this, (Stage) refreshButton.getScene().getWindow(),
                    getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, WINDOW_WIDTH, calculateWindowHeight());
        } else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ControllerHelper.move2window(HomeController.this, (Stage) refreshButton.getScene().getWindow(),
                            getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, WINDOW_WIDTH, calculateWindowHeight());
                }
            });
        }
    }

    private void copy2clipboard() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        // Reads the six digit labels in child order. Arrays.toString gives "[1, 2, 3, 4, 5, 6]",
        // and removing commas, brackets and spaces leaves "123456". A masked box copies "000000".
        ObservableList<Node> childrenUnmodifiable = otpBox.getChildrenUnmodifiable();
        int[] otp = new int[6];
        for (int i = 0; i < 6; i++) {
            otp[i] = Integer.parseInt(((Label) childrenUnmodifiable.get(i)).textProperty().getValue());
        }
        content.putString(Arrays.toString(otp).replace(",", "").replace("[", "").replace("]", "").replace(" ", ""));
        clipboard.setContent(content);
    }

    private void generateOtp() {
        // Asks for six digits and writes digit i into the i-th child of otpBox. This expects the
        // first six children to be Labels.
        int[] otp = PcTokenSingleton.INSTANCE.getDeviceHelper().generateOtpStr(6);
        ObservableList<Node> childrenUnmodifiable = otpBox.getChildrenUnmodifiable();

        for (int i = 0; i < 6; i++) {
            ((Label) childrenUnmodifiable.get(i)).textProperty().setValue(String.valueOf(otp[i]));
        }
        otp = new int[6];
    }

    private void maskOtp() {
        ObservableList<Node> childrenUnmodifiable = otpBox.getChildrenUnmodifiable();
        for (int i = 0; i < 6; i++) {
            ((Label) childrenUnmodifiable.get(i)).textProperty().setValue("0");
        }
    }

    public void requestUserInfo() {
        // Request user information from the PingID server
        RequestRateLimitingHandler.getInstance().handleCriticalLimit();
        // handleCriticalLimit runs before the limiter check. When the limiter refuses, no request
        // is sent and no callback runs, so Settings and Profile are freed here.
        if (PcTokenSingleton.INSTANCE.getHomeControllerRequestRateLimiter().canSendUserInfoRequest()) {
            sendRequestUserInfo();
        } else {
            PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(false);
        }
    }

    private void sendRequestUserInfo() {
        logger.info("[flow=USER_INFO] Send request");
        try {
            PcTokenSingleton.INSTANCE.getPreferenceManager().setRequestType("get_user_info");

            UserInfoRequest userInfoRequest = new UserInfoRequest();
            userInfoRequest.setDeviceId(PcTokenSingleton.INSTANCE.getPreferenceManager().getDeviceID());

            UserInfoCallback callback = new UserInfoCallback();
            lastCommunicationManager = createCommunicationManager();
            lastCommunicationManager.sendAsyncRequest(userInfoRequest, new TypeToken<CommonResponse<UserInfoResponse>>() {}
            , callback);
        } catch (NetworkException e) {
            logger.info("[flow=USER_INFO] [result=failed] No network", e);
            lastCommunicationManager = null;
            PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(false);
        }
    }

    private CommunicationManager createCommunicationManager() throws NetworkException {
        return new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(),
                PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getConfiguration(),
                new ApacheCommunicationClient());
    }

    /**
     * Example in profile mode with no PIN required and the code reachable: 215 + 31 + the
     * decorated-style offset. If the PIN is locked or required, the 31 is left out.
     */
    public static Integer calculateWindowHeight() {
        int top10 = 0;
        boolean isProfileMode = PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode();

        if (
                isProfileMode &&
                        (!PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet() || PcTokenSingleton.INSTANCE.isPinUnlocked()) &&
                        !PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeRequired()
        ) {
            top10 += PROFILE_NAME_HEIGHT;
        }

        return WINDOW_HEIGHT + top10 + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED);
    }

    /**
     * A correct PIN clears the lock and the attempt count and opens the OTP layout. A wrong PIN
     * clears the field and either records the failure or starts the lockout.
     */
    private void doNext() {
        if (InMemoryKeySingleton.INSTANCE.checkPin(pinInput.getPin())) {
            // A lock value of 0 means no lockout. setCooldownOverlayIfNeeded skips a zero
            // timestamp.
            PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0);
            PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
            pinInput.clear();
            pinInput.clearPin();
            mainPinLayout.setVisible(false);
            settingsButton.setVisible(true);
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
                // Restores the profile row that the PIN layout went without.
                settingsButton.getScene().getWindow().setHeight(settingsButton.getScene().getWindow().getHeight() + PROFILE_NAME_HEIGHT);
            }
            loadOtpLayout();
        } else {
            pinInput.clear();
            pinInput.clearPin();
            int pinFailedAttempts = PcTokenSingleton.INSTANCE.getPreferenceManager().getPinFailedAttempts();
            // Values out of range are treated as 2, so a corrupt count locks at once. Trace: a
            // stored 0 shows the error and stores 1, 1 stores 2, and 2 starts the lockout, so the
            // third wrong PIN in a row locks.
            if (pinFailedAttempts < 0 || pinFailedAttempts > 2) {
                pinFailedAttempts = 2;
            }
            if (pinFailedAttempts == 2) {
                // The attempt count stays at 2 here. resetCooldown or an expired-lock check sets
                // it back to 0.
                PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(System.currentTimeMillis());
                setCooldownOverlayIfNeeded();
            } else {
                showError(resourceBundle.getString("incorrect_pin_error"), pinInput);
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(pinFailedAttempts + 1);
            }
        }
    }

    private void setCooldownOverlayIfNeeded() {
        // Example: a lock set 30 s ago shows the cooldown overlay and schedules resetCooldown in
        // 90 s. A negative elapsed time, or one of 120 s or more, clears the lock and the attempts
        // instead.
        long lockTimestamp = PcTokenSingleton.INSTANCE.getPreferenceManager().getPincodeLock();
        if (lockTimestamp != 0) {
            logger.info("There was failed pin attempts - check if need to overlay");
            long elapsedTime = System.currentTimeMillis() - lockTimestamp;
            if (elapsedTime >= 0 && elapsedTime < PIN_COOLDOWN_TIMEOUT) {
                pinCooldownOverlay.setVisible(true);
                mainPinLayout.setVisible(false);
                (new Timeline(
                        new KeyFrame(Duration.millis(PIN_COOLDOWN_TIMEOUT - elapsedTime),
                                event -> resetCooldown()))
                ).play();
            } else {
                logger.info("pin-cooldown expired while application was closed");
                PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0);
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
            }
        }
    }

    private void resetCooldown() {
        logger.info("Re-set the cooldown as it is expired");
        // Clears the lock and the attempt count, then returns to an empty PIN entry screen.
        PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0);
        pinCooldownOverlay.setVisible(false);
        mainPinLayout.setVisible(true);
        pinInput.setText("");
        PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
    }


    /**
     * When the field still holds text, the flag is set before setText(""), so the change listener
     * skips hiding the message being shown. An empty field fires no change, so the flag stays clear.
     */
    @Override
    protected void showErrorMessage(String error, TextField currentField) {
        ControllerHelper.showErrorMessage(pinErrorBox, errorMessage, currentField, error);
        // Enter is disabled, since the field is about to be emptied and only a full-length PIN can
        // enable it again.
        pincodeEnter.setDisable(true);
        shouldShowErrorMessage = !pinInput.getText().isEmpty();
        pinInput.setText("");
        // Set after the clearing setText, so the listener call caused by that clear does not treat
        // the error as already shown.
        errorShown = true;
    }

    @Override
    protected void hideErrorMessage(TextField currentField) {
        // Resets the field's text colour to the dark grey used outside the error state.
        currentField.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
        pinErrorBox.setVisible(false);
        errorShown = false;
    }

    private void clear() {
        logger.info("Release objects of HOME screen");
        ((Stage) settingsButton.getScene().getWindow()).setOnCloseRequest(null);

        try {
            // The sequence is stopped first, then the finish handlers are detached, so a pending
            // fade cannot touch controls after release.
            if (fadeSequentialTransition != null) {
                fadeSequentialTransition.stop();
                fadeSequentialTransition = null;
            }
            if (fadeOutTransition != null) {
                fadeOutTransition.setOnFinished(null);
                fadeOutTransition = null;
            }
            if (fadeInTransition != null) {
                fadeInTransition.setOnFinished(null);
                fadeInTransition = null;
            }

            pinCodeChangeListener = null;
            pinCodeOnKeyPressed = null;
        } catch (Throwable e) {
            logger.error("Stop FADE transition FAILED", e);
        }

        resourceBundle = null;
    }

    @FXML
    private void onCloseErrorOverlay(ActionEvent event) {
        logger.info("Error Overlay is closed");
        changeErrorOverlayState(false);
    }

    /**
     * Works like changeErrorOverlayState's security-overlay counterpart, using errorOverlay: a 300
     * ms fade out, a visibility swap, then a 700 ms fade in, with focus on the close button or
     * refresh.
     */
    private void changeErrorOverlayState(final boolean showError) {
        final Region fadeOutObject;
        final Region fadeInObject;
        if (showError) {
            fadeOutObject = secureContent;
            fadeInObject = errorOverlay;
        } else {
            fadeOutObject = errorOverlay;
            fadeInObject = secureContent;
        }
        EventHandler<ActionEvent> fadeOutFinished = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fadeOutObject.setVisible(false);
                fadeInObject.setVisible(true);
                if (!showError) {
                    refreshButton.requestFocus();
                }
            }
        };
        fadeOutTransition = new FadeTransition(Duration.millis(300), fadeOutObject);
        fadeOutTransition.setFromValue(1.0);
        fadeOutTransition.setToValue(0.0);
        fadeOutTransition.setOnFinished(fadeOutFinished);

        EventHandler<ActionEvent> fadeInFinished = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (showError) {
                    closeErrorOverlayButton.requestFocus();
                } else {
                    refreshButton.requestFocus();
                }
            }
        };
        fadeInTransition = new FadeTransition(Duration.millis(700), fadeInObject);
        fadeInTransition.setFromValue(0.0);
        fadeInTransition.setToValue(1.0);
        fadeInTransition.setOnFinished(fadeInFinished);

        fadeSequentialTransition = new SequentialTransition(fadeOutTransition, fadeInTransition);
        fadeSequentialTransition.play();
    }

    /**
     * Each outcome sets lastCommunicationManager to null. Failure and exception always clear busy,
     * while success clears it only when a SID is rotated.
     */
    public class UserInfoCallback extends BaseCommunicationCallback<UserInfoResponse> {

        public UserInfoCallback() {
            super(PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getDeviceHelper(), ControllerHelper.FXML_HOME);
        }

        @Override
        public void onFailure(int reasonCode) {
            super.onFailure(reasonCode);
            logger.info("[flow=USER_INFO] Sending request failed");
            lastCommunicationManager = null;
            logger.info("onFailure busy set to FALSE");
            PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(false);
        }

        @Override
        public void onException(Throwable e) {
            super.onException(e);
            logger.error("[flow=USER_INFO] Sending request failed", e);
            lastCommunicationManager = null;
            PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(false);
        }

        @Override
        protected void handleSuccess(UserInfoResponse response) {
            lastCommunicationManager = null;
            // -27: the server rejected the request because a proxy is in use
            if (response.getResponseStatus() == -27) {
                logger.info("Show error overlay, reason = proxy disallowed");
                ControllerHelper.runOnUIifNeeded(new Runnable() {
                    @Override
                    public void run() {
                        errorOverlayTitle.setText(resourceBundle.getString("proxy_blocked_title"));
                        errorOverlayMessage.setText(resourceBundle.getString("proxy_blocked_subtitle"));
                        changeErrorOverlayState(true);
                    }
                });
            }

            if (response.getResponseStatus() == 0) { // no failures
                // Rotation needs both the required flag and a non-empty encrypted SID. Busy is
                // cleared only inside this branch.
                if (PcTokenSingleton.INSTANCE.getPreferenceManager().isSidRotationRequired()
                        && !StringUtils.isEmpty(response.getEncSid())) {
                    PcTokenSingleton.INSTANCE.getPreferenceManager().rotateSid(response.getEncSid());
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setRequestType("");
                    logger.info("busy set to FALSE");
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setBusy(false);
                    logger.info("isBusy value is " + PcTokenSingleton.INSTANCE.getPreferenceManager().isBusy());
                }
                // Updates the cached services on every successful reply, then checks whether the
                // server's PIN length now differs.
                List<UserInfoResponse.UserService> services = response.getServices();
                ControllerHelper.updateServicesList(services);
                checkIfPinCodeSettingsShouldBeChanged(services);
            }
        }

        /**
         * A length of 0 from the services removes the PIN requirement. Any other change marks a
         * PIN as required with the new length, clears any lockout, and moves to the PIN setup
         * window on the FX thread.
         */
        private void checkIfPinCodeSettingsShouldBeChanged(List<UserInfoResponse.UserService> services) {
            int newPincodeLength = PinUtils.getPinCodeLengthFromUserServices(services);
            if (PinUtils.pinSettingShouldBeChanged(newPincodeLength)) {
                logger.info("pincode length should be adjusted to server requirement");
                // Old keys and the stored PIN are reset first, so no PIN of the old length stays
                // valid.
                InMemoryKeySingleton.INSTANCE.resetKeys();
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeReset();
                if (newPincodeLength == 0) {
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(newPincodeLength);
                } else {
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeRequired();
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(newPincodeLength);
                    PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0);
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
                    if (Platform.isFxApplicationThread()) {
                        ControllerHelper.move2window(HomeController.this, (Stage) refreshButton.getScene().getWindow(),
                                getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null,
                                WINDOW_WIDTH, calculateWindowHeight());
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                ControllerHelper.move2window(HomeController.this, (Stage) refreshButton.getScene().getWindow(),
                                        getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null,
                                        WINDOW_WIDTH, calculateWindowHeight());
                            }
                        });
                    }
                }
            }
        }
    }

    // Delayed action invoked automatically on a background thread, so we can't do
    // updates to the UI directly from here.
    private class ShowSecurityOverlayTask extends TimerTask {
        /**
         * isStopped latches after the first expiry, so the task acts at most once. The start time
         * is taken when startSecureOverlayTimer creates the task.
         */
        private boolean isStopped;
        private long timerStartTime;

        public ShowSecurityOverlayTask() {
            this.timerStartTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // A strict greater-than comparison, so the tick at exactly 180000 ms does not fire.
            boolean timeoutExpired = System.currentTimeMillis() - timerStartTime > SECURE_OVERLAY_TIMEOUT;
            if (!timeoutExpired || isStopped) {
                return;
            }
            isStopped = true;
            // Calling Timer.cancel from inside a task lets this run finish and prevents any
            // further runs.
            cancelSecureOverlayTimer();
            // This runs on the timer thread, so the branch normally queues applySecureOverlay with
            // runLater.
            if (Platform.isFxApplicationThread()) {
                applySecureOverlay();
            } else {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        applySecureOverlay();
                    }
                });
            }
        }
    }
}
