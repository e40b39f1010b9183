/*
 * Serves as the base for the JavaFX controllers: it keeps the FXML layout name a controller was
 * opened with and shows timed error messages. showError cancels any pending hide, posts the
 * subclass's showErrorMessage to the FX thread and starts a one-shot timer that posts
 * hideErrorMessage five seconds later. Subclasses override both hooks, which do nothing here.
 */
package com.teltatec.pingid.pctoken.controllers;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseController implements Initializable {

    private final static Logger logger = LoggerFactory.getLogger(BaseController.class);

    private final static int SHOW_ERROR_TIMEOUT = 5000;

    /**
     * Holds at most one pending hide; a new showError replaces it, so the five seconds restart.
     */
    private Timer hideErrorTimer = null;
    private String layoutName;

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public String getLayoutName() {
        return layoutName;
    }

    protected void showError(String errorText, TextField input) {
        cancelHideErrorTimer();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(errorText, input);
            }
        });
        logger.info("Start hide-error-timer");
        // Each Timer runs on its own background thread, and cancel in cancelHideErrorTimer ends
        // that thread.
        hideErrorTimer = new Timer("hide-error");
        hideErrorTimer.schedule(new HideErrorMessageTask(input), SHOW_ERROR_TIMEOUT);
    }

    protected void showErrorMessage(String errorText, TextField input) {

    }

    protected void hideErrorMessage(TextField input) {

    }

    protected void cancelHideErrorTimer() {
        if (hideErrorTimer != null) {
            logger.info("Cancel hide-error-timer");
            hideErrorTimer.cancel();
            hideErrorTimer = null;
        }
    }

    private class HideErrorMessageTask extends TimerTask {

        private TextField textField;

        public HideErrorMessageTask(TextField textField) {
            this.textField = textField;
        }

        @Override
        public void run() {
            // Stops the timer thread after its single run. The hide is posted with runLater
            // because UI nodes may only change on the FX thread.
            cancelHideErrorTimer();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    hideErrorMessage(textField);
                }
            });
        }
    }
}
