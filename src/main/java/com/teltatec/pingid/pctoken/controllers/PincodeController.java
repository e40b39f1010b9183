/*
 * Runs a two-step PIN setup screen. The user types a new PIN, which must pass PinValidator, then
 * types it again in a second field. initialize sizes both fields to the configured PIN length and
 * gives them one shared text listener and one Enter-key handler. doNext uses currentInput to tell
 * the steps apart, continueSetUp moves to step two, and onBack returns to step one. When both
 * entries match, the PIN goes to InMemoryKeySingleton.enrollKeys, the token is marked unlocked,
 * and the home window opens.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.pin.MaskedTextField;
import com.teltatec.pingid.pin.MaskedTextFieldNoPaste;
import com.teltatec.pingid.pin.PinValidator;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PincodeController extends BaseController{

    private static final Logger logger = LoggerFactory.getLogger(ControllerHelper.class);

    //localization
    private ResourceBundle resourceBundle;

    // controls
    @FXML
    private Button backButton;
    @FXML
    private Label setPinTitle;
    @FXML
    private Label setPinSubtitle;
    @FXML
    private Button pincodeEnter;
    @FXML
    private MaskedTextField pinInput;
    @FXML
    private MaskedTextFieldNoPaste pinReEnter;
    @FXML
    private VBox pinErrorBox;
    @FXML
    private Label errorMessage;

    private ChangeListener<String> pinCodeChangeListener = null;
    private EventHandler<KeyEvent> pinCodeOnKeyPressed = null;
    /**
     * Null while on the first step; holds the first PIN once it passes validation, until it is
     * confirmed or onBack discards it.
     */
    private String currentInput = null;

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        assert pincodeEnter != null;
        this.resourceBundle = resourceBundle;

        // get the pin code length and set the min max length of the long controls
        final int minMaxLength = PcTokenSingleton.INSTANCE.getPreferenceManager().getPincodeLength();
        if (setPinSubtitle != null) {
            // The subtitle format takes the PIN length as its argument, so a length of 6 fills its
            // placeholder with 6.
            String translate = String.format(this.resourceBundle.getString("create_pin_subtitle"), minMaxLength);
            setPinSubtitle.setText(translate);
        }
        pinInput.setMaxlength(minMaxLength);
        pinReEnter.setMaxlength(minMaxLength);

        // One listener serves both fields and uses visibility to tell which field changed, since
        // only one is visible at a time. Text longer than the maximum is put back to the old
        // value. Otherwise the red error colour is reset, and the Enter button is enabled only at
        // exactly full length: with a maximum of 6, five characters keep it disabled and six
        // enable it.
        pinCodeChangeListener = (observable, oldValue, newValue) -> {
            if (pinInput.isVisible()) {
                if (newValue.length() > pinInput.getMaxLength()) {
                    pinInput.setText(oldValue);
                    return;
                } else {
                    pinInput.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
                    pincodeEnter.setDisable(newValue.length() != pinInput.getMaxLength());
                }
            }

            if (pinReEnter.isVisible()) {
                if (newValue.length() > pinReEnter.getMaxLength()) {
                    pinReEnter.setText(oldValue);
                } else {
                    pinReEnter.setStyle("-fx-text-fill: rgba(68, 68, 68, 1.0)");
                    pincodeEnter.setDisable(newValue.length() != pinReEnter.getMaxLength());
                }
            }
        };
        // Enter acts like the button, but only while the button is enabled, that is, when the PIN
        // has full length.
        pinCodeOnKeyPressed = event -> {
            if (event.getCode() == KeyCode.ENTER && !pincodeEnter.isDisabled()) {
                doNext();
            }
        };

        // Turkish, Polish, Czech and Hungarian get their own style classes.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.forLanguageTag("tr").getLanguage())
                || language.equals(Locale.forLanguageTag("pl").getLanguage())
                || language.equals(Locale.forLanguageTag("cs").getLanguage())
                || language.equals(Locale.forLanguageTag("hu").getLanguage())) {
            setPinTitle.getStyleClass().add("Header1-tr");
            setPinSubtitle.getStyleClass().add("BodyText-tr");
            errorMessage.getStyleClass().add("ErrorMessage-tr");
            pinReEnter.getStyleClass().add("text-field-tr");
            pinInput.getStyleClass().add("text-field-tr");
            pincodeEnter.getStyleClass().add("GreenButtonTr");
        }
        if(PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()){
            // In profile mode the title shows the current profile name in brackets after the
            // translated title.
            setPinTitle.setText(String.format("%s [%s]",this.resourceBundle.getString("set_pin_title"),PcTokenSingleton.INSTANCE.getPreferenceManager().getCurrentProfile()));
        }
        // Listeners are attached only after both maximum lengths are set, so the length check
        // compares against the configured value.
        pinInput.textProperty().addListener(pinCodeChangeListener);
        pinInput.setOnKeyPressed(pinCodeOnKeyPressed);
        pinReEnter.textProperty().addListener(pinCodeChangeListener);
        pinReEnter.setOnKeyPressed(pinCodeOnKeyPressed);
    }

    @FXML
    private void onOkClicked(ActionEvent event) {
        doNext();
    }

    @FXML
    private void onBack() {
        // Clearing currentInput makes the next doNext validate a fresh first PIN. Each field is
        // reset through both clear() and clearPin() because doNext reads getPin() rather than the
        // displayed text.
        currentInput = null;
        backButton.setVisible(false);
        pincodeEnter.setDisable(true);

        pinReEnter.clear();
        pinReEnter.clearPin();
        pinReEnter.setVisible(false);
        pinInput.setVisible(true);
        pinInput.clear();
        pinInput.clearPin();

        pincodeEnter.setText(resourceBundle.getString("next"));
        pinInput.requestFocus();
    }

    private void doNext() {
        // A null currentInput means step one: validate and store. Otherwise the re-entered PIN is
        // compared with the stored one.
        if (null == currentInput) {
            PinValidator validator = new PinValidator();
            if (!validator.matchesRequirements(pinInput.getPin())) {
                showError(resourceBundle.getString("pin_too_simple_error"), pinInput);
                setPinSubtitle.setText(
                        String.format(
                                resourceBundle.getString("create_pin_subtitle_extended"),
                                pinInput.getMaxLength() / 2 + 1
                        )
                );
                pinInput.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");

                pinInput.requestFocus();
            } else {
                currentInput = pinInput.getPin();
                continueSetUp();
            }
            validator = null;
            System.gc();

        } else  if (null != currentInput && (currentInput.contentEquals(pinReEnter.getPin()))) {
            // pin was re-entered successfully - encrypt the data with the pin
            InMemoryKeySingleton.INSTANCE.enrollKeys(currentInput);
            // Set only after the keys have been enrolled with the confirmed PIN.
            PcTokenSingleton.INSTANCE.setIsPinUnlocked(true);

            // The held PIN and both fields are wiped before the window changes, so no PIN stays in
            // this controller.
            currentInput = null;
            pinInput.clear();
            pinInput.clearPin();
            pinReEnter.clear();
            pinReEnter.clearPin();
            System.gc();

            ControllerHelper.move2window(this, (Stage) pincodeEnter.getScene().getWindow(), getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
        } else {
            // On a mismatch currentInput is kept, so the user stays on step two and can retry or
            // go back.
            pinReEnter.setStyle("-fx-text-fill: rgba(211, 74, 74, 0.96)");
            pinReEnter.requestFocus();
            showError(resourceBundle.getString("pin_mismatch_error"), pinInput);
        }
    }

    @Override
    protected void showErrorMessage(String errorMessageStr, TextField focusedTextField) {
        // The Enter button stays disabled until the next edit brings the field back to full
        // length.
        pincodeEnter.setDisable(true);
        ControllerHelper.showErrorMessage(pinErrorBox, errorMessage, focusedTextField, errorMessageStr);
    }

    @Override
    protected void hideErrorMessage(TextField textField) {
        ControllerHelper.hideErrorMessage(pinErrorBox, textField);
    }

    /**
     * Switches to step two. The button is disabled until the re-entry reaches full length, and its
     * label changes to the done text.
     */
    private void continueSetUp() {
        backButton.setVisible(true);
        pincodeEnter.setDisable(true);

        pinInput.clear();
        pinInput.clearPin();
        pinInput.setVisible(false);

        pinReEnter.setVisible(true);
        pinReEnter.clear();

        pincodeEnter.setText(resourceBundle.getString(ControllerHelper.STRING_DONE));
        pinReEnter.requestFocus();
    }
}
