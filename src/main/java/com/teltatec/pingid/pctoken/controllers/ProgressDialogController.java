/*
 * Controls a dialog with a title, a progress bar, a text and one button, which callers set up
 * through the setters. A button click runs the optional click listener and then closes the dialog
 * through ControllerHelper.closeWindow. A CloseWindowEvent delivered through a Guava EventBus runs
 * the optional close-window listener.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ProgressDialogController.class);

    public static final int WIDNOW_WIDTH = 440;
    public static final int WIDNOW_HEIGHT = 120;
    private static final int BUTTON_LENGTH_FOR_NON_EN_LANG = 150;

    @FXML
    private Label dialogTitle;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label progressText;


    @FXML
    private Button button;

    private Runnable onButtonClickListener;
    private Runnable onCloseWindowListener;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String language = Locale.getDefault().getLanguage();
        // Any non-English language gets a button at least 150 wide; a later setButtonLength call
        // overrides this.
        if (!language.equals(Locale.ENGLISH.getLanguage())) {
            button.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
        }
        if (language.equals(Locale.forLanguageTag("tr").getLanguage())
                || language.equals(Locale.forLanguageTag("pl").getLanguage())
                || language.equals(Locale.forLanguageTag("cs").getLanguage())){
            dialogTitle.getStyleClass().add("DialogTitle-tr");
            progressText.getStyleClass().add("DialogBody-tr");
        }
    }

    @FXML
    private void onButtonClick(ActionEvent actionEvent) {
        // The listener runs before the dialog closes, so it still sees the open dialog.
        if (onButtonClickListener != null) {
            onButtonClickListener.run();
        }
        closeDialog();
    }

    @Subscribe
    public void onCloseWindow(CloseWindowEvent windowEvent){
        // The event is not filtered by layout name, so every CloseWindowEvent this controller
        // receives runs the listener, and the listener gets no details from the event.
        logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'",windowEvent.getLayoutName(),this.getClass().getSimpleName());
        if(onCloseWindowListener != null) {
            onCloseWindowListener.run();
        }
    }


    public void closeDialog(){
        // The button's window is taken as the dialog stage, so the dialog must be shown when this
        // is called.
        Stage currentStage = (Stage) button.getScene().getWindow();
        ControllerHelper.closeWindow(getLayoutName(),currentStage,this);
    }

    public void setTitle(String title) {
        this.dialogTitle.textProperty().setValue(title);

    }

    /**
     * set text on the button
     *
     * @param buttonText
     */
    public void setButtonText(String buttonText) {
        this.button.textProperty().setValue(buttonText);
    }

    /**
     * set min width on the button
     *
     * @param buttonLength
     */

    public void setButtonLength(double buttonLength) {
        this.button.setMinWidth(buttonLength);
    }

    public void setOnButtonClickListener(Runnable onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setOnCloseWindowListener(Runnable onCloseWindowListener) {
        this.onCloseWindowListener = onCloseWindowListener;
    }

    public void setProgress(int progress) {
        // Takes a percentage: 45 becomes 0.45. Values above 100 give more than 1.0, and a negative
        // value makes the JavaFX bar indeterminate.
        this.progressBar.setProgress(progress /(float) 100);
    }

    public void setProgressText(String progressText) {
        this.progressText.setText(progressText);
    }



}
