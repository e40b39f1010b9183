/*
 * Runs the settings window of a paired device client on the JavaFX thread. It lists the
 * organizations the device is paired with, pairs a new one from a 12 or 13 digit code, changes the
 * PIN in two steps, renames or deletes profiles, sends logs, and unpairs either the whole device
 * or a single organization. The list is first filled from cached services and then from an
 * asynchronous user-info request, whose callback groups services by organization alias and resizes
 * the window. Network callbacks and @Subscribe handlers may run off the FX thread, so their UI
 * work is posted with Platform.runLater. Shared state includes the last communication manager
 * (cancelled when the window closes), the one tracked dialog, the name of a removed organization
 * waiting for its notice, and a timestamp that a one-second timeline compares against a
 * three-minute idle limit.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.alveria.communication.beans.BaseResponse;
import com.alveria.communication.beans.CommonResponse;
import com.alveria.communication.beans.DeactivateDeviceRequest;
import com.alveria.communication.beans.UserInfoRequest;
import com.alveria.communication.beans.UserInfoResponse;
import com.google.common.eventbus.Subscribe;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.DataExtractorFromQrCode;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.RequestRateLimitingHandler;
import com.teltatec.pingid.communication.BaseCommunicationCallback;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.communication.NetworkException;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.MainApp;
import com.teltatec.pingid.pctoken.OnboardingThread;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.AppToFrontEvent;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingCanceledEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFailedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFinishedSuccessfullyEvent;
import com.teltatec.pingid.pctoken.controllers.events.RemoveOrganizationEvent;
import com.teltatec.pingid.pctoken.controllers.events.SecurityHeaderFailed;
import com.teltatec.pingid.pctoken.controllers.events.SupportIdGenerationEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.pctoken.controllers.events.UserPresentEvent;
import com.teltatec.pingid.pctoken.log.LogReporter;
import com.teltatec.pingid.pctoken.model.OrganizationListItem;
import com.teltatec.pingid.pctoken.model.ServiceItem;
import com.teltatec.pingid.pctoken.model.exceptions.InputValidationException;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.MaskedTextField;
import com.teltatec.pingid.pin.MaskedTextFieldNoPaste;
import com.teltatec.pingid.pin.PinUtils;
import com.teltatec.pingid.pin.PinValidator;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.animation.KeyFrame;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widgets are injected by FXML field name. Listener and handler lambdas are held in fields so that
 * clear() can detach the pairing-code listener and handlers it installed.
 */
public class SettingsController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
    /**
     * Idle limit before the keys are destroyed and the home window is shown: 3 × 60 × 1000 =
     * 180,000 ms, checked once per second by startSecureOverlayTimer.
     */
    private static final int SECURE_OVERLAY_TIMEOUT = 3 * 60 * 1000;

    /**
     * Repeating one-second timeline, created only when a PIN is set; otherwise it stays null,
     * which cancelSecureOverlayTimer checks for.
     */
    private Timeline timeline;

    public static final int WINDOW_WIDTH = 540;
    /**
     * Added to WINDOW_WIDTH by calculateWindowWidth for Russian and French while the app is
     * active: 540 + 100 = 640.
     */
    public static final int WINDOW_WIDTH_RU_EXTRA = 100;

    public static final int WINDOW_HEIGHT = 305;
    /**
     * calculateWindowHeight adds this for an extended window, or subtracts it plus 2 (28 in all)
     * for a compact one that has no organizations.
     */
    public static final int WINDOW_HEIGHT_EXTRA = 26;
    public static final int WINDOW_HEIGHT_EXTRA_2 = 21;
    /**
     * refreshContentUI adds this on Windows and WINDOW_HEIGHT_EXTRA_2 (21) on other systems, on
     * top of the computed height.
     */
    public static final int WINDOW_HEIGHT_EXTRA2_WINDOWS = 38;

    /**
     * Height added per organization row; the PIN and profile section heights are added only when
     * those features are on.
     */
    private static final int ORGANIZATION_CELL_HEIGHT = 69;
    private static final int PIN_SECTION_HEIGHT = 142;
    private static final int PROFILE_SECTION_HEIGHT = 125;

    private static final int BUTTON_LENGTH_FOR_NON_EN_LANG = 230;
    /**
     * Minimum button width for Russian; the Turkish, Polish, Czech and Hungarian branch uses 280 −
     * 80 = 200.
     */
    private static final int BUTTON_LENGTH_FOR_RU_LANG = 280;
    private static final int INPUT_FIELD_WIDTH_FOR_RU_LANG = 200;

    private static final int USER_INFO_REQUEST_LIMIT_PERIOD = 60 * 1000;

    /**
     * Localized strings for this window. Set in initialize, read by listeners and callbacks later,
     * and nulled by clear().
     */
    private ResourceBundle resourceBundle;

    @FXML
    private ListView<OrganizationListItem> organizationsList;

    @FXML
    private Label orgLabel;

    @FXML
    private Label copyright;

    @FXML
    private TextField pairingCode;

    @FXML
    private Button addOrganizationButton;

    @FXML
    private Button settingsButton;

    @FXML
    private Region progress;

    @FXML
    private ImageView progressIcon;

    /**
     * Spinner animation. It is non-null only while waiting, which lets startProgressAnimation skip
     * creating a second one.
     */
    private RotateTransition rotateTransition = null;

    @FXML
    private Region overlay;

    @FXML
    private Region errorBox;

    @FXML
    private Label errorMessage;

    @FXML
    private Region errorBoxStatic;

    @FXML
    private Label errorMessageStatic;

    @FXML
    private Region successBox;

    @FXML
    private Label successMessage;

    @FXML
    private Label version;

    @FXML
    private Button sendLogsButton;

    @FXML
    private Button unpairButton;

    @FXML
    private Button profileButton;

    @FXML
    private GridPane buttonsBox;

    /**
     * Name of an organization the server has removed whose notice is not yet shown.
     * RemoveOrganizationCallback sets it; showDialogOrgRemovedIfNeed reads it and clears it.
     */
    private String removedOrgName;

    @FXML
    private Region titleBox;

    @FXML
    private Label supportId;

    @FXML
    private Label homeMyCompanies;

    @FXML
    private VBox changePinPane;

    @FXML
    private AnchorPane pinChangeBox;

    @FXML
    private Label pinChangeTitle;

    @FXML
    private Label progressText;

    @FXML
    private Label pinChangeSubtitle;

    @FXML
    private HBox pinChangeFirstLayout;

    @FXML
    private HBox pinChangeSecondLayout;

    @FXML
    private MaskedTextField currentPinInput;

    @FXML
    private MaskedTextField newPinInput;

    @FXML
    private MaskedTextFieldNoPaste newPinInputReenter;

    @FXML
    private Button changePinButton;

    @FXML
    private VBox changeProfileNamePane;

    @FXML
    private TextField currentProfileName;

    @FXML
    private Button changeProfileNameButton;

    /**
     * Listener for the current-PIN field. It and the two new-PIN listeners below are rebuilt on
     * each initializePinLayot call.
     */
    @FXML
    private ChangeListener<String> pinCodeChangeListener = null;

    private ChangeListener<String> pinCodeChangeListener1 = null;

    private ChangeListener<String> pinCodeChangeListener2 = null;

    /**
     * Set just before the fields are cleared after a wrong PIN. The current-PIN listener then
     * swallows the resulting empty-text change instead of treating it as fresh input.
     */
    private boolean errorMessageShown = false;

    /**
     * Enter on a PIN field runs doPinValidation, but only while the change button is enabled.
     */
    private EventHandler<KeyEvent> pinCodeOnKeyPressed = null;

    private EventHandler<KeyEvent> pinCodeOnFieldSwitch = null;

    /**
     * True while the static error box is visible; the next accepted edit of the current PIN hides
     * it.
     */
    private boolean pinErrorShown = false;

    /**
     * Manager of the most recent request, kept so that closing the window can mark it cancelled.
     * Each new request replaces it, so only the latest request can be cancelled.
     */
    private CommunicationManager lastCommunicationManager;

    /**
     * Listener listen to change pairing code field
     */
    private ChangeListener<String> pairingCodeChangeListener = null;

    /**
     * Listener listen to change profile name field
     */
    private ChangeListener<String> profileNameChangeListener = null;

    /**
     * Listener listen to enter pressed on pairing field
     */
    private EventHandler<KeyEvent> pairingCodeOnKeyPressed = null;

    /**
     * Callback used to provide controller to listView
     */
    private Callback<ListView<OrganizationListItem>, ListCell<OrganizationListItem>> organizationsListCallback = null;

    /**
     * Used to store references on controllers of all cells
     */
    private List<OrganizationListViewCellController> organizationListViewCellControllers = null;

    /**
     * Dialog that shown now
     */
    private DialogController showedDialog = null;

    /**
     * Start of the current idle period. Resetting it postpones the lock without recreating the
     * timeline.
     */
    private long timerStartTime;

    /**
     * Set by doPinValidation once a new PIN is stored; onChangePinButtonClicked then rebuilds the
     * PIN panel and clears the flag.
     */
    private boolean isPinChangeFinished;

    /**
     * Both values are read from preferences in initialize. currentProfile also follows a rename,
     * so the delete button removes the profile under its new name.
     */
    private boolean isProfileMode = false;

    private String currentProfile;

    /**
     * Initializes the settings form.
     *
     * @param url            The location used to resolve relative paths for the root object, or
     *                       <tt>null</tt> if the location is not known.
     * @param resourceBundle The resources used to localize the root object, or <tt>null</tt> if
     *                       the root object was not localized.
     */
    public void initialize(URL url, ResourceBundle resourceBundle) {
        logger.info("initialize form");

        // Kept for the listeners and callbacks that run after initialize returns.
        this.resourceBundle = resourceBundle;
        // The idle lock only matters when a PIN protects the keys, so the timer starts only in
        // that case.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {
            startSecureOverlayTimer();
        }

        String copyrightFormat = resourceBundle.getString("splash_footer");
        int currentYear = Calendar.getInstance(TimeZone.getTimeZone("America"), Locale.ENGLISH).get(Calendar.YEAR);
        String formattedCopyright = String.format(copyrightFormat, currentYear);
        this.copyright.textProperty().setValue(formattedCopyright);

        // Version name and build number are formatted into the version string. Outside the
        // PRODUCTION environment, the environment value is appended in parentheses.
        String versionText = String.format(resourceBundle.getString("version"), PcTokenSingleton.INSTANCE.getDeviceHelper().getVersionName(), PcTokenSingleton.INSTANCE.getDeviceHelper().getBuildNumber());
        String environment = PcTokenSingleton.INSTANCE.getConfiguration().getStringValue("ENVIRONMENT");
        if (!"PRODUCTION".equals(environment)) {
            versionText = String.format("%s (%s)",versionText,environment);
        }

        // Fills the support ID label now; onSupportIdGenerated refreshes it later.
        updateSupportId();

        version.textProperty().setValue(versionText);

        // Strips spaces and enables Add only for 12 or 13 digits. Any edit that would leave
        // non-digits or more than 13 digits is undone by restoring the old text. Example: pasting
        // "1234 5678 9012" strips to "123456789012" (12 digits), which is valid; the field is then
        // rewritten without spaces, and that setText fires this listener again with an already
        // clean value.
        pairingCodeChangeListener = (observable, oldValue, newValue) -> {
            String rawValue = newValue;
            newValue = newValue.replace(" ", "");

            boolean isDisabled = isPairingKeyNotValid(newValue);
            addOrganizationButton.setDisable(isDisabled);

            // Restoring oldValue re-enters this listener with the old text, so the button state is
            // recomputed for the text that actually stays.
            if (!newValue.matches("\\d*") || newValue.length() > 13) {
                pairingCode.setText(oldValue);
            } else if (!rawValue.equals(newValue)) {
                pairingCode.setText(newValue);
            }
        };

        // Enables rename only when the space-stripped text is non-empty and differs from the
        // active profile name. For example, "Work " against "Work" strips to "Work" and the button
        // stays disabled.
        profileNameChangeListener = (observable, oldValue, newValue) -> {
            String value = newValue.replace(" ", "");
            boolean isDisabled = isProfileNameNotValid(value, PcTokenSingleton.INSTANCE.getCurrentProfile());
            changeProfileNameButton.setDisable(isDisabled);
        };
        // Enter acts like the Add button only while that button is enabled, so an invalid code
        // never starts onboarding.
        pairingCodeOnKeyPressed = event -> {
            if (event.getCode() == KeyCode.ENTER && !addOrganizationButton.isDisabled()) {
                doAddOrganization();
            }
        };

        // Binding managed to visible makes hidden panes take no layout space, which keeps the
        // drawn layout in line with the height formulas.
        changeProfileNamePane.managedProperty().bind(changeProfileNamePane.visibleProperty());
        profileButton.managedProperty().bind(profileButton.visibleProperty());
        // Profile controls appear only in profile mode. The delete-profile button is shown only
        // when more than one profile exists.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            isProfileMode = true;
            currentProfile = PcTokenSingleton.INSTANCE.getPreferenceManager().getCurrentProfile();
            profileButton.setVisible(PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles().size() > 1);
            changeProfileNamePane.setVisible(true);
            currentProfileName.setText(PcTokenSingleton.INSTANCE.getCurrentProfile());
            currentProfileName.textProperty().addListener(profileNameChangeListener);
            // Starts disabled because the field holds the current name, which
            // isProfileNameNotValid rejects.
            changeProfileNameButton.setDisable(true);
        }

        // Each non-empty cell gets a new OrganizationListViewCellController whose node becomes the
        // cell graphic. The controller is also added to the shared list so refreshContentUI and
        // clear() can clear it later. While that list is null, as after clear(), cells show
        // nothing.
        organizationsListCallback = organizationsListView -> new ListCell<OrganizationListItem>() {
            @Override
            protected void updateItem(OrganizationListItem item, boolean empty) {
                super.updateItem(item, empty);

                // Empty or recycled cells drop the style class and graphic, so a reused cell shows
                // no stale organization.
                if (item == null || organizationListViewCellControllers == null) {
                    getStyleClass().remove("OrganizationsListCellStyle");
                    setGraphic(null);
                } else {
                    getStyleClass().add("OrganizationsListCellStyle");
                    OrganizationListViewCellController controller = new OrganizationListViewCellController(item);
                    organizationListViewCellControllers.add(controller);
                    setGraphic(controller.getOrgListItem());
                }
            }
        };

        pairingCode.textProperty().addListener(pairingCodeChangeListener);
        pairingCode.setOnKeyPressed(pairingCodeOnKeyPressed);
        organizationsList.setCellFactory(organizationsListCallback);

        initializePinLayot();

        String language = Locale.getDefault().getLanguage();
        logger.info("language="+language);

        // Widens controls for longer translations. Russian gets 280 for buttons and 200 for the
        // current-PIN input. Turkish, Polish, Czech and Hungarian get 200 plus reduced-text style
        // classes. Any other non-English language gets 230.
        if (language.equals(Locale.forLanguageTag("ru").getLanguage())){
            unpairButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
            sendLogsButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
            profileButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
            sendLogsButton.getStyleClass().add("GrayButtonRu");
            currentPinInput.setMinWidth(INPUT_FIELD_WIDTH_FOR_RU_LANG);
            newPinInputReenter.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
        }
        else if  (language.equals(Locale.forLanguageTag("tr").getLanguage()) || language.equals(Locale.forLanguageTag("pl").getLanguage())
                || language.equals(Locale.forLanguageTag("cs").getLanguage()) || language.equals(Locale.forLanguageTag("hu").getLanguage()))
        {
            unpairButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG - 80);
            sendLogsButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG - 80);
            profileButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG - 80);
            sendLogsButton.getStyleClass().add("GrayButtonTr");
            unpairButton.getStyleClass().add("RedButtonTr");
            // The profile button's style class depends on profile mode, because in profile mode
            // the button deletes a profile.
            if (isProfileMode) {
                profileButton.getStyleClass().add("RedButtonAutoTr");
            } else {
                profileButton.getStyleClass().add("GreenButtonTr");
            }
            homeMyCompanies.getStyleClass().add("Header1-tr");
            pinChangeTitle.getStyleClass().add("Header1-tr");
            pinChangeSubtitle.getStyleClass().add("BodyText-tr");
            copyright.getStyleClass().add("SettingsFooter-tr");
            version.getStyleClass().add("SettingsFooter-tr");
            supportId.getStyleClass().add("SettingsFooter-tr");
            errorMessageStatic.getStyleClass().add("ErrorMessage-tr");
            successMessage.getStyleClass().add("SuccessMessage-tr");
            errorMessage.getStyleClass().add("ErrorMessage-tr");
            pairingCode.getStyleClass().add("text-field-tr");
            currentPinInput.getStyleClass().add("text-field-tr");
            newPinInput.getStyleClass().add("text-field-tr");
            newPinInputReenter.getStyleClass().add("text-field-tr");
            progressText.getStyleClass().add("text-field-tr");

        }
        else if (!language.equals(Locale.ENGLISH.getLanguage())){
            unpairButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
            sendLogsButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
            newPinInputReenter.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
        }

        // Locale.CANADA_FRENCH.getLanguage() is "fr", so this matches every French locale and
        // overrides the 230 width set just above with 280.
        if (language.equals(Locale.CANADA_FRENCH.getLanguage())) {
            sendLogsButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
        }

        // An active app shows cached services at once and then asks the server, subject to the
        // rate limiter. An inactive app drops the send-logs and unpair buttons and shows an empty
        // list.
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive()){
            refreshContentUI(convert2OrganizationListItems(ControllerHelper.loadUserServicesFromCache()));

            requestUserInfo(true);
        }else{
            buttonsBox.getChildren().remove(sendLogsButton);
            buttonsBox.getChildren().remove(unpairButton);

            refreshContentUI(new ArrayList<>());
        }

        ControllerHelper.setFocus(pairingCode);
    }

    /**
     * Builds the change-PIN panel. It runs from initialize and again after each completed change,
     * each time creating fresh listeners and attaching the current-PIN one.
     */
    private void initializePinLayot() {
        changePinPane.managedProperty().bind(changePinPane.visibleProperty());

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {

            logger.info("pin is set, setting-up change pin panel");

            changePinPane.setVisible(true);


            // All three fields are capped at the stored PIN length, and each listener below also
            // reverts any longer value.
            int pinLength = PcTokenSingleton.INSTANCE.getPreferenceManager().getPincodeLength();

            currentPinInput.setMaxlength(pinLength);
            newPinInput.setMaxlength(pinLength);
            newPinInputReenter.setMaxlength(pinLength);


            // Over-long input is reverted. Otherwise the button is enabled only at exactly the PIN
            // length, any static error is hidden, and the text colour is reset from red.
            pinCodeChangeListener = (observable, oldValue, newValue) -> {

                if (newValue.length() > currentPinInput.getMaxLength()) {
                    currentPinInput.setText(oldValue);
                } else if (errorMessageShown) {
                    errorMessageShown = false;
                    return;
                } else {

                    // For a 4-digit PIN, typing the fourth digit enables the button and deleting
                    // one disables it again.
                    changePinButton.setDisable(newValue.length() != currentPinInput.getMaxLength());

                    if (pinErrorShown) {
                        hideErrorMessageNoAnimation();
                    }
                    currentPinInput.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
                }
            };

            // When the new PIN reaches full length it is checked against PinValidator at once. The
            // button needs both new-PIN fields to be full.
            pinCodeChangeListener1 = (observable, oldValue, newValue) -> {
                if (newValue.length() > newPinInput.getMaxLength()) {
                    newPinInput.setText(oldValue);
                } else {
                    newPinInput.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
                    if (newValue.length() == newPinInput.getMaxLength()) {
                        doPinOnTheFlyValidation(newPinInput);
                    }
                    changePinButton.setDisable(newValue.length() != newPinInput.getMaxLength() || newPinInputReenter.getText().length() != newPinInputReenter.getMaxLength());
                }

            };


            // When the re-entry is full, doPinOnTheFlyComparison alone decides the button state.
            // Any shorter re-entry leaves the button disabled.
            pinCodeChangeListener2 = (observable, oldValue, newValue) -> {
                if (newValue.length() > newPinInputReenter.getMaxLength()) {
                    newPinInputReenter.setText(oldValue);
                } else {
                    newPinInputReenter.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
                    if (newValue.length() == newPinInputReenter.getMaxLength()) {
                        doPinOnTheFlyComparison();

                    } else {
                        changePinButton.setDisable(newValue.length() != newPinInputReenter.getMaxLength() || newPinInput.getText().length() != newPinInputReenter.getMaxLength());
                    }

                }
            };

            pinCodeOnKeyPressed = event -> {
                if (event.getCode() == KeyCode.ENTER && !changePinButton.isDisabled()) {
                    doPinValidation();
                }
            };

            // Focus never reaches this field through keyboard traversal.
            currentPinInput.setFocusTraversable(false);
            currentPinInput.textProperty().addListener(pinCodeChangeListener);
            currentPinInput.setOnKeyPressed(pinCodeOnKeyPressed);
        }

        // Repeats the PIN-field sizing, so the rebuilt panel keeps it after a PIN change.
        // Hungarian is absent from this branch, and only Czech widens the re-entry field here.
        String language = Locale.getDefault().getLanguage();
        logger.info("language="+language);

        if (language.equals(Locale.forLanguageTag("ru").getLanguage())) {
            currentPinInput.setMinWidth(INPUT_FIELD_WIDTH_FOR_RU_LANG);
            newPinInputReenter.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
        } else if (language.equals(Locale.forLanguageTag("tr").getLanguage()) || language.equals(Locale.forLanguageTag("pl").getLanguage()) || language.equals(Locale.forLanguageTag("cs").getLanguage())) {
            pinChangeTitle.getStyleClass().add("Header1-tr");
            pinChangeSubtitle.getStyleClass().add("BodyText-tr");
            currentPinInput.getStyleClass().add("text-field-tr");
            newPinInput.getStyleClass().add("text-field-tr");
            newPinInputReenter.getStyleClass().add("text-field-tr");
            if (language.equals(Locale.forLanguageTag("cs").getLanguage())) {
                newPinInputReenter.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
            }
        } else if (!language.equals(Locale.ENGLISH.getLanguage())) {
            newPinInputReenter.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
        }
    }

    /**
     * A valid key has 12 or 13 characters, all digits; callers strip spaces first. For example, 11
     * digits or "12345678901a" are rejected.
     */
    private boolean isPairingKeyNotValid(String newValue) {
        return !newValue.matches("\\d*") || newValue.length() < 12 || newValue.length() > 13;
    }

    /**
     * Rejects an unchanged or empty name; the listener passes the value with spaces removed.
     */
    private boolean isProfileNameNotValid(String newValue, String oldValue) {
        return newValue.equals(oldValue) || newValue.isEmpty();
    }

    /**
     * Wipes every PIN field, both the shown text and the separately held PIN, before leaving. An
     * active app returns home with the PIN marked unlocked; an inactive one goes to the unpaired
     * window.
     */
    @FXML
    private void onBack(ActionEvent actionEvent) {
        logger.info("Back to previous window");

        currentPinInput.clear();
        currentPinInput.clearPin();
        newPinInput.clear();
        newPinInput.clearPin();
        newPinInputReenter.clear();
        newPinInputReenter.clearPin();

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive()){
            PcTokenSingleton.INSTANCE.setIsPinUnlocked(true);
            ControllerHelper.move2window(this, (Stage)copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
        }
        else {
            ControllerHelper.move2window(this, (Stage)copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, null, UnpairedController.WIDNOW_WIDTH, UnpairedController.calculateWindowHeight());
        }
    }

    @FXML
    private void onAddOrganization(ActionEvent actionEvent) {
        doAddOrganization();
    }

    /**
     * Hides any earlier error, shows the spinner and runs onboarding on its own thread. The
     * onboarding event handlers below stop the spinner or move on.
     */
    private void doAddOrganization() {
        logger.info("Add Organization");

        errorBox.setVisible(false);
        changeWaitingState(true);

        String pairingKey = pairingCode.textProperty().getValue();
        new OnboardingThread(pairingKey).start();
    }

    /**
     * Runs the current PIN step. If that step stored a new PIN, pinChangeBox is removed and
     * re-added to its pane and the listeners are rebuilt before the flag is cleared.
     */
    @FXML
    private void onChangePinButtonClicked(ActionEvent actionEvent) {
        doPinValidation();
        if (isPinChangeFinished) {
            changePinPane.getChildren().remove(pinChangeBox);
            changePinPane.getChildren().add(pinChangeBox);
            initializePinLayot();
            isPinChangeFinished = false;
        }
    }

    /**
     * Checks the new PIN, always read from newPinInput, against PinValidator. On failure it shows
     * the too-simple error, sets a subtitle with half the length plus one (6 gives 4, 5 gives 3),
     * and turns the passed field's text red.
     */
    private void doPinOnTheFlyValidation(TextField field) {
        if (!new PinValidator().matchesRequirements(newPinInput.getPin())) {
            String errorMessage = resourceBundle.getString("pin_too_simple_error");
            showError(errorMessage, pairingCode);
            pinChangeSubtitle.setText(String.format(resourceBundle.getString("create_pin_subtitle_extended"), currentPinInput.getMaxLength() / 2 + 1));
            field.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");
        }

        System.gc();
    }

    /**
     * Compares the two new entries ignoring case. A mismatch shows the error, turns the re-entry
     * red and disables the button; a match enables it.
     */
    private void doPinOnTheFlyComparison() {
        if (!newPinInput.getPin().equalsIgnoreCase(newPinInputReenter.getPin())) {
            String errorMessage = resourceBundle.getString("pin_mismatch_error");
            showError(errorMessage, pairingCode);

            newPinInputReenter.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");

            changePinButton.setDisable(true);
        } else {
            changePinButton.setDisable(false);
        }
    }

    private void doPinValidation() {

        // The visible layout selects the step: the first layout checks the current PIN, the second
        // stores the new one.
        if (pinChangeFirstLayout.isVisible()) {
            isPinChangeFinished = false;

            // A correct current PIN switches to the new-PIN layout, attaches the new-PIN listeners
            // and resets the stored failure count to 0.
            if (InMemoryKeySingleton.INSTANCE.checkPin(currentPinInput.getPin())) {
                pinChangeFirstLayout.setVisible(false);
                pinChangeTitle.setText(resourceBundle.getString("new_pin"));
                pinChangeSubtitle.setText(String.format(resourceBundle.getString("create_pin_subtitle"), currentPinInput.getMaxLength()));
                cleanInputs();
                pinChangeSecondLayout.setVisible(true);
                changePinButton.setDisable(true);


                newPinInput.textProperty().addListener(pinCodeChangeListener1);
                newPinInput.setOnKeyPressed(pinCodeOnFieldSwitch);

                newPinInputReenter.textProperty().addListener(pinCodeChangeListener2);
                newPinInputReenter.setOnKeyPressed(pinCodeOnKeyPressed);

                PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);
            } else {
                // The stored count is clamped, so out-of-range values count as the last attempt.
                // Counts 0 and 1 show an error and increment; 2 destroys the keys and locks.
                // Starting from 0, the third wrong PIN in a row locks; a stored −1 or 5 locks on
                // the first.
                int failedAttempts = PcTokenSingleton.INSTANCE.getPreferenceManager().getPinFailedAttempts();
                if (failedAttempts < 0 || failedAttempts > 2) {
                    failedAttempts = 2;
                }

                if (failedAttempts < 2) {
                    showError(resourceBundle.getString("incorrect_pin_error"), pairingCode);
                    errorMessageShown = true;
                    cleanInputs();
                    changePinButton.setDisable(true);
                    PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(failedAttempts + 1);
                } else {
                    // The lock stores the current time, then the home window is shown, either
                    // directly on the FX thread or posted to it.
                    InMemoryKeySingleton.INSTANCE.destroyTheKeys();
                    PcTokenSingleton.INSTANCE.setIsPinUnlocked(false);
                    PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(System.currentTimeMillis());
                    cleanInputs();

                    if (Platform.isFxApplicationThread()) {
                        ControllerHelper.move2window(this, (Stage) changePinButton.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                ControllerHelper.move2window(SettingsController.this, (Stage) changePinButton.getScene().getWindow(), getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
                            }
                        });
                    }
                }

            }
        } else {
            // Both entries must match exactly and satisfy PinValidator before reSetPin stores the
            // new PIN.
            if (newPinInput.getPin().contentEquals(newPinInputReenter.getPin())) {
                if (new PinValidator().matchesRequirements(newPinInput.getPin())) {
                    changePinButton.setDisable(true);
                    pinChangeTitle.setText(resourceBundle.getString("change_pin_title"));
                    pinChangeSubtitle.setText("");
                    InMemoryKeySingleton.INSTANCE.reSetPin(newPinInput.getPin());
                    cleanInputs();

                    showSuccessMessage(resourceBundle.getString("pin_changed"));
                    pinChangeSecondLayout.setVisible(false);
                    pinChangeFirstLayout.setVisible(true);

                    System.gc();
                    // The success message hides after 2500 ms. isPinChangeFinished lets the click
                    // handler rebuild the panel.
                    Timeline oneSecondTimeline = new Timeline(new KeyFrame(Duration.millis(2500), event -> hideSuccessMessage()));
                    oneSecondTimeline.play();

                    isPinChangeFinished = true;
                } else {
                    String errorMessage = resourceBundle.getString("pin_too_simple_error");
                    showError(errorMessage, pairingCode);
                    pinChangeSubtitle.setText(String.format(resourceBundle.getString("create_pin_subtitle_extended"), currentPinInput.getMaxLength() / 2 + 1));

                    newPinInput.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");
                    newPinInputReenter.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");

                    changePinButton.setDisable(true);

                    System.gc();
                }


            } else {
                // Mismatched entries turn both new-PIN fields red and keep the button disabled
                // until the listeners re-enable it.
                showError(resourceBundle.getString("pin_mismatch_error"), pairingCode);

                newPinInput.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");
                newPinInputReenter.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");

                changePinButton.setDisable(true);
            }
        }
    }

    /**
     * Validates the name, then edits the stored profile and makes it current. The singleton is
     * reinitialized for the new name: the app, controller and stage are read before init and set
     * back after it, InMemoryKeySingleton refreshes its user preferences, and the app and
     * controller are registered again with the device helper. A validation failure shows the
     * exception's message at the name field.
     */
    @FXML
    private void onChangeProfileNameButtonClicked() {
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            String currentProfileName = PcTokenSingleton.INSTANCE.getCurrentProfile();
            String newProfileName = this.currentProfileName.getText();
            try {
                PreferenceManager.validateInputs(newProfileName);
                PreferenceManager.validateDublicateProfileName(currentProfileName, newProfileName);

                PcTokenSingleton.INSTANCE.getPreferenceManager().editProfile(currentProfileName, newProfileName);
                PcTokenSingleton.INSTANCE.getPreferenceManager().setCurrentProfile(newProfileName);
                this.currentProfile = newProfileName;

                MainApp app = PcTokenSingleton.INSTANCE.getMainAppInstance();
                BaseController controller = PcTokenSingleton.INSTANCE.getCurrentController();
                Stage stage = PcTokenSingleton.INSTANCE.getCurrentStage();
                PcTokenSingleton.INSTANCE.init(PcTokenSingleton.INSTANCE.isFileSystemValue(), newProfileName);
                InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();
                PcTokenSingleton.INSTANCE.setCurrentStage(stage);
                PcTokenSingleton.INSTANCE.setCurrentController(controller);
                PcTokenSingleton.INSTANCE.getDeviceHelper().register(app);
                PcTokenSingleton.INSTANCE.getDeviceHelper().register(controller);

                showSuccessMessage(resourceBundle.getString("profile_changed_success_message"));
                Timeline oneSecondTimeline = new Timeline(new KeyFrame(Duration.millis(2500), event -> hideSuccessMessage()));
                oneSecondTimeline.play();
            } catch (InputValidationException e) {
                showError(e.getMessage(), this.currentProfileName);
            }
        }
    }

    /**
     * In profile mode this removes the current profile from preferences and opens the profile
     * manager; outside profile mode it does nothing.
     */
    @FXML
    private void onProfileButtonPush(ActionEvent event) {
        if (isProfileMode) {
            PcTokenSingleton.INSTANCE.getPreferenceManager().removeProfile(currentProfile);
            ControllerHelper.openManageProfilesWindow();
        }
    }

    /**
     * Each field needs clear() for its text and clearPin() for the held PIN value. Clearing fires
     * the text listeners with empty values.
     */
    private void cleanInputs() {
        currentPinInput.clear();
        currentPinInput.clearPin();
        newPinInput.clear();
        newPinInput.clearPin();
        newPinInputReenter.clear();
        newPinInputReenter.clearPin();
        System.gc();

    }

    private void showErrorMessageNoAnimation(String message) {
        errorMessageStatic.setText(message);
        errorBoxStatic.setVisible(true);
        pinErrorShown = true;
    }

    /**
     * Empties and hides the static error box and resets pinErrorShown.
     */
    private void hideErrorMessageNoAnimation() {
        errorMessageStatic.setText("");
        errorBoxStatic.setVisible(false);
        pinErrorShown = false;
    }

    /**
     * Runs on the FX thread. If a PIN is now required, it goes to the PIN window. Otherwise it
     * restores the send-logs, unpair and profile buttons when fewer than two children remain,
     * clears the code and fetches user info without the rate check; that callback stops the
     * spinner started by doAddOrganization.
     */
    @Subscribe
    public void onboardingFinishedSuccessfully(OnboardingFinishedSuccessfullyEvent event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {


                if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeRequired()) {
                    ControllerHelper.move2window(SettingsController.this, (Stage) copyright.getScene().getWindow(), getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
                } else {


                    if (buttonsBox.getChildren().size() < 2) {
                        buttonsBox.getChildren().add(sendLogsButton);
                        buttonsBox.getChildren().add(unpairButton);
                        buttonsBox.getChildren().add(profileButton);
                    }
                    pairingCode.setText("");
                    requestUserInfo(false);
                }
            }
        });
    }

    /**
     * Stops the spinner and builds the message from the event's code and description. Code −25 or
     * −27 gets a modal alert, titled from the unsupported_device or proxy_blocked strings, which
     * clears the code when hidden. Any other code, including null, shows the inline error at the
     * code field; the null checks avoid unboxing a missing code.
     */
    @Subscribe
    public void onboardingFailed(OnboardingFailedEvent event) {
        changeWaitingState(false);

        final String errorMessage = ControllerHelper.getErrorMessage(resourceBundle, event.getErrorCode(), event.getErrorDescription());
        final String okButtonText = resourceBundle.getString(ControllerHelper.STRING_OK);

        if (event.getErrorCode() != null && -25 == event.getErrorCode()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, resourceBundle.getString("unsupported_device"), errorMessage, okButtonText, null, new Runnable() {
                        @Override
                        public void run() {
                            pairingCode.setText("");
                        }
                    });
                }
            });
        } else if (event.getErrorCode() != null && -27 == event.getErrorCode()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, resourceBundle.getString("proxy_blocked_title"), resourceBundle.getString("proxy_blocked_subtitle"), okButtonText, null, new Runnable() {
                        @Override
                        public void run() {
                            pairingCode.setText("");
                        }
                    });
                }
            });

        } else {
            showError(errorMessage, pairingCode);
        }
    }

    /**
     * Only stops the spinner; the entered code stays in the field.
     */
    @Subscribe
    public void onboardingCanceled(OnboardingCanceledEvent event) {
        changeWaitingState(false);
    }


    @Subscribe
    public void onUpdateEvent(UpdateAppEvent event) {
        // Shows or hides the modal overlay; any other status leaves it unchanged.
        if (UpdateAppEvent.OverlayStatus.HIDE == event.getStatus()) {
            overlay.setVisible(false);
        } else if (UpdateAppEvent.OverlayStatus.SHOW == event.getStatus()) {
            overlay.setVisible(true);
        }
    }

    @Subscribe
    public void onCloseWindow(CloseWindowEvent event) {
        logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'",event.getLayoutName(),this.getClass().getSimpleName());
        // Closing an alert or confirm dialog hides the overlay, refocuses the code field and moves
        // the pointer to its current position through Robot. It then forgets the tracked dialog so
        // displayAlert may show a new one, and restarts the idle period.
        if (ControllerHelper.FXML_ALERT_DIALOG.equals(event.getLayoutName()) || ControllerHelper.FXML_CONFIRM_DIALOG.equals(event.getLayoutName()) || ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE.equals(event.getLayoutName())) {
            overlay.setVisible(false);
            pairingCode.requestFocus();

            try {
                Point mousePosition = MouseInfo.getPointerInfo().getLocation();
                Robot robot;
                robot = new Robot();
                robot.mouseMove((int) mousePosition.getX(), (int) mousePosition.getY());
            } catch (AWTException e) {
                // mouse position refresh is optional
            }

            showedDialog = null;
            restartSecureOverlayTimer();
        }else if (ControllerHelper.FXML_SETTINGS.equals(event.getLayoutName())) {
            if (lastCommunicationManager != null) {
                lastCommunicationManager.setCanceled(true);
            }
            stopProgressAnimation();
            clear();
            cancelSecureOverlayTimer();
            cancelHideErrorTimer();

        }
    }

    @Subscribe
    public void onUserPresent(UserPresentEvent event) {
        // Any user-presence event restarts the idle period without recreating the timeline.
        restartSecureOverlayTimer();
    }

    @Subscribe
    public void onAppToFront(AppToFrontEvent event) {
        logger.info("Event APP_TO_FRONT is catched");
        // Restores a minimized window before bringing it to the front.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Stage window = (Stage) overlay.getScene().getWindow();

                if (window.isIconified()) {
                    window.setIconified(false);
                }

                window.toFront();
            }
        });
    }

    @FXML
    private void onSendLogs(ActionEvent actionEvent) {
        logger.info("Send Logs");

        // The data centre is taken from preferences, then from the entered code, and falls back to
        // DataCenter.US when neither yields one.
        DataCenter dataCenter = PcTokenSingleton.INSTANCE.getPreferenceManager().getDataCenter();
        String key = pairingCode.textProperty().getValue();
        if (dataCenter == null) {
            dataCenter = DataExtractorFromQrCode.getDataCenterFromActivationCode(key);
            if (dataCenter == null) {
                dataCenter = DataCenter.US;
            }
        }

        // A code that is not a valid pairing key is sent as null.
        if (isPairingKeyNotValid(key)) {
            key = null;
        }

        changeWaitingState(true);

        new LogReporter().sendLogToServer(dataCenter, key, true, new LogReporter.Executor() {
            @Override
            public void execute(LogReporter.SendStatus status, String errorMessage) {
                // These defaults cover every status not handled below: a failure message under the
                // send-logs title with an OK button.
                String title = "settings_send_logs";
                String message = "send_log_failed";
                String okButtonText = ControllerHelper.STRING_OK;
                switch (status) {
                    case NO_NETWORK:
                        title = ControllerHelper.STRING_SERVER_IS_UNREACHABLE_DIALOG_TITLE;
                        message = ControllerHelper.STRING_NO_NETWORK_DIALOG_BODY;
                        break;
                    case SENT:
                        message = ControllerHelper.STRING_SEND_LOGS_SUCCESSFULLY_DIALOG_BODY;
                        okButtonText = ControllerHelper.STRING_DONE;
                        break;
                    // An unpaired device is deactivated with no dialog, so nothing further happens
                    // here.
                    case DEVICE_UNPAIRED:
                        deviceDeactivated();
                        return;

                }

                // Keys are turned into text before posting. The anonymous Runnable stores them
                // through init() and nulls its fields after the alert is shown.
                title = (title != null) ? resourceBundle.getString(title) : null;
                message = (message != null) ? resourceBundle.getString(message) : null;
                okButtonText = resourceBundle.getString(okButtonText);

                Platform.runLater(new Runnable() {
                    private String title;
                    private String message;
                    private String okButtonText;

                    @Override
                    public void run() {
                        SettingsController.this.changeWaitingState(false);

                        displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, title, message, okButtonText, null, null);

                        this.title = null;
                        this.message = null;
                        this.okButtonText = null;
                    }

                    private Runnable init(String title, String message, String okButtonText) {
                        this.title = title;
                        this.message = message;
                        this.okButtonText = okButtonText;
                        return this;
                    }
                }.init(title, message, okButtonText));
            }
        });
    }

    @FXML
    private void onUnpair(ActionEvent actionEvent) {
        logger.info("Unpair device. Show a confirm dialog");

        // The confirm dialog's runnable calls doUnpair with no alias, which means deactivating the
        // whole device.
        String title = resourceBundle.getString(ControllerHelper.STRING_UNPAIR_DIALOG_TITLE);
        String message = resourceBundle.getString(ControllerHelper.STRING_UNPAIR_DIALOG_BODY);
        String dialogButton = resourceBundle.getString(ControllerHelper.STRING_UNPAIR_DIALOG_CONFIRM);
        String cancelButton = resourceBundle.getString(ControllerHelper.STRING_CANCEL);
        ControllerHelper.displayAlert((Stage) copyright.getScene().getWindow(), this.getClass(), overlay, ControllerHelper.FXML_CONFIRM_DIALOG, title, message, dialogButton, cancelButton, new Runnable() {
            @Override
            public void run() {
                doUnpair(null, null);
            }
        });
    }

    private void showSuccessMessage(String message) {
        ControllerHelper.showSuccessMessage(successBox, successMessage, message);
    }

    private void hideSuccessMessage() {
        ControllerHelper.hideSuccessMessage(successBox);
    }

    @Override
    protected void showErrorMessage(String message, TextField field) {
        // Maps the base class hook to the animated error box next to the given field.
        ControllerHelper.showErrorMessage(errorBox, errorMessage, field, message);
    }

    @Override
    protected void hideErrorMessage(TextField field) {
        ControllerHelper.hideErrorMessage(errorBox, field);
    }

    /**
     * handleCriticalLimit always runs first. With needCheckRate the request goes out only when the
     * limiter allows it; without it, it always goes out, so the condition reduces to
     * !needCheckRate || canSendUserInfoRequest().
     */
    public void requestUserInfo(boolean needCheckRate) {
        RequestRateLimitingHandler.getInstance().handleCriticalLimit();
        if ((needCheckRate && PcTokenSingleton.INSTANCE.getSettingsControllerRequestRateLimiter().canSendUserInfoRequest()) || !needCheckRate) {
            sendRequestInfo();
        }
    }

    /**
     * Sends the device ID asynchronously and routes the reply to UserInfoCallback. A
     * NetworkException while building the manager or sending is only logged.
     */
    private void sendRequestInfo(){
        logger.info("[flow=USER_INFO] Send request");

        try {
            UserInfoRequest userInfoRequest = new UserInfoRequest();
            userInfoRequest.setDeviceId(PcTokenSingleton.INSTANCE.getPreferenceManager().getDeviceID());

            UserInfoCallback callback = new UserInfoCallback();
            lastCommunicationManager = createCommunicationManager();
            lastCommunicationManager.sendAsyncRequest(userInfoRequest, new TypeToken<CommonResponse<UserInfoResponse>>() {
            }, callback);
        } catch (NetworkException e) {
            logger.error("[flow=USER_INFO] [result=failed] No network", e);
        }
    }

    /**
     * A null orgAlias deactivates the device and is handled by DeactivateDeviceCallback. A
     * non-null alias removes only that organization and is handled by RemoveOrganizationCallback,
     * which keeps the name for the later notice.
     */
    private void doUnpair(String orgAlias, String orgName) {
        try {
            changeWaitingState(true);

            DeactivateDeviceRequest request = new DeactivateDeviceRequest();
            request.setDeviceId(PcTokenSingleton.INSTANCE.getPreferenceManager().getDeviceID());
            request.setOrgAlias(orgAlias);
            // Cleared at the start; only a successful organization removal sets it again, which
            // decides how onDeviceUnpaired reacts.
            removedOrgName = null;

            BaseCommunicationCallback<BaseResponse> callback;
            if (orgAlias == null) {
                callback = new DeactivateDeviceCallback();
            } else {
                callback = new RemoveOrganizationCallback(orgAlias, orgName);
            }

            lastCommunicationManager = createCommunicationManager();

            lastCommunicationManager.sendAsyncRequest(request, new TypeToken<CommonResponse<BaseResponse>>() {
            }, callback);
        } catch (NetworkException e) {
            logger.error(String.format("[flow=DEACTIVATE] [result=failed] No network [eMsg=%s]", e.getMessage()), e);
            // If the manager cannot be built, an organization removal gets the no-network alert. A
            // device unpair gets the NO_NETWORK confirm dialog, which can still deactivate
            // locally.
            if (orgAlias != null) {
                showAlertMessageIfNoNetwork();
            } else {
                showAlertMessageIfFail(SendingState.NO_NETWORK);
            }
        }
    }

    /**
     * Tracks at most one dialog. An ephemeral alert is dropped while another is showing; otherwise
     * the current dialog is closed and replaced. For example, a security-header alert over an open
     * error alert is skipped, while a send-logs result replaces it. Calls that go straight to
     * ControllerHelper.displayAlert are not tracked here.
     */
    private void displayAlert(boolean isEphemeral, final Stage stage, final Class clazz, final Region overlay, final String layout, final String title, final String message, final String OKButtonText, final String cancelButtonText, final Runnable onHide) {
        if (isEphemeral && showedDialog != null) {
            return;
        }

        if (showedDialog != null) {
            showedDialog.closeDialog();
            showedDialog = null;
        }
        showedDialog = ControllerHelper.displayAlert(stage, clazz, overlay, layout, title, message, OKButtonText, cancelButtonText, onHide);
    }

    /**
     * showAlertMessageIfFailUI treats NO_NETWORK specially and every other value alike.
     */
    private enum SendingState {
        NO_NETWORK, NOT_SENT, ERROR, SENT
    }

    /**
     * Posts the unpair failure alert to the FX thread; the callbacks that use it may run
     * elsewhere.
     */
    private void showAlertMessageIfFail(final SendingState sendingState) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showAlertMessageIfFailUI(sendingState);
            }
        });
    }

    /**
     * Stops the spinner and shows an inline error at the code field, on the FX thread.
     */
    private void showErrorMessageIfFail(final String errorMessage) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                changeWaitingState(false);
                showError(errorMessage, pairingCode);
            }
        });
    }

    private void showAlertMessageIfNoNetwork() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                changeWaitingState(false);
                displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG,
                        resourceBundle.getString(ControllerHelper.STRING_UNPAIR_OFFLINE_DIALOG_TITLE),
                        resourceBundle.getString(ControllerHelper.STRING_NO_NETWORK_DIALOG_BODY),
                        resourceBundle.getString(ControllerHelper.STRING_OK), null, null);
            }
        });
    }

    /**
     * The default is an OK-only unpair error. NO_NETWORK switches to a confirm dialog with
     * Continue and Cancel. In both cases the dialog's hide action deactivates the device locally.
     */
    private void showAlertMessageIfFailUI(final SendingState sendingState) {
        changeWaitingState(false);

        String title = ControllerHelper.STRING_UNPAIR_DIALOG_TITLE;
        String subTitle = ControllerHelper.STRING_UNPAIR_ERROR_DIALOG_BODY;
        String alertLayout = ControllerHelper.FXML_ALERT_DIALOG;
        String buttonOkText = resourceBundle.getString(ControllerHelper.STRING_OK);
        String buttonCancelText = null;

        Runnable runAfter = new Runnable() {
            @Override
            public void run() {
                deviceDeactivated();
            }
        };

        if (SendingState.NO_NETWORK == sendingState) {
            title = ControllerHelper.STRING_UNPAIR_OFFLINE_DIALOG_TITLE;
            subTitle = ControllerHelper.STRING_UNPAIR_OFFLINE_DIALOG_BODY;
            alertLayout = ControllerHelper.FXML_CONFIRM_DIALOG;
            buttonOkText = resourceBundle.getString(ControllerHelper.STRING_CONTINUE);
            buttonCancelText = resourceBundle.getString(ControllerHelper.STRING_CANCEL);
        }
        String finalButtonCancelText = buttonCancelText;
        displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, alertLayout, resourceBundle.getString(title), resourceBundle.getString(subTitle), buttonOkText, finalButtonCancelText, runAfter);
    }

    /**
     * Local deactivation is posted to the FX thread whichever thread calls this.
     */
    private void deviceDeactivated() {
        logger.info("[flow=DEACTIVATE] Device deactivated!");

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                PcTokenSingleton.INSTANCE.getDeviceHelper().deactivateDevice(true);
            }
        });
    }

    @Subscribe
    public void onDeviceUnpaired(DeviceUnpairedEvent event) {
        // With no removal pending, an unpaired device goes straight to the unpaired window.
        // Otherwise the removal notice is shown first, and the window change happens once the
        // notice is hidden.
        if (removedOrgName == null) {
            move2unpairState();
        } else {
            showDialogOrgRemovedIfNeed(true);
        }
    }

    /**
     * Returns early when no removal is pending. The anonymous Runnable captures the flag through
     * init(), so only the unpaired case moves to the unpaired window after the notice.
     */
    private void showDialogOrgRemovedIfNeed(final boolean deviceUnpaired) {
        if (removedOrgName == null) {
            return;
        }

        Runnable runAfter = new Runnable() {

            private boolean deviceUnpaired;

            @Override
            public void run() {
                if (deviceUnpaired) {
                    move2unpairState();
                }
            }

            private Runnable init(boolean deviceUnpaired) {
                this.deviceUnpaired = deviceUnpaired;
                return this;
            }
        }.init(deviceUnpaired);

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                changeWaitingState(false);

                final String title = resourceBundle.getString(ControllerHelper.STRING_REMOVE_ORG_DIALOG_TITLE);
                final String message = resourceBundle.getString(ControllerHelper.STRING_REMOVE_ORG_DIALOG_BODY);
                final String dialogButton = resourceBundle.getString(ControllerHelper.STRING_OK);

                String formattedMessage = String.format(message, removedOrgName);
                // Cleared on the FX thread right after the message is formatted, so the notice is
                // shown once.
                removedOrgName = null;
                ControllerHelper.displayAlert((Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, title, formattedMessage, dialogButton, null, runAfter);
            }
        });
    }

    /**
     * Always posted to the FX thread, because the event and callback paths may run elsewhere.
     */
    private void move2unpairState() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ControllerHelper.move2window(SettingsController.this, (Stage) copyright.getScene().getWindow(), getClass(), ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, null, UnpairedController.WIDNOW_WIDTH, UnpairedController.calculateWindowHeight());
            }
        });
    }

    @Subscribe
    public void onRemoveOrganization(final RemoveOrganizationEvent event) {
        //show remove organization dialog
        String strTitle = resourceBundle.getString("remove_company_remove");
        String strMessage = resourceBundle.getString("remove_company_confirm_message");
        String strMessageFormatted = String.format(strMessage, event.getOrgName());

        String adoptButtonName = resourceBundle.getString("remove_company_confirm_remove");
        String abandonButtonName = resourceBundle.getString(ControllerHelper.STRING_CANCEL);
        // Confirming removes only this organization, by passing its alias and name to doUnpair.
        ControllerHelper.displayAlert((Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_CONFIRM_DIALOG, strTitle, strMessageFormatted, adoptButtonName, abandonButtonName, new Runnable() {
            @Override
            public void run() {
                doUnpair(event.getOrgAlias(), event.getOrgName());
            }
        });
    }

    @Subscribe
    public void onSecurityHeaderFailed(SecurityHeaderFailed event) {
        // The callbacks here are built with FXML_SETTINGS as owner; events from any other owner
        // are ignored.
        if (!ControllerHelper.FXML_SETTINGS.equals(event.getOwner())) {
            logger.info("Received event SECURITY_HEADER_FAILED, but ignore it (this window is not the owner of the process)");
            return;
        }

        logger.info("Received event SECURITY_HEADER_FAILED");

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Marked ephemeral so it never replaces a dialog that is already open.
                boolean isEphemeral = true;
                displayAlert(isEphemeral, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG,
                        resourceBundle.getString("error"),
                        resourceBundle.getString("error_invalid_security_header"),
                        resourceBundle.getString(ControllerHelper.STRING_OK), null, null);
            }
        });

    }

    @Subscribe
    public void onSupportIdGenerated(SupportIdGenerationEvent event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateSupportId();
            }
        });
    }

    /**
     * Creates a fresh manager with an Apache HTTP client for each request; a NetworkException is
     * left to the caller.
     */
    private CommunicationManager createCommunicationManager() throws NetworkException {
        return new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(), PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getConfiguration(), new ApacheCommunicationClient());
    }

    /**
     * Groups services into one item per organization alias, creating the item from the first
     * service seen for that alias and appending every service's name and logo to it. Example:
     * services A1 and A2 of alias "a" and B1 of alias "b" give two items, with two and one
     * services.
     */
    private List<OrganizationListItem> convert2OrganizationListItems(List<UserInfoResponse.UserService> services) {
        Map<String, OrganizationListItem> orgAliases = new HashMap<>();
        if (services != null) {
            for (UserInfoResponse.UserService service : services) {
                OrganizationListItem orgItem = orgAliases.get(service.getOrgAlias());

                if (orgItem == null) {
                    String orgLogo = service.getOrgLogo();
                    // The literal text "null", in any letter case, is treated as no logo; the icon
                    // below is handled the same way.
                    if (orgLogo != null && orgLogo.equalsIgnoreCase("null")) {
                        orgLogo = null;
                    }
                    String orgIcon = service.getOrgIcon();
                    if (orgIcon != null && orgIcon.equalsIgnoreCase("null")) {
                        orgIcon = null;
                    }

                    orgItem = new OrganizationListItem(service.getOrgAlias(), service.getOrgName(), orgLogo, orgIcon);
                    orgAliases.put(service.getOrgAlias(), orgItem);
                }

                ServiceItem serviceItem = new ServiceItem();
                serviceItem.setSpName(service.getSpName());
                serviceItem.setSpLogo(service.getSpLogo());
                orgItem.getServices().add(serviceItem);
            }
        }

        // Order follows the HashMap, not the order of the services.
        return new ArrayList<OrganizationListItem>(orgAliases.values());
    }

    private void refreshContentUI(List<OrganizationListItem> organizations) {

        // Window and list heights are adjusted only for up to three organizations; with more, the
        // earlier sizes stay.
        if (organizations.size() <= 3) {

            // For example, 2 organizations × 69 gives a preferred list height of 138.
            int windowHeightExtra = organizations.size() * ORGANIZATION_CELL_HEIGHT;

            Stage window;
            Scene scene = organizationsList.getScene();
            if (scene != null && scene.getWindow() != null) {
                window = (Stage) scene.getWindow();

                // Adjust the window size:
                int height = calculateWindowHeight(organizations.size(), true, StageStyle.DECORATED).intValue();
                if (PcTokenDeviceHelper.isWindows(System.getProperty("os.name"))) {
                    height = height + WINDOW_HEIGHT_EXTRA2_WINDOWS;
                } else {
                    height = height + WINDOW_HEIGHT_EXTRA_2;
                }

                window.setMinHeight(height);
                window.setMaxHeight(height);
            }

            organizationsList.setPrefHeight(windowHeightExtra);
        }

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive()){
            Scene scene = organizationsList.getScene();
            if (scene != null && scene.getWindow() != null) {
                ((Stage) scene.getWindow()).setMinWidth(calculateWindowWidth());
            }
        }

        // Old cell controllers are cleared and a fresh list is created before setItems, so cells
        // built for the new items register in the new list.
        if (organizationListViewCellControllers != null) {
            for (OrganizationListViewCellController orgListController : organizationListViewCellControllers) {
                orgListController.clear();
            }

            organizationListViewCellControllers = null;
        }

        organizationListViewCellControllers = new ArrayList<>(organizations.size());
        ObservableList items = FXCollections.observableList(organizations);
        logger.info("Services list should be refreshed");
        organizationsList.setItems(items);
    }

    /**
     * Russian or any French locale widens the window only while the app is active: 640 instead of
     * 540.
     */
    static Integer calculateWindowWidth() {
        String language = Locale.getDefault().getLanguage();

        if ((language.equals(Locale.forLanguageTag("ru").getLanguage()) || language.equals(Locale.CANADA_FRENCH.getLanguage()))
                && (PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive())) {
            return WINDOW_WIDTH + WINDOW_WIDTH_RU_EXTRA;
        } else {
            return WINDOW_WIDTH;
        }
    }

    /**
     * Sums the base height, the organization rows, the PIN and profile sections, and the
     * decorated-stage offset from ControllerHelper. Example: 2 organizations with a PIN and no
     * profiles give 305 + 26 + 138 + 142 = 611 plus the offset. No organizations, compact, no PIN
     * or profile give 305 − 28 = 277 plus the offset.
     */
    static Integer calculateWindowHeight(int orgItemsCount, boolean isExtended, StageStyle stageStyle) {
        String os = System.getProperty("os.name");
        int windowHeight = 0;
        int pinLayoutHeight = 0;
        int profileLayoutHeight = 0;

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {
            pinLayoutHeight = PIN_SECTION_HEIGHT;
        }

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            profileLayoutHeight = PROFILE_SECTION_HEIGHT;
        }

        windowHeight += ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED, true);

        if (orgItemsCount < 1) {
            return WINDOW_HEIGHT + ((isExtended) ? WINDOW_HEIGHT_EXTRA : -(WINDOW_HEIGHT_EXTRA + 2)) + windowHeight + pinLayoutHeight + profileLayoutHeight;
        } else {
            return WINDOW_HEIGHT + WINDOW_HEIGHT_EXTRA + ORGANIZATION_CELL_HEIGHT * orgItemsCount + windowHeight + pinLayoutHeight + profileLayoutHeight;
        }
    }

    /**
     * Waiting disables the settings button and shows the rotating progress region; leaving the
     * waiting state reverses both.
     */
    private void changeWaitingState(boolean isWait) {
        settingsButton.disableProperty().set(isWait);

        progress.setVisible(isWait);
        if (isWait) {
            startProgressAnimation();
        } else {
            stopProgressAnimation();
        }
    }

    /**
     * One full turn every 1500 ms, repeated until stopProgressAnimation. It is not restarted while
     * one is already running.
     */
    private void startProgressAnimation() {
        if (rotateTransition == null) {
            rotateTransition = new RotateTransition(Duration.millis(1500), progressIcon);
            rotateTransition.setCycleCount(RotateTransition.INDEFINITE);
            rotateTransition.setFromAngle(0);
            rotateTransition.setToAngle(360);
            rotateTransition.play();
        }
    }

    private void stopProgressAnimation() {
        if (rotateTransition != null) {
            rotateTransition.stop();
            rotateTransition = null;
        }
    }

    //free gc objects
    private void clear() {
        // Removes the close-request handler, clears the cell controllers, detaches the pairing
        // listener, key handler, cell factory and the mouse handlers on the title box, and drops
        // the bundle and manager references.
        logger.info("Release objects of SETTINGS screen");

        Stage stage = ((Stage) settingsButton.getScene().getWindow());
        stage.setOnCloseRequest(null);

        if (organizationListViewCellControllers != null) {
            for (OrganizationListViewCellController orgListController : organizationListViewCellControllers) {
                orgListController.clear();
            }

            organizationListViewCellControllers = null;
        }

        pairingCode.textProperty().removeListener(pairingCodeChangeListener);
        pairingCode.setOnKeyPressed(null);

        organizationsList.setCellFactory(null);

        titleBox.setOnMousePressed(null);
        titleBox.setOnMouseDragged(null);

        resourceBundle = null;
        lastCommunicationManager = null;
    }

    /**
     * Only moves the start time, so the running timeline measures idle time from now.
     */
    private void restartSecureOverlayTimer() {
        timerStartTime = System.currentTimeMillis();
    }

    private void cancelSecureOverlayTimer() {
        logger.info("Stop Secure Overlay Timer in settings");
        if (timeline != null)
            timeline.stop();
    }

    /**
     * Checks once per second rather than scheduling a single delay, so restarts only need to
     * update timerStartTime.
     */
    private void startSecureOverlayTimer() {
        timerStartTime = System.currentTimeMillis();
        logger.info("Start secure overlay timer on settings screen");
        timeline = new Timeline(

                new KeyFrame(Duration.millis(1000), event -> {
                    long currTime = System.currentTimeMillis();
                    // Triggers once idle time exceeds 180,000 ms. For example, with no presence
                    // events after opening, the tick at about 181 s locks the app and stops the
                    // timeline.
                    if ((currTime - timerStartTime) > SECURE_OVERLAY_TIMEOUT) {
                        applySecureOverlay();
                        timeline.stop();
                    }
                }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * Acts only when a PIN is set: it destroys the in-memory keys, marks the PIN locked and shows
     * the home window on the FX thread.
     */
    private void applySecureOverlay() {
        logger.info("secure overlay timer in settings is triggered - apply secure overlay");
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {

            InMemoryKeySingleton.INSTANCE.destroyTheKeys();
            PcTokenSingleton.INSTANCE.setIsPinUnlocked(false);
            if (Platform.isFxApplicationThread()) {
                ControllerHelper.move2window(this, (Stage) copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
            } else {
                Platform.runLater(() -> ControllerHelper.move2window(this, (Stage) copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight()));
            }
        }
    }

    /**
     * Compares the PIN length the server requires with the current setting. On a change, the keys
     * are reset. A length of 0 removes the PIN, hides the panel and returns true so the list
     * refreshes. Any other length requires a new PIN of that length, clears the lock time and
     * failure count, and opens the PIN window; that branch returns false.
     */
    private boolean checkIfPinCodeSettingsShouldBeChanged(List<UserInfoResponse.UserService> userServices) {
        int pinCodeLength = PinUtils.getPinCodeLengthFromUserServices(userServices);

        if (PinUtils.pinSettingShouldBeChanged(pinCodeLength)) {
            logger.info("pincode length should be adjusted to server requirement");
            InMemoryKeySingleton.INSTANCE.resetKeys();
            PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeReset();

            if (pinCodeLength == 0) {//remove pin if exists
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(0);

                if (Platform.isFxApplicationThread()) {
                    changePinPane.setVisible(false);
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            changePinPane.setVisible(false);
                        }
                    });
                }
                return true;

            } else {//set new pin
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeRequired();
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPincodeLength(pinCodeLength);
                PcTokenSingleton.INSTANCE.getPreferenceManager().lockPincode(0);
                PcTokenSingleton.INSTANCE.getPreferenceManager().setPinFailedAttempts(0);

                if (Platform.isFxApplicationThread()) {
                    ControllerHelper.move2window(this, (Stage) copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ControllerHelper.move2window(SettingsController.this, (Stage) copyright.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
                        }
                    });
                }
            }
        }
        return false;
    }

    private void updateSupportId() {
        String supportID = PcTokenSingleton.INSTANCE.getPreferenceManager().getSupportID();
        // Joins the localized label and the ID with a colon; the text is empty when no ID is
        // stored. It reads ControllerHelper's bundle, not the field.
        String text = (supportID != null ? String.format("%s:%s", ControllerHelper.getResourceBundle().getString("support_id"), supportID) : "");
        supportId.textProperty().setValue(text);
    }

    /**
     * Handles the user-info reply. Failures only stop the spinner; success refreshes the list when
     * the services or PIN setting changed.
     */
    private class UserInfoCallback extends BaseCommunicationCallback<UserInfoResponse> {

        public UserInfoCallback() {
            super(PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getDeviceHelper(), ControllerHelper.FXML_SETTINGS);
        }

        @Override
        public void onFailure(int statusCode) {
            super.onFailure(statusCode);
            logger.info("[flow=USER_INFO] Sending request failed");
            changeWaitingState(false);
        }

        @Override
        public void onException(Throwable throwable) {
            super.onException(throwable);
            logger.error("[flow=USER_INFO] Sending request failed", throwable);
            changeWaitingState(false);
        }

        @Override
        protected void handleSuccess(UserInfoResponse response) {
            // Only status 0 is handled. Any other status leaves the list as it is and shows no
            // removal notice.
            if ((response.getResponseStatus() == 0)) {
                List<UserInfoResponse.UserService> userServices = response.getServices();

                if (userServices != null) {
                    boolean isServicesChanges = ControllerHelper.updateServicesList(userServices);

                    boolean isPinChanged = checkIfPinCodeSettingsShouldBeChanged(userServices);

                    // Both checks have already run before this line, so the PIN setting is updated
                    // even when the services are unchanged.
                    if (isServicesChanges | isPinChanged) {
                        final List<OrganizationListItem> organizations = convert2OrganizationListItems(userServices);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                changeWaitingState(false);

                                refreshContentUI(organizations);
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                changeWaitingState(false);
                            }
                        });
                    }
                }

                // Runs after a status 0 reply, so a removal confirmed by
                // RemoveOrganizationCallback shows its notice once the list has been reloaded.
                showDialogOrgRemovedIfNeed(false);
                return;
            }
        }

    }

    /**
     * Handles the device deactivation reply. Status 0 deactivates locally; failures show the
     * unpair error or no-network alert.
     */
    private class DeactivateDeviceCallback extends BaseCommunicationCallback<BaseResponse> {

        public DeactivateDeviceCallback() {
            super(PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getDeviceHelper(), ControllerHelper.FXML_SETTINGS);
        }

        @Override
        public void onFailure(int statusCode) {
            super.onFailure(statusCode);
            logger.error("[flow=DEACTIVATE] Sending request failed");

            showAlertMessageIfFail(SendingState.ERROR);
        }

        @Override
        public void onException(Throwable throwable) {
            super.onException(throwable);
            logger.error("[flow=DEACTIVATE] Sending request failed", throwable);

            // An UnknownHostException, or a cause that is a socket timeout or refused connection,
            // counts as no network and offers Continue; anything else gets the generic error.
            if ((throwable instanceof UnknownHostException) || (throwable.getCause() instanceof SocketTimeoutException) || (throwable.getCause() instanceof ConnectException)) {
                showAlertMessageIfFail(SendingState.NO_NETWORK);
            } else {
                showAlertMessageIfFail(SendingState.ERROR);
            }
        }

        @Override
        protected void handleSuccess(BaseResponse response) {
            logger.info("[flow=DEACTIVATE] Response received");

            // Status −27 shows the proxy-blocked alert, which stops the spinner and clears the
            // code when hidden. 0 deactivates locally, and any other status shows the unpair
            // error.
            switch (response.getResponseStatus()) {
                case -27:
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, resourceBundle.getString("proxy_blocked_title"), resourceBundle.getString("proxy_blocked_subtitle"), resourceBundle.getString(ControllerHelper.STRING_OK), null, new Runnable() {
                                @Override
                                public void run() {
                                    changeWaitingState(false);
                                    pairingCode.setText("");
                                }
                            });
                        }
                    });
                    break;

                case 0:
                    deviceDeactivated();
                    break;
                default:
                    showAlertMessageIfFail(SendingState.ERROR);
            }
        }

    }

    /**
     * Handles the reply to removing one organization; it holds the alias for logs and the name for
     * the later notice.
     */
    private class RemoveOrganizationCallback extends BaseCommunicationCallback<BaseResponse> {
        private final String orgAlias;
        private final String orgName;

        public RemoveOrganizationCallback(String orgAlias, String orgName) {
            super(PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getDeviceHelper(), ControllerHelper.FXML_SETTINGS);
            this.orgAlias = orgAlias;
            this.orgName = orgName;
        }

        @Override
        public void onFailure(int statusCode) {
            super.onFailure(statusCode);
            logger.error(String.format("[flow=REMOVE_ORG] [org_alias=%s] [statusCode=%d] Sending request failed", orgAlias, statusCode));

            final String message = resourceBundle.getString("remove_company_error");
            showErrorMessageIfFail(message);
        }

        @Override
        public void onException(Throwable throwable) {
            super.onException(throwable);
            logger.error(String.format("[flow=REMOVE_ORG] [org_alias=%s] Sending request failed", orgAlias), throwable);

            // Only UnknownHostException counts as no network here; other exceptions show the
            // remove_company_error text inline.
            if (throwable instanceof UnknownHostException) {
                showAlertMessageIfNoNetwork();
            } else {
                String message = resourceBundle.getString("remove_company_error");
                showErrorMessageIfFail(message);
            }
        }

        @Override
        protected void handleSuccess(BaseResponse response) {
            logger.info(String.format("[flow=REMOVE_ORG] Response received", orgAlias));

            // Status −27 shows the proxy-blocked alert. Any status other than 0 shows the server's
            // error description inline.
            switch (response.getResponseStatus()) {
                case -27:
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            displayAlert(false, (Stage) copyright.getScene().getWindow(), SettingsController.this.getClass(), overlay, ControllerHelper.FXML_ALERT_DIALOG, resourceBundle.getString("proxy_blocked_title"), resourceBundle.getString("proxy_blocked_subtitle"), resourceBundle.getString(ControllerHelper.STRING_OK), null, new Runnable() {
                                @Override
                                public void run() {
                                    changeWaitingState(false);
                                    pairingCode.setText("");
                                }
                            });
                        }
                    });
                    break;

                case 0:
                    // Stores the name for the notice, then reloads user info without the rate
                    // check. UserInfoCallback refreshes the list and then shows the notice.
                    removedOrgName = orgName;
                    //just reload user info
                    requestUserInfo(false);

                    break;
                default:
                    showErrorMessageIfFail(response.getErrorDescription());
            }
        }

    }
}
