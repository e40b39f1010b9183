/*
 * Runs the confirmation dialog of the forgot-PIN flow. Confirming clears the stored preferences,
 * destroys the in-memory keys, announces the unpairing with a DeviceUnpairedEvent through the
 * device helper and closes the window; cancelling only closes it. When the dialog starts, the
 * buttons and title are resized or restyled for the default locale.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.DeviceUnpairedEvent;
import com.teltatec.pingid.pin.InMemoryKeySingleton;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmationDialogController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ConfirmationDialogController.class);

    /**
     * Dialog size in pixels.
     */
    public static final int WINDOW_WIDTH = 545;
    public static final int WINDOW_HEIGHT = 140;

    /**
     * Minimum widths that keep both buttons the same size in longer translations. Russian gets the
     * wider value.
     */
    private static final int BUTTON_LENGTH_FOR_NON_EN_LANG = 150;
    private static final int BUTTON_LENGTH_FOR_RU_LANG = 180;

    @FXML
    private Button cancelButton;
    @FXML
    private Button confirmButton;
    @FXML
    private Label dialogTitle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Russian sets both buttons to 180; Turkish, Polish and Czech add style classes only; any
        // other language except English gets 150; English keeps the FXML sizes. For example, "de"
        // falls to the last branch and gets 150.
        String lang = Locale.getDefault().getLanguage();
        //set equal buttons sizes so they will not grow column bigger than window!
        if (lang.equals(Locale.forLanguageTag("ru").getLanguage())) {
            cancelButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
            confirmButton.setMinWidth(BUTTON_LENGTH_FOR_RU_LANG);
        } else if (lang.equals(Locale.forLanguageTag("tr").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("pl").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("cs").getLanguage())) {
            dialogTitle.getStyleClass().add("DialogTitle-tr");
            cancelButton.getStyleClass().add("DialogBody-tr");
            confirmButton.getStyleClass().add("DialogBody-tr");
        } else {
            if (!lang.equals(Locale.ENGLISH.getLanguage())) {
                cancelButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
                confirmButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
            }
        }
        // focus the confirm button
        confirmButton.requestFocus();
    }

    @FXML
    private void onCancel(ActionEvent event) {
        closeDialog();
    }

    @FXML
    private void onConfirm(ActionEvent event) {
        logger.info("forgot pincode - unpair pressed. Start clearing data from the preferences");
        // The three steps run in this order and all finish before the window closes.
        PcTokenSingleton.INSTANCE.getPreferenceManager().clearAll();
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new DeviceUnpairedEvent());
        closeDialog();
    }

    public void closeDialog() {
        // The stage comes from the cancel button's scene, so this works only while the dialog is
        // shown. closeWindow receives the name set through setLayoutName.
        Stage primaryStage = (Stage) cancelButton.getScene().getWindow();
        ControllerHelper.closeWindow(getLayoutName(), primaryStage, this);
    }


}
