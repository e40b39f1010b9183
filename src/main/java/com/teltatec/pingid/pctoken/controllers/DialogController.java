/*
 * Runs a reusable alert dialog: callers set the title, body and button texts and attach Runnables
 * for cancel, confirm and window close. Each button runs its listener, if one is set, and then
 * closes the dialog through ControllerHelper under its layout name. Passing null as the title or
 * body removes that section and shrinks the stage by its height. onCloseWindow is a Guava
 * event-bus subscriber, so it only receives events when this controller is registered on a bus,
 * and it runs the close listener only for the default alert layout. Button widths and styles come
 * from the default locale and, for some languages, the operating system. cancelButton is
 * null-checked everywhere, so layouts without one work.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(DialogController.class);

    public static final int WINDOW_WIDTH = 291;
    public static final int WINDOW_WIDTH_LANG_EX = 65;
    public static final int WINDOW_WIDTH_LANG_RU = 139;
    public static final int WINDOW_HEIGHT = 210;

    // these lang need different Dialog window bigger size
    public static final int WINDOW_WIDTH_LANG_TR_WINDOWS = 100;
    public static final int WINDOW_WIDTH_LANG_TR_MAC = 140;


    public static final int WINDOW_HEIGHT_UNPAIR_DIALOG = 75;

    /**
     * Minimum button widths. For the Turkish group, the value differs between macOS and other
     * systems.
     */
    private static final int BUTTON_LENGTH_FOR_NON_EN_LANG = 160;
    private static final int BUTTON_LENGTH_FOR_RU_LANG = 200;

    private static final int BUTTON_LENGTH_FOR_TR_LANG_WINDOWS = 180;
    private static final int BUTTON_LENGTH_FOR_TR_LANG_MAC = 200;

    @FXML
    private Label dialogTitle;

    @FXML
    private Label dialogBody;

    @FXML
    private Button cancelButton;

    @FXML
    private Button confirmButton;

    @FXML
    private Pane dialogLayout;

    @FXML
    private Region dialogTitleBox;

    @FXML
    private Region dialogBodyBox;

    private Runnable onCancelClickListener;
    private Runnable onConfirmClickListener;
    private Runnable onCloseWindowListener;

    @Override
    public void initialize(URL url, ResourceBundle resources) {

        // Stays null for English, which leaves the FXML widths untouched.
        Integer buttonWidth = null;
        //change the css style according to language or OS
        String lang = Locale.getDefault().getLanguage();

        //set equal buttons sizes so they will not grow column bigger than window!
        if (lang.equals(Locale.forLanguageTag("ru").getLanguage()) || lang.equals(Locale.JAPAN.getLanguage())) {

            // Russian and Japanese get width 200 and a red confirm-button style.
            buttonWidth = BUTTON_LENGTH_FOR_RU_LANG;
            confirmButton.getStyleClass().add("RedButtonRu");

        } else if (lang.equals(Locale.forLanguageTag("tr").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("pl").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("cs").getLanguage()) ||
                lang.equals(Locale.forLanguageTag("hu").getLanguage())) {

            // Turkish on macOS gets 200, and on other systems 180. Hungarian gets the same widths
            // but none of the style classes below.
            if (PcTokenDeviceHelper.isMac(System.getProperty("os.name"))) {
                buttonWidth = BUTTON_LENGTH_FOR_TR_LANG_MAC;
            } else {
                buttonWidth = BUTTON_LENGTH_FOR_TR_LANG_WINDOWS;
            }

            if (!lang.equals(Locale.forLanguageTag("hu").getLanguage())) {
                confirmButton.getStyleClass().add("RedButtonTr");
                if (cancelButton != null) {
                    cancelButton.getStyleClass().add("GrayButtonTr");
                }
                dialogTitle.getStyleClass().add("DialogTitle-tr");
                dialogBody.getStyleClass().add("DialogBody-tr");
            }
        } else {
            if (!lang.equals(Locale.ENGLISH.getLanguage())) {
                buttonWidth = BUTTON_LENGTH_FOR_NON_EN_LANG;
            }
        }

        if (buttonWidth != null) {
            if (cancelButton != null) {
                cancelButton.setMinWidth(buttonWidth);
            }
            confirmButton.setMinWidth(buttonWidth);
        }
    }

    @FXML
    private void onCancel(ActionEvent actionEvent) {
        if (onCancelClickListener != null) {
            onCancelClickListener.run();
        }
        // The dialog closes whether or not a listener is set; an exception thrown by the listener
        // skips the close.
        closeDialog();
    }

    @FXML
    private void onConfirm(ActionEvent actionEvent) {
        if (onConfirmClickListener != null) {
            onConfirmClickListener.run();
        }
        closeDialog();
    }

    @Subscribe
    public void onCloseWindow(CloseWindowEvent event) {
        logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'", event.getLayoutName(),
                this.getClass().getSimpleName());
        // Events for other layouts are ignored, as is a matching event when no close listener is
        // set.
        if (ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE.equals(event.getLayoutName()) && onCloseWindowListener != null) {
            onCloseWindowListener.run();
        }
    }

    public void closeDialog() {
        // Uses confirmButton to find the stage because cancelButton may be null.
        Stage primaryStage = (Stage) confirmButton.getScene().getWindow();
        ControllerHelper.closeWindow(getLayoutName(), primaryStage, this);
    }

    public void setTitle(String title) {

        if (title == null) {
            // The box height is read before removal and taken off the stage height, and the body
            // is anchored to the top to fill the space. A 210-pixel stage with a 60-pixel title
            // box shrinks to 150. This needs the dialog to be shown already.
            double titleBoxHeight = dialogTitleBox.getHeight();

            Stage primaryStage = (Stage) dialogTitleBox.getScene().getWindow();
            dialogLayout.getChildren().remove(dialogTitleBox);
            AnchorPane.setTopAnchor(dialogBodyBox, 0.0);
            primaryStage.setHeight(primaryStage.getHeight() - titleBoxHeight);
            dialogLayout.requestLayout();

        } else {
            dialogTitle.textProperty().setValue(title);
        }
    }

    public void setBody(String body) {

        if (body == null) {
            // Works like setTitle but for the body box, with no re-anchoring.
            double bodyBoxHeight = dialogBodyBox.getHeight();

            Stage primaryStage = (Stage) dialogBodyBox.getScene().getWindow();
            dialogLayout.getChildren().remove(dialogBodyBox);
            primaryStage.setHeight(primaryStage.getHeight() - bodyBoxHeight);
            dialogLayout.requestLayout();

        } else {
            dialogBody.textProperty().setValue(body);
        }

    }

    public void setCancelButtonText(String text) {
        // Does nothing when the layout has no cancel button.
        if (cancelButton != null) {
            cancelButton.textProperty().setValue(text);
        }
    }

    public void setConfirmButtonText(String text) {
        confirmButton.textProperty().setValue(text);
    }

    public void setOnCancelClickListener(Runnable onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }

    public void setOnConfirmClickListener(Runnable onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    public void setOnCloseWindowListener(Runnable onCloseWindowListener) {
        this.onCloseWindowListener = onCloseWindowListener;
    }

    public void setFocusOnConfirmButton() {
        // Focus is set through ControllerHelper instead of calling requestFocus directly.
        ControllerHelper.setFocus(confirmButton);
    }
}
