/*
 * Runs the screen shown while no device is paired. It checks the pairing code typed into a text
 * field, starts an OnboardingThread with it, and reacts to events delivered to its Guava
 * @Subscribe methods. doPair puts the screen into a waiting state with a spinning icon. The
 * onboarding events then move the stage to the PIN-code or home layout, show an inline error, or
 * fade in an error overlay. Work that touches controls from these handlers is posted to the JavaFX
 * application thread. A CloseWindowEvent naming this layout runs clear(), which cancels the
 * thread, detaches listeners and stops transitions.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.google.common.eventbus.Subscribe;
import com.teltatec.pingid.pctoken.OnboardingThread;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.AppToFrontEvent;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingCanceledEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFailedEvent;
import com.teltatec.pingid.pctoken.controllers.events.OnboardingFinishedSuccessfullyEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnpairedController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(UnpairedController.class);
	/**
	 * Width used by reopenWindow when it reloads this same layout.
	 */
	public static final int WIDNOW_WIDTH = 270;
	/**
	 * Base content height; calculateWindowHeight adds the offset for a decorated stage.
	 */
	public static final int WINDOW_HEIGHT = 185;
	public static final int PROFILE_NAME_HEIGHT = 31;

	private ResourceBundle resourceBundle;
	@FXML private TextField pairingCode;
	@FXML private Button pairButton;

	/**
	 * Replaced on every doPair, and kept so that clear() can cancel the latest thread.
	 */
	private OnboardingThread onboardingThread;
	@FXML private Button settingsButton;
	@FXML private Region progress;
	@FXML private ImageView progressIcon;
	/**
	 * A null value means no spinner is running; start and stop use this as their flag.
	 */
	private RotateTransition rotateTransition = null;
	/**
	 * The three fade fields hold only the most recent overlay cross-fade, so clear() can stop it
	 * and detach its finish handlers.
	 */
	private FadeTransition fadeOutTransition = null;
	private FadeTransition fadeInTransition = null;
	private SequentialTransition fadeSequentialTransition = null;

	@FXML private Region errorBox;
	@FXML private Label errorMessage;
	@FXML private Label progressWaitText;

	@FXML private Region bodyBox;
	@FXML private Region errorOverlay;
	@FXML private Label errorOverlayTitle;
	@FXML private Label errorOverlayMessage;
	@FXML private Button closeErrorOverlayButton;

	@FXML private Region overlay;

	@FXML private Button profileButton;
	@FXML private Label profileNameLabel;
	@FXML private VBox profileNameBox;

	/**
	 * Both input handlers are kept in fields so that clear() can detach exactly these instances.
	 */
	private ChangeListener<String> pairingCodeChangeListener = null;
	private EventHandler<KeyEvent> pairingCodeOnKeyPressed = null;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
		boolean isProfileMode = PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode();
		// The name box takes layout space only while the label is visible, so outside profile mode
		// it collapses completely.
		profileNameBox.managedProperty().bind(profileNameLabel.visibleProperty());

		if(isProfileMode){
			String profileName = PcTokenSingleton.INSTANCE.getPreferenceManager().getCurrentProfile();
			profileNameLabel.setVisible(true);
			profileNameLabel.setText(profileName);
			bodyBox.setPadding(new Insets(13,10,15,10));
			profileButton.getStyleClass().add("ProfilesButton");
		}

		// Runs on every text change and decides both whether the edit is accepted and whether Pair
		// is enabled.
		pairingCodeChangeListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				String newValueNoWhiteSpaces = newValue;
				String filteredNewValue = newValue.replace(" ", "");
				// Pair is enabled only for 12 or 13 digits once spaces are removed. For example,
				// "1234 5678 9012" becomes "123456789012", which has 12 digits and enables the
				// button; "12345" leaves it disabled. An empty field matches \d* but stays
				// disabled.
				boolean disable = (!filteredNewValue.matches("\\d*")) || filteredNewValue.length() < 12 || filteredNewValue.length() > 13;
				pairButton.setDisable(disable);
				// An edit that adds a non-digit or goes past 13 digits is undone by restoring
				// oldValue. That setText fires this listener again with the old text, which
				// recomputes the button state.
				if(!filteredNewValue.matches("\\d*") || filteredNewValue.length() > 13) {
					pairingCode.setText(oldValue);
				} else {
					// strip any spaces the user typed
					if(!newValueNoWhiteSpaces.equals(filteredNewValue)){
						// Writing the stripped text fires the listener once more; that pass sees
						// no spaces and changes nothing.
						pairingCode.setText(filteredNewValue);
					}
				}
			}
		};

		// Enter submits like the Pair button, but only while the button is enabled, so an invalid
		// code cannot be sent from the keyboard.
		pairingCodeOnKeyPressed = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getCode() == KeyCode.ENTER) {
					if(!pairButton.isDisabled()) {
						doPair();
					}
				}
			}
		};

		// Extra style classes are chosen by comparing the default locale's language code with the
		// listed languages.
		String currentLang = Locale.getDefault().getLanguage();

		if (currentLang.equals(Locale.forLanguageTag("ru").getLanguage()) ) {
			errorOverlayMessage.getStyleClass().add("BodyTextRu");
		}

		if (currentLang.equals(Locale.forLanguageTag("tr").getLanguage()) || currentLang.equals(Locale.forLanguageTag("pl").getLanguage()) || currentLang.equals(Locale.forLanguageTag("cs").getLanguage()) ) {
			errorMessage.getStyleClass().add("ErrorMessage-tr");
			errorOverlayTitle.getStyleClass().add("Header1-tr");
			errorOverlayMessage.getStyleClass().add("BodyText-tr");

			pairingCode.getStyleClass().add("text-field-tr");
			pairButton.getStyleClass().add("GreenButtonTr");
			closeErrorOverlayButton.getStyleClass().add("GreenButtonTr");
			progressWaitText.getStyleClass().add("text-field-tr");
		}

		pairingCode.textProperty().addListener(pairingCodeChangeListener);
		pairingCode.setOnKeyPressed(pairingCodeOnKeyPressed);
	}

	@FXML
	private void onPair(ActionEvent event) {
		doPair();
	}

	@FXML
	private void onSettings(ActionEvent event) {
		logger.info("Open the settings");
		// The settings window shows the profile name only in profile mode with more than one
		// profile, and its height is computed from that flag.
		boolean showProfileName = PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode() &&
				PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles().size() > 1;
		Integer dynamicWindowHeight = SettingsController.calculateWindowHeight(0,showProfileName,null);
		ControllerHelper.move2window(this, (Stage)pairButton.getScene().getWindow(), this.getClass(), ControllerHelper.FXML_SETTINGS, false, StageStyle.DECORATED, true, null, SettingsController.calculateWindowWidth(), dynamicWindowHeight);
	}

	@FXML
	private void onProfile(ActionEvent event){
		// In profile mode the button opens profile management; otherwise it opens the add-profile
		// window.
		if(PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()){
			ControllerHelper.openManageProfilesWindow();
		}else{
			ControllerHelper.openAddProfileWindow();
		}
	}
	@FXML
	private void onCloseErrorOverlay(ActionEvent event) {
		logger.info("Error Overlay is closed");
		changeErrorOverlayState(false);
	}

	public static Integer calculateWindowHeight() {
		// Example: 185 plus whatever offset ControllerHelper reports for a decorated stage.
		return WINDOW_HEIGHT+ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED);
	}

	private void doPair() {
		// While a pairing waits for its result, pressing pair or Enter again starts no second one.
		if (progress.isVisible()) {
			return;
		}
		// Hides any error left from the previous attempt before the new one starts.
		errorBox.setVisible(false);

		// Showing the progress region also arms the guard at the top of this method.
		changeWaitingState(true);

		// The change listener has already removed spaces and rejected non-digits, so this text
		// holds digits only.
		String enteredPairingCode = pairingCode.textProperty().getValue();

		onboardingThread = new OnboardingThread(enteredPairingCode);
		onboardingThread.start();
	}

	@Subscribe
	public void onboardingFinishedSuccessfully(OnboardingFinishedSuccessfullyEvent onboardingFinishedSuccessfullyEvent) {
		// Posted to the JavaFX application thread because it reads the scene and switches layouts.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Stage stage = (Stage)pairButton.getScene().getWindow();

				//open pin code (if necessary)
				if (PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeRequired()) {
					ControllerHelper.move2window(UnpairedController.this, stage, this.getClass(), ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
				} else {
					ControllerHelper.move2window(UnpairedController.this, stage, this.getClass(), ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, null, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight());
				}
			}
		});
	}

	@Subscribe
	public void onboardingFailed(OnboardingFailedEvent onboardingFailedEvent) {
		// The waiting state ends first, whatever the error code is.
		ControllerHelper.runOnUIifNeeded(() -> changeWaitingState(false));
		final String message = ControllerHelper.getErrorMessage(resourceBundle, onboardingFailedEvent.getErrorCode(), onboardingFailedEvent.getErrorDescription());
		// The null check comes before unboxing. Code -25 shows the overlay without a title, using
		// the message built above.
		if (onboardingFailedEvent.getErrorCode() != null && -25 == onboardingFailedEvent.getErrorCode().intValue()) {
			logger.info("Show Error Overlay");
			ControllerHelper.runOnUIifNeeded(new Runnable() {
				@Override
				public void run() {
					// The title is made unmanaged as well as hidden, so it takes no space; the -27
					// branch turns it back on because both branches reuse the same overlay.
					errorOverlayTitle.setManaged(false);
					errorOverlayTitle.setVisible(false);
					errorOverlayMessage.setText(message);
					changeErrorOverlayState(true);
					// Clearing the field fires the change listener, which disables Pair for the
					// empty text.
					pairingCode.setText("");
				}
			});
		} else if (onboardingFailedEvent.getErrorCode() != null && -27 == onboardingFailedEvent.getErrorCode().intValue()){
			// Code -27 shows a titled overlay using the proxy-blocked strings from the resource
			// bundle instead of the computed message.
			logger.info("Show error overlay, reason = proxy disallowed");
			ControllerHelper.runOnUIifNeeded(new Runnable() {
				@Override
				public void run() {
					errorOverlayTitle.setManaged(true);
					errorOverlayTitle.setVisible(true);
					errorOverlayTitle.setText(resourceBundle.getString("proxy_blocked_title"));
					errorOverlayMessage.setText(resourceBundle.getString("proxy_blocked_subtitle"));
					changeErrorOverlayState(true);
					pairingCode.setText("");
				}
			});

		} else {
			// Every other code, including a null code, shows the message inline beside the pairing
			// field.
			showError(message, pairingCode);
		}
	}

	@Subscribe
	public void onboardingCanceled(OnboardingCanceledEvent onboardingCanceledEvent) {
		ControllerHelper.runOnUIifNeeded(() -> changeWaitingState(false));
	}

	@Subscribe
	public void onCloseWindow(CloseWindowEvent closeWindowEvent) {
		logger.info("Event CloseWindow is catched, closed window is '{}', owner: '{}'",
				closeWindowEvent.getLayoutName(), this.getClass().getSimpleName());

		// When this layout closes, its screen and position are saved, and then timers, the
		// animation and all listeners are released.
		if (ControllerHelper.FXML_UNPAIRED.equals(closeWindowEvent.getLayoutName())) {
			Stage stage = (Stage)pairingCode.getScene().getWindow();
			ControllerHelper.saveCurrentScreen(stage);
			ControllerHelper.saveLayoutPosition((int)stage.getX(), (int)stage.getY());
			stopProgressAnimation();
			cancelHideErrorTimer();
			clear();
		} else if (ControllerHelper.FXML_ALERT_DIALOG.equals(closeWindowEvent.getLayoutName())) {
			// Closing an alert or confirm dialog removes the dimming overlay that covered this
			// screen.
			overlay.setVisible(false);
		} else if (ControllerHelper.FXML_CONFIRM_DIALOG.equals(closeWindowEvent.getLayoutName())) {
			overlay.setVisible(false);
		} else if (ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE.equals(closeWindowEvent.getLayoutName())) {
		}
	}

	@Subscribe
	public void onAppToFront(AppToFrontEvent appToFrontEvent) {
		logger.info("Event APP_TO_FRONT is catched");

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Stage stage = (Stage)pairButton.getScene().getWindow();
				// A minimized stage is restored first, because toFront alone would not show it.
				if (stage.isIconified()) {
					stage.setIconified(false);
				}
				stage.toFront();
			}
		});
	}

	@Subscribe
	public void onUpdateEvent(UpdateAppEvent event) {
		if (UpdateAppEvent.OverlayStatus.HIDE == event.getStatus()) {
			// On HIDE, macOS reloads the whole window, while other systems just hide the overlay
			// on the JavaFX thread.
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
		// The position is saved before move2window reloads this same layout.
		ControllerHelper.saveLayoutPosition((int) stage.getX(), (int) stage.getY());

		// Runs move2window directly when already on the JavaFX thread; otherwise it posts the call
		// there.
		if (Platform.isFxApplicationThread()) {
			ControllerHelper.move2window(this, (Stage) pairingCode.getScene().getWindow(), this.getClass(),
					ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, null, WIDNOW_WIDTH, calculateWindowHeight());
		} else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ControllerHelper.move2window(UnpairedController.this, (Stage) pairingCode.getScene().getWindow(),
							this.getClass(), ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, null, WIDNOW_WIDTH, calculateWindowHeight());
				}
			});
		}
	}
	private void changeWaitingState(boolean inWaitingState) {
		// Settings is locked while waiting, and progress visibility also serves as doPair's
		// re-entry guard.
		settingsButton.setDisable(inWaitingState);
		progress.setVisible(inWaitingState);

		if (inWaitingState) {
			startProgressAnimation();
		} else {
			stopProgressAnimation();
		}
	}

	private void startProgressAnimation() {
		// Creates the spinner only if none exists, so repeated calls never stack animations. Each
		// full turn takes 1500 ms and repeats until stopped.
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
			// Resetting to null lets the next wait build a fresh animation.
			rotateTransition = null;
		}
	}

	@Override
	protected void showErrorMessage(String message, TextField textField){
		ControllerHelper.showErrorMessage(errorBox, errorMessage, textField, message);
	}

	@Override
	protected void hideErrorMessage(TextField textField){
		ControllerHelper.hideErrorMessage(errorBox, textField);
	}

	/**
	 * Cross-fades between the form and the error overlay: a 300 ms fade-out, then a 700 ms
	 * fade-in, played in sequence.
	 */
	private void changeErrorOverlayState(final boolean toErrorState) {
		final Region fadeOutObject;
		final Region fadeInObject;

		if (toErrorState) {
			fadeOutObject = bodyBox;
			fadeInObject = errorOverlay;
		} else {
			fadeOutObject = errorOverlay;
			fadeInObject = bodyBox;
		}

		EventHandler<ActionEvent> fadeOutTransitionFinishedHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The swap happens only after the fade-out ends. The incoming region is made
				// visible here and then fades in from opacity 0. The outgoing region is left at
				// opacity 0 and hidden, ready for the next fade-in.
				fadeOutObject.setVisible(false);
				fadeInObject.setVisible(true);
				if (!toErrorState) {
					pairingCode.requestFocus();
				}
			}
		};

		fadeOutTransition = new FadeTransition(Duration.millis(300), fadeOutObject);
		fadeOutTransition.setFromValue(1);
		fadeOutTransition.setToValue(0);
		fadeOutTransition.setOnFinished(fadeOutTransitionFinishedHandler);

		EventHandler<ActionEvent> fadeInTransitionFinishedHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (toErrorState) {
					// Focus goes to the close button on the overlay, or back to the pairing field
					// when the form returns.
					closeErrorOverlayButton.requestFocus();
				} else {
					pairingCode.requestFocus();
				}
			}
		};
		fadeInTransition = new FadeTransition(Duration.millis(700), fadeInObject);
		fadeInTransition.setFromValue(0);
		fadeInTransition.setToValue(1);
		fadeInTransition.setOnFinished(fadeInTransitionFinishedHandler);

		// A new sequence is built on every call, and the fields now point to it.
		fadeSequentialTransition = new SequentialTransition(fadeOutTransition, fadeInTransition);
		fadeSequentialTransition.play();

	}

	/**
	 * Order: cancel onboarding, detach input handlers and the stage close handler, stop
	 * transitions, then drop the resource bundle.
	 */
	private void clear() {
		logger.info("Release objects of UNPAIRED screen");
		if (onboardingThread != null) {
			onboardingThread.cancel();
			onboardingThread = null;
		}


		if (pairingCodeChangeListener != null) {
			pairingCode.textProperty().removeListener(pairingCodeChangeListener);
			pairingCodeChangeListener = null;
		}

		pairingCode.setOnKeyPressed(null);
		pairingCodeOnKeyPressed = null;

		Stage stage = (Stage)pairingCode.getScene().getWindow();
		stage.setOnCloseRequest(null);

		// Transition cleanup is wrapped so that a failure is only logged and the bundle is still
		// released.
		try {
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
		} catch (Throwable throwable) {
			logger.error("Stop FADE transition FAILED", throwable);
		}

		resourceBundle = null;
	}
}
