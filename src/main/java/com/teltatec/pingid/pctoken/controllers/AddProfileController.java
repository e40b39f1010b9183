/*
 * Runs the add-profile window: the user types a name and presses the create button or Enter, and
 * the name is validated, added to the profile list of the shared PreferenceManager and made active
 * through ControllerHelper. If the app is not yet in profile mode, the first creation first moves
 * the existing preferences into a profile named "Default" and switches profile mode on. Only then
 * is the new profile added. Validation errors go through BaseController.showError, which also
 * schedules the error box to hide. Back leads to the manage-profiles window or the non-profile
 * window, depending on the mode.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.model.exceptions.InputValidationException;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddProfileController extends BaseController {

    private final static Logger logger = LoggerFactory.getLogger(AddProfileController.class);
    /**
     * Window size in pixels; calculateWindowHeight adds the decoration height to WINDOW_HEIGHT.
     */
    public static final int WIDNOW_WIDTH = 270;
    public static final int WINDOW_HEIGHT = 205;
    private ResourceBundle resourceBundle;
    @FXML
    private TextField newProfileInput;
    @FXML
    private Button createProfileButton;
    @FXML
    private VBox profileErrorBox;
    @FXML
    private Label errorMessage;
    @FXML
    private Label newProfile;
    @FXML
    private Label newProfileSubtitle;
    @FXML
    private Button backButton;

    private ChangeListener<String> profileChangeListener = null;
    private EventHandler<KeyEvent> profileChangeOnKeyPressed = null;
    private boolean isMigration = false;
    /**
     * The profile that receives the pre-profile preferences during migration. It is also passed to
     * the duplicate-name check for every new name.
     */
    private final String DEFAULT_PROFILE_NAME = "Default";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        //Do migration if not already in profile mode
        if (!PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            isMigration = true;
        }
        // Turkish uses the same extra error-label style as Polish and Czech.
        String lang = Locale.getDefault().getLanguage();
        //pl is the language code for Polish - change the font style for Polish
        //cs is the language code for Czech - change the font style for Czech

        if (lang.equals(Locale.forLanguageTag("tr").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("pl").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("cs").getLanguage())) {
            errorMessage.getStyleClass().add("ErrorMessage-tr");
        }
        // Removes every space by writing the cleaned text back into the field. setText fires this
        // listener again, but the second pass finds no spaces and sets equal text, which raises no
        // further change, so the loop ends. Typing "my profile" leaves "myprofile".
        profileChangeListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                String val = t1;
                if (t1.contains(" ")) {
                    val = t1.replace(" ", "");
                }

                newProfileInput.setText(val);
            }
        };

        // Enter in the name field runs the same create path as the button.
        profileChangeOnKeyPressed = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode() == KeyCode.ENTER) {
                    doCreate();
                }
            }

        };


        newProfileInput.textProperty().addListener(profileChangeListener);
        newProfileInput.setOnKeyPressed(profileChangeOnKeyPressed);


    }

    @FXML
    private void onCreate(ActionEvent event) {

        doCreate();
    }

    @FXML
    private void onBack(ActionEvent event) {
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            //Open manage profiles window
            ControllerHelper.openManageProfilesWindow();
        } else {
            //Return to the non-profile window
            ControllerHelper.backToNonProfileMode();
        }
    }

    public static Integer calculateWindowHeight() {
        // Adds the title-bar and border height of a DECORATED stage to the 205-pixel content
        // height.
        return WINDOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED);
    }

    private void doCreate() {
        try {
            String newProfileName = newProfileInput.getText();

            // Both checks throw InputValidationException, so an invalid or clashing name stops
            // here before any preference is changed.
            PreferenceManager.validateInputs(newProfileName);
            PreferenceManager.validateDublicateProfileName(DEFAULT_PROFILE_NAME, newProfileName);

            //Check if there is already a profile set, if not - migrate from old version
            if (!PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
                //Move current preferences to the default profile
                PcTokenSingleton.INSTANCE.getPreferenceManager().migrateExistingPrefsToProfile(null, DEFAULT_PROFILE_NAME);
                // Migration runs before profile mode is switched on. Once the mode is set, later
                // creations take the else branch and migrate nothing.
                PcTokenSingleton.INSTANCE.getPreferenceManager().setProfileMode();
                //Add new profile to the profiles list
                PcTokenSingleton.INSTANCE.getPreferenceManager().addProfileToList(newProfileName);
                //Set the created Profile name as active
                ControllerHelper.chooseNewActiveProfile(newProfileName);
            } else {
                // In profile mode only the new name is added and activated; existing profiles are
                // not touched.
                PcTokenSingleton.INSTANCE.getPreferenceManager().addProfileToList(newProfileName);
                //Set the created Profile name as active
                ControllerHelper.chooseNewActiveProfile(newProfileName);
            }


        } catch (InputValidationException e) {
            // Shows the validation message below the field; BaseController hides it again after
            // five seconds.
            showError(e.getMessage(), newProfileInput);
        }

    }

    @Override
    protected void showErrorMessage(String errorText, TextField input) {
        ControllerHelper.showErrorMessage(profileErrorBox, errorMessage, input, errorText);
    }

    @Override
    protected void hideErrorMessage(TextField input) {
        // Always hides the error for newProfileInput, the only text field in this window, whatever
        // input is passed.
        ControllerHelper.hideErrorMessage(profileErrorBox, newProfileInput);
    }
}
