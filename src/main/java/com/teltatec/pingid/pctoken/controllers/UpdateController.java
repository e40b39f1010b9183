/*
 * Controls the dialog that offers a newer application version. initVersion fills in the title,
 * body and release-notes HTML, and stores the offered VersionItem that onSkip and onUpdate read.
 * Skip records that version in the user preferences, and Update starts the update task through
 * ControllerHelper. The checkbox writes the auto download/install preference on every change.
 * Links in the release notes are caught after each page load and opened in the system browser. On
 * its own CloseWindowEvent the dialog detaches its web-view listener and, unless Update was
 * chosen, posts an UpdateAppEvent HIDE.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.update.VersionItem;

import java.awt.Desktop;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class UpdateController extends BaseController {
	private static final Logger logger = LoggerFactory.getLogger(UpdateController.class);
	public static final int WIDNOW_WIDTH = 620;
	public static final int WIDNOW_HEIGHT = 400;
	/**
	 * Minimum button width applied when the default language is not English.
	 */
	private static final int BUTTON_LENGTH_FOR_NON_EN_LANG = 150;
	private static final String CONTENT_TYPE = "text/html";
	private static final String CLICK_EVENT = "click";
	private static final String ANCHOR_TAG = "a";

	/**
	 * Preference keys read and written through the app user preferences.
	 */
	public static final String SKIP_VERSION = "skip_version";
	public static final String AUTOMATICALLY_DOWNLOAD_INSTALL = "auto_download_install";

	private ResourceBundle resourceBundle;

	@FXML private Label dialogTitle;

	@FXML private Label dialogBody;
	@FXML private Label releaseNotes;
	@FXML private WebView releaseNotesWebView;
	private ChangeListener<Worker.State> releaseNotesWebViewChangeListener;

	@FXML private Button cancelButton;
	@FXML private Button confirmButton;
	@FXML private CheckBox automaticallyDownloadInstall;
	private ChangeListener<Boolean> automaticallyDownloadInstallChangeListener = null;

	private VersionItem latestVersionItem;
	/**
	 * Stays true unless Update is pressed; it decides whether closing sends the HIDE event.
	 */
	private boolean isUpdateStopped = true;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;

		if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			// The cancel button may be absent from the loaded layout, so it is null-checked while
			// the confirm button is not.
			if (cancelButton != null) {
				cancelButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
			}
			confirmButton.setMinWidth(BUTTON_LENGTH_FOR_NON_EN_LANG);
		}

		String currentLang = Locale.getDefault().getLanguage();

		if (currentLang.equals(Locale.forLanguageTag("tr").getLanguage()) || currentLang.equals(Locale.forLanguageTag("pl").getLanguage()) || currentLang.equals(Locale.forLanguageTag("cs").getLanguage()) ) {
			dialogTitle.getStyleClass().add("DialogTitle-tr");
			releaseNotes.getStyleClass().add("BodyText-tr");
			if (cancelButton != null) {
				cancelButton.getStyleClass().add("DialogBody-tr");
			}
			confirmButton.getStyleClass().add("DialogBody-tr");
		}

		automaticallyDownloadInstallChangeListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(AUTOMATICALLY_DOWNLOAD_INSTALL, newValue);
			}
		};

		// The listener is attached before the stored value is applied. A stored true therefore
		// fires it once and writes the same value back.
		automaticallyDownloadInstall.selectedProperty().addListener(automaticallyDownloadInstallChangeListener);

		boolean autoDownloadAndInstall = PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(AUTOMATICALLY_DOWNLOAD_INSTALL, false);
		automaticallyDownloadInstall.selectedProperty().set(autoDownloadAndInstall);

		// With scripts off, link clicks are handled by the Java DOM listeners below.
		releaseNotesWebView.getEngine().setJavaScriptEnabled(false);

		final EventListener eventListener = new EventListener() {
			@Override
			public void handleEvent(Event ev) {
				// The current target is the anchor the listener was attached to, so the href comes
				// from the anchor even when the click lands on a child element.
				String href = ((HTMLAnchorElement)ev.getCurrentTarget()).getHref();
				if (Desktop.isDesktopSupported()) {
					openLinkInSystemBrowser(href);
				} else {
					logger.error("OS does not support desktop operations like browsing. Cannot open link '{}'.", href);
				}
				// Prevents the default action so the WebView does not navigate away from the
				// release notes.
				ev.preventDefault();
			}

			private void openLinkInSystemBrowser(String url) {
				logger.info("Opening link '{}' in default system browser.", url);
				try {
					PcTokenSingleton.INSTANCE.getHostServices().showDocument(url);
				} catch (Throwable t) {
					logger.error("Error on opening link '{}' in system browser.", url);
				}
			}
		};

		releaseNotesWebViewChangeListener = new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
				// Listeners are attached only on SUCCEEDED because the document exists then. Each
				// loadContent produces a new document, so they are attached again.
				if (Worker.State.SUCCEEDED == newState) {
					NodeList hrefElements = releaseNotesWebView.getEngine().getDocument().getElementsByTagName(ANCHOR_TAG);
					for (int i = 0; i < hrefElements.getLength(); ++i) {
						EventTarget et = (EventTarget) hrefElements.item(i);
						et.addEventListener(CLICK_EVENT, eventListener, false);
					}
				}
			}
		};

		releaseNotesWebView.getEngine().getLoadWorker().stateProperty().addListener(releaseNotesWebViewChangeListener);

		ControllerHelper.setFocus(confirmButton);
	}

	@FXML
	private void onSkip(ActionEvent event) {
		// remember user do not want more such version
		PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(SKIP_VERSION, latestVersionItem.getVersion());

		closeDialog();
	}

	@FXML
	private void onUpdate(ActionEvent event) {
		// Cleared before closing so that the close event does not send HIDE.
		isUpdateStopped = false;
		ControllerHelper.runUpdateTask(resourceBundle, latestVersionItem);
		closeDialog();
	}

	@Subscribe
	public void onCloseWindow(CloseWindowEvent closeWindowEvent) {
		logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'",
				closeWindowEvent.getLayoutName(), this.getClass().getSimpleName());

		if (ControllerHelper.FXML_UPDATE.equals(closeWindowEvent.getLayoutName())) {
			resourceBundle = null;
			releaseNotesWebView.getEngine().getLoadWorker().stateProperty().removeListener(releaseNotesWebViewChangeListener);

			if (isUpdateStopped){
				// Tells other screens to remove their update overlay when the dialog closes
				// without updating.
				PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
			}
		}
	}

	private void closeDialog() {
		Stage stage = (Stage)confirmButton.getScene().getWindow();
		ControllerHelper.closeWindow(getLayoutName(), stage, this);
	}

	public void initVersion(VersionItem aLatestVersionItem, String aCurrentVersion) {

		this.latestVersionItem = aLatestVersionItem;

		String appName = ControllerHelper.getApplicationName();

		// The title format takes the application name; the body format takes the name, the new
		// version and the current version, in that order.
		dialogTitle.textProperty().setValue(String.format(resourceBundle.getString("new_version_is_available_title"), appName));

		dialogBody.textProperty().setValue(String.format(resourceBundle.getString("new_version_is_available_body"), appName, aLatestVersionItem.getVersion(), aCurrentVersion));

		// Loading the notes fires the load-state listener, which wires up the links once loading
		// succeeds.
		releaseNotesWebView.getEngine().loadContent(aLatestVersionItem.getReleaseNotes(), CONTENT_TYPE);
	}
}
