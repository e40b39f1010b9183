/*
 * Turns the result of a CheckForUpdate run into JavaFX UI. The callbacks arrive on the checking
 * thread, so every window is opened through Platform.runLater. onFetched compares the fetched
 * version with currentVersion and then either offers the update, starts it directly or reports
 * that the app is current, while onError reports failure. A cancel set through setCanceled before
 * a callback makes that callback only hide the overlay; otherwise a registered progress dialog is
 * closed first.
 */
package com.teltatec.pingid.update;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.ControllerHelper;
import com.teltatec.pingid.pctoken.controllers.DialogController;
import com.teltatec.pingid.pctoken.controllers.ProgressDialogController;
import com.teltatec.pingid.pctoken.controllers.UpdateController;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckForUpdateListenerImpl implements CheckForUpdate.CheckForUpdateListener {


    private final static Logger logger = LoggerFactory.getLogger(CheckForUpdateListenerImpl.class);

    private final ResourceBundle resourceBundle;
    private final String currentVersion;
    /**
     * When true, the up-to-date and error dialogs are shown, and the skipped-version and
     * automatic-install shortcuts are bypassed.
     */
    private final boolean needToNotifyUser;
    /**
     * Only ever goes from false to true, and both callbacks check it first.
     */
    private boolean canceled = false;

    /**
     * An optional progress dialog: when it is set and the check is not canceled, either callback
     * closes it on the FX thread before anything else is shown.
     */
    private ProgressDialogController checkForUpdateController = null;

    public CheckForUpdateListenerImpl(ResourceBundle resourceBundle, String currentVersion, boolean needToNotifyUser) {
        this.resourceBundle = resourceBundle;
        this.currentVersion = currentVersion;
        this.needToNotifyUser = needToNotifyUser;
    }

    public void setCheckForUpdateController(ProgressDialogController checkForUpdateController) {
        this.checkForUpdateController = checkForUpdateController;
    }

    @Override
    public void onFetched(VersionItem latestVersionItem) {
        // On cancel, the overlay is hidden straight from the calling thread and the progress
        // dialog is left as it is.
        if(canceled) {
            logger.info("A user canceled Check for Update");

            PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));

            return;
        }

        if (checkForUpdateController != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    checkForUpdateController.closeDialog();
                }
            });
        }

        VersionComparator comparator = new VersionComparator();

        // Only a strictly newer version is offered. A null item, which CheckForUpdate sends when
        // no platform matched, falls into the up-to-date branch.
        if (latestVersionItem != null && comparator.compare(latestVersionItem.getVersion(), currentVersion) > 0) {
            logger.info(String.format("New version %s is available. Current version is %s", latestVersionItem.getVersion(), currentVersion));

            // Reads the version the user chose to skip, or null if none is stored.
            String skipedVersion = PcTokenSingleton.INSTANCE.getAppUserPreferences().getEntry(UpdateController.SKIP_VERSION, null);

            // A skipped version is honoured only when needToNotifyUser is false and the latest
            // version equals it: with 2.1 skipped, 2.1 returns here silently but 2.2 is offered.
            // This return shows no overlay.
            if ((!this.needToNotifyUser) && (skipedVersion != null) && (comparator.compare(latestVersionItem.getVersion(), skipedVersion) == 0)) {
                logger.info(String.format("Skip the version %s", skipedVersion));
                return;
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The overlay is shown on the FX thread before either path below.
                    PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.SHOW));

                    boolean needToShowWindows = PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(UpdateController.AUTOMATICALLY_DOWNLOAD_INSTALL, false);

                    // With needToNotifyUser false and the AUTOMATICALLY_DOWNLOAD_INSTALL
                    // preference on (it defaults to off), the update task starts with no window;
                    // otherwise the update window opens on the current stage and receives both
                    // versions.
                    if ((!CheckForUpdateListenerImpl.this.needToNotifyUser) && (needToShowWindows)) {
                        ControllerHelper.runUpdateTask(CheckForUpdateListenerImpl.this.resourceBundle, latestVersionItem);
                    } else {
                        UpdateController controller = (UpdateController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(),
                                getClass(), ControllerHelper.FXML_UPDATE, true, StageStyle.DECORATED, true, null, UpdateController.WIDNOW_WIDTH, UpdateController.WIDNOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED),
                                "software_update", false);

                        controller.initVersion(latestVersionItem, CheckForUpdateListenerImpl.this.currentVersion);
                    }
                }
            });
        } else {
            logger.info("The app is up-to-date");

            // The up-to-date dialog appears only when needToNotifyUser is true, and confirming or
            // closing it hides the overlay through one shared Runnable.
            if (needToNotifyUser) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        DialogController controller = (DialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(),
                                getClass(), ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE, true, StageStyle.DECORATED, true, null, ControllerHelper.WIDNOW_WIDTH_DEFAULT_ALERT_DIALOG, ControllerHelper.WIDNOW_HEIGHT_DEFAULT_ALERT_DIALOG + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED),
                                null, false);
                        controller.setTitle(CheckForUpdateListenerImpl.this.resourceBundle.getString("you_are_up_to_date"));
                        controller.setBody(CheckForUpdateListenerImpl.this.resourceBundle.getString("you_are_the_newest"));
                        controller.setConfirmButtonText(CheckForUpdateListenerImpl.this.resourceBundle.getString(ControllerHelper.STRING_OK));

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
                            }
                        };

                        controller.setOnConfirmClickListener(runnable);
                        controller.setOnCloseWindowListener(runnable);
                    }
                });
            }
        }
    }

    @Override
    public void onError() {
        if(canceled) {
            logger.info("A user canceled Check for Update");

            PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));

            return;
        }

        // Closed before the error dialog, as in onFetched.
        if (checkForUpdateController != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    checkForUpdateController.closeDialog();
                }
            });
        }

        // The error dialog appears only when needToNotifyUser is true. Both confirming and closing
        // the window hide the overlay.
        if (needToNotifyUser) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    DialogController controller = (DialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(),
                            getClass(), ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE, true, StageStyle.DECORATED, true, null, ControllerHelper.WIDNOW_WIDTH_DEFAULT_ALERT_DIALOG, ControllerHelper.WIDNOW_HEIGHT_DEFAULT_ALERT_DIALOG + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED),
                            null, false);
                    controller.setTitle(CheckForUpdateListenerImpl.this.resourceBundle.getString("error"));
                    // update_failed is used as a format pattern, with the application name as its
                    // argument.
                    controller.setBody(String.format(CheckForUpdateListenerImpl.this.resourceBundle.getString("update_failed"), ControllerHelper.getApplicationName()));
                    controller.setConfirmButtonText(CheckForUpdateListenerImpl.this.resourceBundle.getString(ControllerHelper.STRING_OK));

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
                        }
                    };
                    controller.setOnConfirmClickListener(runnable);
                    controller.setOnCloseWindowListener(runnable);
                }
            });
        }
    }

	/**
	 * No method clears the flag, so after this call every later callback on this instance only
	 * hides the overlay.
	 */
	public void setCanceled() {
		canceled = true;
	}
}
