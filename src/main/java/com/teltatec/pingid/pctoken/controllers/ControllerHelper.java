/*
 * Loads FXML layouts into JavaFX stages and wires them into the app. openWindow resolves a layout
 * name to /fxml/<name>.fxml with the string bundle, registers the controller on the device
 * helper's message bus, places the stage (at a saved position, over a parent or centred on a
 * screen) and adds a Windows menu bar or a Mac global menu. closeWindow and move2window undo and
 * chain that, and profile switching closes the current window, re-initialises PcTokenSingleton and
 * reopens a layout through loadDefaultFlow. Shared state lives in PcTokenSingleton, its preference
 * stores and InMemoryKeySingleton; the class itself holds only constants. Update checks and
 * downloads run through CheckForUpdate and Updater, whose listener callbacks put progress and
 * dialogs on the FX thread with Platform.runLater, while the other helpers map error codes to
 * bundle text, cache the services list as JSON and animate message panels.
 */
package com.teltatec.pingid.pctoken.controllers;

import a.a.a.a_2;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.alveria.communication.beans.UserInfoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.pctoken.MainApp;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.CloseWindowEvent;
import com.teltatec.pingid.pctoken.controllers.events.InstallAndRelaunchEvent;
import com.teltatec.pingid.pctoken.controllers.events.UpdateAppEvent;
import com.teltatec.pingid.pctoken.controllers.events.UserPresentEvent;
import com.teltatec.pingid.pin.InMemoryKeySingleton;
import com.teltatec.pingid.update.CheckForUpdate;
import com.teltatec.pingid.update.CheckForUpdateListenerImpl;
import com.teltatec.pingid.update.Updater;
import com.teltatec.pingid.update.VersionItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and the class keeps no mutable fields of its own, so callers may use it
 * from any controller without an instance; the UI-touching methods still expect to run on the FX
 * thread unless they post work with Platform.runLater themselves.
 */
public class ControllerHelper {
    private static final Logger logger = LoggerFactory.getLogger(ControllerHelper.class);

    /**
     * Base name used for window titles, the Mac menu and the restart command; getApplicationName
     * adds an environment suffix to it outside production.
     */
    public static final String applicationName = "PingID";

    /**
     * Bytes per megabyte, used to turn download byte counts into the MB figures of the progress
     * text, for example 5,242,880 bytes becomes 5.0.
     */
    private static final int MB = 1024*1024;

    /**
     * These STRING_ values are resource bundle keys, not display text; callers pass them to
     * getResourceBundle().getString or to openWindow as a title key.
     */
    public static final String STRING_UNPAIR_DIALOG_TITLE = "deactivate_deactivate_this_device";
    public static final String STRING_UNPAIR_DIALOG_BODY = "deactivate_confirm_message";
    public static final String STRING_CANCEL = "cancel";
    public static final String STRING_UNPAIR_DIALOG_CONFIRM = "deactivate_deactivate";
    public static final String STRING_DONE = "done";
    public static final String STRING_CONTINUE = "continue";
    public static final String STRING_SEND_LOGS_FAILED_DIALOG_TITLE = "send_log_failed";
    public static final String STRING_SEND_LOGS_SUCCESSFULLY_DIALOG_BODY = "log_sent_successfully";
    public static final String STRING_SERVER_IS_UNREACHABLE_DIALOG_TITLE = "error_server_is_unreachable_title";
    public static final String STRING_NO_NETWORK_DIALOG_BODY = "no_network_connection_please_verify";
    public static final String STRING_UNPAIR_ERROR_DIALOG_BODY = "deactivate_deactivate_error";
    public static final String STRING_UNPAIR_OFFLINE_DIALOG_TITLE = "deactivate_mobile_is_offline_title";
    public static final String STRING_UNPAIR_OFFLINE_DIALOG_BODY = "deactivate_mobile_is_offline_subtitle";
    public static final String STRING_OK = "ok";
    public static final String STRING_REMOVE_ORG_DIALOG_TITLE = "remove_company_successfully_confirmation_alert_title";
    public static final String STRING_REMOVE_ORG_DIALOG_BODY = "remove_company_successfully_confirmation_alert_message";
    /**
     * Preference keys for the remembered screen index and main window position; written by
     * saveCurrentScreen and saveLayoutPosition, read back with -1 as the missing marker, and
     * cleared together by removeCurrentWindowPosition.
     */
    private static final String CURRENT_SCREEN = "current_screen";
    private static final String MAIN_WINDOW_POSITION_X = "main_scr_pos_x";
    private static final String MAIN_WINDOW_POSITION_Y = "main_scr_pos_y";

    /**
     * Path pattern for layout resources: the name "home" becomes "/fxml/home.fxml", looked up
     * against the class passed to openWindow.
     */
    public static final String FXML_NAME_FORMAT = "/fxml/%s.fxml";
    public static final String FXML_UNPAIRED = "unpaired";
    public static final String FXML_PINCODE = "pincode";
    public static final String FXML_HOME = "home";
    public static final String FXML_SETTINGS = "settings";

    public static final String FXML_NEW_PROFILE = "new_profile";
    public static final String FXML_PROFILES_LIST = "profiles_list";

    /**
     * Layout names for dialogs; they are opened modal and are not recorded as the current stage or
     * controller in PcTokenSingleton.
     */
    public static final String FXML_ALERT_DIALOG = "alert_dialog";
    public static final String FXML_CONFIRM_DIALOG = "confirm_dialog";
    public static final String FXML_PROGRESS_DIALOG = "progress_dialog";

    public static final String FXML_ALERT_DIALOG_DEFAULT_STYLE = "alert_dialog_default_style";
    public static final String FXML_CONFIRM_DIALOG_DEFAULT_STYLE = "confirm_dialog_default_style";

    public static final String FXML_UPDATE = "update";

    public static final String FXML_UNPAIR_DIALOG = "unpair_dialog";

    public static final String FXML_DYNAMIC_ID_AUTOUPDATECHECKBOX = "auto_update_checkbox";

    /**
     * Default alert and confirm sizes; callers add getWindowHeightOffset to the height, as onError
     * in runUpdateTask does.
     */
    public static final int WIDNOW_WIDTH_DEFAULT_ALERT_DIALOG = 410;
    public static final int WIDNOW_HEIGHT_DEFAULT_ALERT_DIALOG = 140;
    public static final int WIDNOW_WIDTH_DEFAULT_CONFIRM_DIALOG = 435;
    public static final int WIDNOW_HEIGHT_DEFAULT_CONFIRM_DIALOG = 120;

    /**
     * Height of the Windows menu bar that openWindow inserts at the top of the root pane; the
     * message panel animations use it as a vertical offset on Windows only.
     */
    public static final int WINDOW_MENUBAR_HEIGHT = 25;

    /**
     * Width of the install button in the ready-to-install dialog; onDownloaded picks the wider
     * value for Russian, German and Japanese locales.
     */
    public static final int INSTALL_AND_RELAUNCH_BUTTON_WIDTH = 150;
    public static final int INSTALL_AND_RELAUNCH_BUTTON_WIDTH_NON_EN = 200;

    /**
     * Preference key holding the user's proxy choice; both menus read it with a default of true,
     * so the box starts ticked when nothing is stored.
     */
    public static final String PROXY_ENABLED_CHECKBOX = "prxnbldcb";


    /**
     * Tries the bundle for the default locale first and falls back to US when it is missing; if
     * the US bundle is missing too, that second MissingResourceException reaches the caller.
     */
    public static ResourceBundle getResourceBundle() {
        ResourceBundle bundle = null;

        try {
            bundle = ResourceBundle.getBundle("bundles.Strings", Locale.getDefault());
        } catch (MissingResourceException ex) {
            logger.error(String.format("Resources for Locale=%s NOT found...try US", Locale.getDefault().toLanguageTag()), ex);

            bundle = ResourceBundle.getBundle("bundles.Strings", java.util.Locale.US);
        }

        return bundle;
    }


    /**
     * Loads the layout, registers its controller on the bus, sets up the stage (icon, close
     * handler, modality, style, position, title, scene, menu) and shows it, in that order. Returns
     * the controller typed as Initializable for callers to cast, or null when FXML loading throws
     * IOException; other exceptions are not caught here and reach the caller.
     */
    public static Initializable openWindow(Stage currentWindow, Class fxmlFileResource, String windowFileName, boolean isModal, StageStyle style, boolean addAppIcon, Stage newStage, Integer overrideWidth, Integer overrideHeight, String title, boolean needMenuBar) {
        BaseController controller = null;

        try {
            //use bundle resource
            ResourceBundle bundle = getResourceBundle();

            // The same bundle is handed to the FXMLLoader so %key references in the layout
            // resolve, and is reused below for the title and menu labels.
            FXMLLoader loader = new FXMLLoader(fxmlFileResource.getResource(String.format(FXML_NAME_FORMAT, windowFileName)), bundle);

            Parent frame = loader.load();

            // The layout's controller must extend BaseController; any other controller type fails
            // this cast, which the IOException handler does not catch.
            controller = (BaseController) loader.getController();

            //Save the current layout name
            controller.setLayoutName(windowFileName);

            //Register in EventBus
            logger.info(String.format("Register the window %s in EventBus", windowFileName));
            // From here the controller receives bus messages; the matching unregister happens in
            // the close-request handler below or in closeWindow.
            PcTokenSingleton.INSTANCE.getDeviceHelper().register(controller);

            // A caller-supplied stage is reused, otherwise a new one is created; initStyle and
            // initModality further down may only be applied by JavaFX before a stage is first
            // shown.
            Stage stage = newStage;

            if (stage == null) {
                stage = new Stage();
            }

            String osName = System.getProperty("os.name");

            // The application icon and the localised application name as title are only applied on
            // Windows; a title key passed by the caller overrides this title further down.
            if(PcTokenDeviceHelper.isWindows(osName)) {
                if (addAppIcon) {
                    Image icon = new Image(fxmlFileResource.getResourceAsStream("/images/app_icon.png"));
                    stage.getIcons().add(icon);
                }

                stage.setTitle(getApplicationName());
            }

            // Only the settings window gets this filter; EventType.ROOT makes it see every event
            // on the stage, and just mouse clicks and key presses are turned into a
            // UserPresentEvent on the bus.
            if (windowFileName.contentEquals(FXML_SETTINGS)) {
                stage.addEventFilter(EventType.ROOT, new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        if (event.getEventType() == MouseEvent.MOUSE_CLICKED || event.getEventType() == KeyEvent.KEY_PRESSED) {
                            PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UserPresentEvent());
                        }
                    }
                });
            }

            // JavaFX fires a close request only for external requests such as the window's close
            // button, not for Stage.close(), so this handler covers user-closed windows while
            // closeWindow sends the same message and unregistration for closes done in code.
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                private Initializable controller;

                @Override
                public void handle(WindowEvent event) {
                    //Send Message for closing panel
                    logger.info(String.format("Send Message window %s will be closed", windowFileName));
                    PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new CloseWindowEvent(windowFileName));

                    //Unregister in EventBus
                    logger.info(String.format("Unregister the window %s in EventBus", windowFileName));
                    PcTokenSingleton.INSTANCE.getDeviceHelper().unregister(controller);
                }

                // Stores the controller in the handler and returns the handler itself, so it can
                // be created, filled and passed to setOnCloseRequest in one expression.
                public EventHandler<WindowEvent> init(Initializable controller) {
                    this.controller = controller;

                    return this;
                }
            }.init(controller));

            // Modal windows get the caller's window as owner and block input to every other window
            // of the application until closed.
            if (isModal) {
                stage.initOwner(currentWindow);
                stage.initModality(Modality.APPLICATION_MODAL);
            }

            stage.initStyle(style);
            stage.setResizable(false);

            //For specific windows - use special screen number and position
            Integer specificPositionX = null;
            Integer specificPositionY = null;
            // Null when no screen index was ever saved, which also disables the saved-position
            // branch below.
            Integer windowSpecificScreenNum = getSavedScreenNumber();

            // The saved position is reused only for the four main layouts, only when a current
            // window exists, and only when that window lies wholly on the saved screen; for
            // example saved screen 1 and a window inside screen 1 gives a match, while a window
            // straddling two screens gives null from getCurrentScreen and so falls back to
            // centring.
            if ((FXML_HOME.equals(windowFileName) || FXML_UNPAIRED.equals(windowFileName) || FXML_NEW_PROFILE.equals(windowFileName) || FXML_PROFILES_LIST.equals(windowFileName)) && currentWindow != null &&
                    (windowSpecificScreenNum != null && windowSpecificScreenNum.equals(getCurrentScreen(currentWindow)))) {
                // Either coordinate can come back null for the -1 marker, and then the centring
                // branch runs instead.
                specificPositionX = geWindowPositionX();
                specificPositionY = getWindowPositionY();
            }

            //Positioning: default - center parent stage
            if (specificPositionX == null || specificPositionY == null) {
                //Use explicit layout change
                BoundingBox boundingBox = null;

                // With a parent window its current bounds are the reference for centring; with
                // none the bounds stay null and setupStageLocation centres on the saved screen or
                // the primary screen.
                if (currentWindow != null) {
                    boundingBox = new BoundingBox(currentWindow.getX(), currentWindow.getY(), currentWindow.getWidth(), currentWindow.getHeight());
                }

                setupStageLocation(stage, boundingBox, overrideWidth, overrideHeight, windowSpecificScreenNum, osName);
            } else {
                // The saved coordinates are applied as stored; they are not checked against the
                // current screen bounds here.
                stage.setX(specificPositionX);
                stage.setY(specificPositionY);

                //Ensure that the window becomes visible
                stage.toFront();
            }

            // The title is a bundle key, so a key missing from the bundle throws
            // MissingResourceException, which the IOException handler does not catch.
            if (title != null) {
                stage.setTitle(bundle.getString(title));
            }

            Scene scene = null;

            // An explicit scene size is used only when both width and height are given; otherwise
            // the scene takes the layout's preferred size.
            if (overrideWidth != null && overrideHeight != null) {
                scene = new Scene(frame, overrideWidth, overrideHeight);
            } else {
                scene = new Scene(frame);
            }

            //Create the platform menu
            if (needMenuBar) {
                // On Windows the menu becomes child 0 of the scene root, which must therefore be a
                // Pane; the unpair entry is offered only on the home layout with a PIN set, and
                // the proxy entry only when a proxy is configured and not restrictive.
                if (PcTokenDeviceHelper.isWindows(osName)) {
                    MenuBar menuBar = buildWindowsMenu(currentWindow, fxmlFileResource, bundle, !PcTokenSingleton.INSTANCE.getPreferenceManager().isAutoUpdatedisabled(), FXML_HOME.equals(windowFileName) && PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet(), PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() && !PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRestrictive(), windowFileName);

                    // buildWindowsMenu returns null when none of its features apply, in which case
                    // the layout gets no menu bar at all.
                    if (menuBar != null) {
                        ((Pane) scene.getRoot()).getChildren().add(0, menuBar);
                    }
                } else if (PcTokenDeviceHelper.isMac(osName)) {
                    // On macOS nothing is added to the scene; setMacMenu builds an
                    // application-level menu instead.
                    setMacMenu(windowFileName);
                }
            }

            //Transparent dialogs
            if (StageStyle.TRANSPARENT == style) {
                // A null fill leaves the scene background see-through, so a TRANSPARENT stage
                // shows only what the layout draws.
                scene.setFill(null);
            }

            // Only main layouts replace the current stage and controller in PcTokenSingleton; menu
            // actions, profile switching and dialogs opened over the main window all read these
            // two values.
            if (FXML_UNPAIRED.equals(windowFileName) || FXML_HOME.equals(windowFileName) || FXML_SETTINGS.equals(windowFileName) || FXML_NEW_PROFILE.equals(windowFileName)
                    || FXML_PROFILES_LIST.equals(windowFileName) || FXML_PINCODE.equals(windowFileName)) {
                PcTokenSingleton.INSTANCE.setCurrentStage(stage);
                PcTokenSingleton.INSTANCE.setCurrentController(controller);
            }

            // When the window being replaced is minimised, the new stage is shown already
            // iconified and at zero opacity until after show, so it takes over the minimised state
            // instead of appearing on screen; opacity is restored afterwards.
            if (currentWindow != null && currentWindow.isIconified()) {
                logger.info("switching stages in iconified mode");

                stage.setOpacity(0);

                stage.setScene(scene);
                stage.setMinHeight(overrideHeight);
                stage.setIconified(true);
                stage.show();
                stage.setOpacity(1);
            } else {
                stage.setScene(scene);
                stage.setMinHeight(overrideHeight);
                stage.show();
            }
        } catch (IOException e) {
            logger.error(String.format("open Window %sFAILED", windowFileName), e);
        }

        // Null here means the load failed, and callers that cast and use the result straight away
        // would fail on it.
        return controller;
    }

    /**
     * Reads the file path of the logback appender named "FILE" on the root logger; the root logger
     * must be a logback Logger and that appender a RollingFileAppender for the casts to hold.
     * runUpdateTask uses the result to find the log folder.
     */
    private static String getCurrentLogFile() {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

        RollingFileAppender fileLogger = (RollingFileAppender) logger.getAppender("FILE");

        return fileLogger.getFile();
    }

    /**
     * Appends the ENVIRONMENT configuration value to the base name unless it equals "PRODUCTION",
     * for example "QA" gives the base name plus "-QA"; a missing value is not "PRODUCTION" either,
     * and string concatenation then renders it as "-null".
     */
    public static String getApplicationName(Configuration configuration) {
        String environment = configuration.getStringValue("ENVIRONMENT");
        String appName = applicationName;

        if (!"PRODUCTION".equals(environment)) {
            appName = applicationName + "-" + environment;
        }

        return appName;
    }

    /**
     * Convenience form reading the configuration held by PcTokenSingleton; the result is used as
     * the Windows title, the Mac menu title, in the update error text and to build the restart
     * command.
     */
    public static String getApplicationName() {
        return getApplicationName(PcTokenSingleton.INSTANCE.getConfiguration());
    }


    /**
     * Builds one menu labelled with the "help" bundle text and filled in this order: update items,
     * proxy item, unpair item, profiles item. Returns null when none of the three feature flags is
     * set, so the profiles item is only reachable on Windows when at least one of them applies.
     */
    private static MenuBar buildWindowsMenu(Stage currentWindow, Class fxmlFileResource, ResourceBundle bundle, boolean isAutoupdateEnabled, boolean hasPinCode, boolean isProxyEnabled, String windowFileName) {
        MenuBar menuBar = null;

        // A failure after the MenuBar is created is logged, and the bar returned without its menu
        // attached, because the menu is added to it only at the very end.
        if (isAutoupdateEnabled || hasPinCode || isProxyEnabled) {
            try {
                menuBar = new MenuBar();

                Menu generalMenu = new Menu(bundle.getString("help"));

                if (isAutoupdateEnabled) {
                    MenuItem checkUpdates = buildUpdatesMenuItem(bundle);
                    CheckMenuItem autoUpdate = buildAutoUpdatesCheckItem(generalMenu, bundle);

                    generalMenu.getItems().add(checkUpdates);
                    generalMenu.getItems().add(autoUpdate);

                    // State is refreshed each time the menu opens, because an update may start or
                    // the preference may change after the menu was built; on Windows the
                    // auto-update item is hidden during an update, whereas the Mac menu only
                    // disables it.
                    generalMenu.setOnShowing(new EventHandler<Event>() {
                        @Override
                        public void handle(Event event) {
                            checkUpdates.disableProperty().set(PcTokenSingleton.INSTANCE.isIsUpdateInProgress());
                            autoUpdate.setVisible(!PcTokenSingleton.INSTANCE.isIsUpdateInProgress());
                            autoUpdate.setSelected(PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(UpdateController.AUTOMATICALLY_DOWNLOAD_INSTALL, false));
                        }
                    });
                }

                if (isProxyEnabled) {
                    CheckMenuItem enableProxy = buildProxyMenuItem(bundle);
                    // Stored state is read with a default of true, so without a stored preference
                    // the proxy item appears ticked.
                    enableProxy.setSelected(PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(ControllerHelper.PROXY_ENABLED_CHECKBOX, true));

                    generalMenu.getItems().add(enableProxy);
                }

                if (hasPinCode) {
                    generalMenu.getItems().add(buildUnpairMenuItem(bundle));
                }

                // Produces either a profiles submenu or a single add-profile item, depending on
                // profile mode.
                MenuItem profilesItem = buildProfilesMenu(bundle, windowFileName);

                generalMenu.getItems().add(profilesItem);

                menuBar.getMenus().add(generalMenu);
            } catch (Throwable e) {
                logger.error("Menu creation FAILED", e);
            }
        }

        return menuBar;
    }


    /**
     * Builds a menu titled with the application name holding the update items, the proxy item,
     * separators, three items taken from the object for the default locale, the profiles item and
     * one more item from that object, then hands the menu to that object. Any failure is logged
     * and the window stays without this menu.
     */
    private static void setMacMenu(String windowFileName) {
        try {
            //use bundle resource
            ResourceBundle bundle = getResourceBundle();

            String appName = getApplicationName();

            // Obtained for the default locale; the items it supplies are placed between separators
            // in the order d, c, b and, after the profiles item, c with the name.
            a_2 menuBar = a_2.a(Locale.getDefault());

            Menu generalMenu = new Menu(appName);

            if (!PcTokenSingleton.INSTANCE.getPreferenceManager().isAutoUpdatedisabled()) {
                MenuItem checkUpdates = buildUpdatesMenuItem(bundle);
                CheckMenuItem autoUpdate = buildAutoUpdatesCheckItem(generalMenu, bundle);

                generalMenu.getItems().add(checkUpdates);
                generalMenu.getItems().add(autoUpdate);

                // Unlike the Windows variant, the auto-update item stays visible during an update
                // and is only disabled.
                generalMenu.setOnShowing(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        checkUpdates.disableProperty().set(PcTokenSingleton.INSTANCE.isIsUpdateInProgress());
                        autoUpdate.disableProperty().set(PcTokenSingleton.INSTANCE.isIsUpdateInProgress());
                        autoUpdate.setSelected(PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(UpdateController.AUTOMATICALLY_DOWNLOAD_INSTALL, false));
                    }
                });
            }

            // Despite its name this flag governs only the proxy item; the separator that follows
            // is added in every case.
            boolean addSeparatorMenu = PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() && !PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRestrictive();

            if (addSeparatorMenu) {
                CheckMenuItem enableProxy = buildProxyMenuItem(bundle);
                enableProxy.setSelected(PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry(ControllerHelper.PROXY_ENABLED_CHECKBOX, true));

                generalMenu.getItems().add(enableProxy);
            }

            generalMenu.getItems().add(new SeparatorMenuItem());

            generalMenu.getItems().add(menuBar.d(appName));
            generalMenu.getItems().add(menuBar.c());
            generalMenu.getItems().add(menuBar.b());
            generalMenu.getItems().add(new SeparatorMenuItem());

            MenuItem profilesItem = buildProfilesMenu(bundle, windowFileName);

            generalMenu.getItems().add(profilesItem);
            generalMenu.getItems().add(new SeparatorMenuItem());
            generalMenu.getItems().add(menuBar.c(appName));

            menuBar.a(generalMenu);
        } catch (Throwable e) {
            logger.error("Set global menu FAILED", e);
        }
    }


    /**
     * Creates the auto-update toggle with a fixed id so it can be found by
     * FXML_DYNAMIC_ID_AUTOUPDATECHECKBOX. On action the new state is written to the user
     * preferences and read back as text; if nothing was stored or the stored text differs, the
     * tick is reverted and a warning logged. For example, ticking stores true and reads "true", so
     * the tick stays.
     */
    private static CheckMenuItem buildAutoUpdatesCheckItem(Menu generalMenu, ResourceBundle bundle) {
        CheckMenuItem autoUpdate = new CheckMenuItem(bundle.getString("enable_automatic_updates"));

        autoUpdate.setId(FXML_DYNAMIC_ID_AUTOUPDATECHECKBOX);
        autoUpdate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                boolean enableAutoupdate = autoUpdate.isSelected();

                PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(UpdateController.AUTOMATICALLY_DOWNLOAD_INSTALL, enableAutoupdate);

                //value changed
                String autoDowloadValue = PcTokenSingleton.INSTANCE.getAppUserPreferences().getEntry(UpdateController.AUTOMATICALLY_DOWNLOAD_INSTALL, null);

                // Boolean.valueOf parses the stored text case-insensitively, so "TRUE" also counts
                // as a match for true.
                if ((autoDowloadValue == null) || (enableAutoupdate != Boolean.valueOf(autoDowloadValue))) {
                    //Restore the selected state
                    autoUpdate.setSelected(!enableAutoupdate);

                    logger.warn("unable to set new autoupdate flag");
                }
            }
        });

        return autoUpdate;
    }

    /**
     * The action runs a forced check, which shows the progress dialog, against whatever stage is
     * current in PcTokenSingleton when clicked, not when the item was built.
     */
    private static MenuItem buildUpdatesMenuItem(ResourceBundle bundle) {
        MenuItem item = new MenuItem(bundle.getString("check_for_updates"));

        item.setOnAction(e -> checkForUpdate(PcTokenSingleton.INSTANCE.getCurrentStage(), MainApp.class, bundle, true));

        return item;
    }

    /**
     * In profile mode each profile becomes a check item; the current profile is shown ticked and
     * inert unless the profiles list is on screen, in which case no item is ticked and every item
     * switches. Delete-current is offered only outside the list panel and with two or more
     * profiles; outside profile mode a single add-profile item is returned. The profiles come from
     * a HashSet, so their menu order is not fixed.
     */
    private static MenuItem buildProfilesMenu(ResourceBundle bundle, String windowFileName) {
        MenuItem item = null;

        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isProfileMode()) {
            Menu manageProfilesMenu = new Menu(bundle.getString("profiles_menu_label"));

            boolean isShowingProfilesPanel = FXML_PROFILES_LIST.equals(windowFileName);
            HashSet<String> profiles = PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles();
            String currentProfile = PcTokenSingleton.INSTANCE.getPreferenceManager().getCurrentProfile();

            for(String profile : profiles) {
                CheckMenuItem profileItem = new CheckMenuItem(profile);

                if (profile.equals(currentProfile) && !isShowingProfilesPanel) {
                    profileItem.setSelected(true);
                } else {
                    // The tick is set at once and then chooseNewActiveProfile swaps the whole app
                    // over to the chosen profile.
                    profileItem.setOnAction(e -> {
                        profileItem.setSelected(true);

                        chooseNewActiveProfile(profile);
                    });
                }

                manageProfilesMenu.getItems().add(profileItem);
            }

            if (!isShowingProfilesPanel && profiles.size() > 1) {
                manageProfilesMenu.getItems().add(new SeparatorMenuItem());

                //Delete current profile
                MenuItem deleteCurrentProfileMenuItem = new MenuItem(bundle.getString("del_current_profile_menu"));

                // The current profile name is captured when the menu is built; openWindow builds a
                // fresh menu each time it opens a window with a menu, so the value matches that
                // window.
                deleteCurrentProfileMenuItem.setOnAction(e -> deleteCurrentProfile(currentProfile));

                manageProfilesMenu.getItems().add(deleteCurrentProfileMenuItem);
            }

            item = manageProfilesMenu;
        } else {
            MenuItem addProfileItem = new MenuItem(bundle.getString("add_profile_menu"));

            addProfileItem.setOnAction(e -> openAddProfileWindow());

            item = addProfileItem;
        }

        return item;
    }

    /**
     * Removes the profile from the preference manager first, then openManageProfilesWindow
     * re-initialises the app and shows the remaining profiles.
     */
    private static void deleteCurrentProfile(String currentProfile) {
        PcTokenSingleton.INSTANCE.getPreferenceManager().removeProfile(currentProfile);

        openManageProfilesWindow();
    }

    /**
     * Order matters: the profile is stored, the current window closed, the singleton
     * re-initialised for the new profile, in-memory keys destroyed and the PIN marked locked so
     * the new profile starts locked, user preferences reloaded, MainApp put back on the bus, and
     * finally the default layout opened on the current stage.
     */
    public static void chooseNewActiveProfile(String newProfile) {
        PcTokenSingleton.INSTANCE.getPreferenceManager().setCurrentProfile(newProfile);

        closeWindow(PcTokenSingleton.INSTANCE.getCurrentController().getLayoutName(), PcTokenSingleton.INSTANCE.getCurrentStage(), PcTokenSingleton.INSTANCE.getCurrentController());

        //Don't lost DeviceHelper instance and init again the platform
        MainApp mainApp = PcTokenSingleton.INSTANCE.getMainAppInstance();

        PcTokenSingleton.INSTANCE.init(PcTokenSingleton.INSTANCE.isFileSystemValue(), newProfile);
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        PcTokenSingleton.INSTANCE.setIsPinUnlocked(false);
        InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();

        //Register main app panel in MessageBus again
        PcTokenSingleton.INSTANCE.getDeviceHelper().register(mainApp);

        loadDefaultFlow(PcTokenSingleton.INSTANCE.getCurrentStage());
    }

    /**
     * Closes the current main window and opens the default layout in a brand new Stage rather than
     * the closed one.
     */
    public static void backToNonProfileMode() {
        closeWindow(PcTokenSingleton.INSTANCE.getCurrentController().getLayoutName(), PcTokenSingleton.INSTANCE.getCurrentStage(), PcTokenSingleton.INSTANCE.getCurrentController());

        loadDefaultFlow(new Stage());
    }

    /**
     * Picks the first layout: PIN set gives home, PIN required but not set gives the PIN screen,
     * otherwise home if the app is active and the unpaired screen if not. No parent window is
     * passed, so the saved-position branch of openWindow is skipped and setupStageLocation centres
     * the window on the saved or primary screen.
     */
    public static void loadDefaultFlow(Stage stage) {
        if(PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {
            logger.info("pincode is set");
            ControllerHelper.openWindow(null, MainApp.class, ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, stage, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight(), null, true);
        } else if(PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeRequired()) {
            logger.info("pincode is required, still not set");
            ControllerHelper.openWindow(null, MainApp.class, ControllerHelper.FXML_PINCODE, false, StageStyle.DECORATED, true, stage, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight(), null, true);
        } else {
            logger.info("pincode is not required");
            if (PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive()) {
                ControllerHelper.openWindow(null, MainApp.class, ControllerHelper.FXML_HOME, false, StageStyle.DECORATED, true, stage, HomeController.WINDOW_WIDTH, HomeController.calculateWindowHeight(), null, true);
            } else {
                ControllerHelper.openWindow(null, MainApp.class, ControllerHelper.FXML_UNPAIRED, false, StageStyle.DECORATED, true, stage, UnpairedController.WIDNOW_WIDTH, UnpairedController.calculateWindowHeight(), null, true);
            }
        }
    }

    /**
     * The action opens the unpair confirmation as a modal decorated dialog over the current stage,
     * its height raised by getWindowHeightOffset to cover title bar and menu.
     */
    private static MenuItem buildUnpairMenuItem(ResourceBundle bundle) {
        MenuItem item = new MenuItem(bundle.getString(ControllerHelper.STRING_UNPAIR_DIALOG_CONFIRM));

        item.setOnAction(e -> {
            ConfirmationDialogController confirmationController = (ConfirmationDialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(), MainApp.class, ControllerHelper.FXML_UNPAIR_DIALOG, true, StageStyle.DECORATED, true, null, ConfirmationDialogController.WINDOW_WIDTH, ConfirmationDialogController.WINDOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), ControllerHelper.STRING_UNPAIR_DIALOG_TITLE, false);
        });

        return item;
    }

    /**
     * Same write-then-read-back check as the auto-update item: the new state is stored, read back
     * as text, and on a mismatch or missing value the tick is reverted and a warning logged
     * instead of the success message.
     */
    private static CheckMenuItem buildProxyMenuItem(ResourceBundle bundle) {
        CheckMenuItem item = new CheckMenuItem(bundle.getString("enable_proxy"));

        item.setOnAction(e -> {
            boolean enableProxy = item.isSelected();

            PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(PROXY_ENABLED_CHECKBOX, enableProxy);

            //value changed
            String proxyEnabled = PcTokenSingleton.INSTANCE.getAppUserPreferences().getEntry(PROXY_ENABLED_CHECKBOX, null);

            if ((proxyEnabled != null) && (enableProxy == Boolean.valueOf(proxyEnabled))) {
                logger.info(String.format("set enableProxy flag to %s", enableProxy));
            } else {
                item.setSelected(!enableProxy);

                logger.warn("unable to set new enableProxy flag");
            }
        });

        return item;
    }


    /**
     * Does nothing at all when auto-update is disabled, even for a forced check. A forced check
     * shows the update overlay and a progress dialog whose button and close both cancel the
     * listener; an unforced check runs with no UI set up here. The task is started only after the
     * dialog is handed to the listener.
     */
    public static void checkForUpdate(Stage stage, Class fxmlResource, ResourceBundle bundle, boolean forceUpdate) {
        if (PcTokenSingleton.INSTANCE.getPreferenceManager().isAutoUpdatedisabled()) {
            return;
        }

        Configuration configuration = PcTokenSingleton.INSTANCE.getConfiguration();

        final String updaterServiceUrl = configuration.getStringValue("URL_UPDATER");

        final String appVersion = configuration.getStringValue("VERSION_NUMBER");
        final CheckForUpdateListenerImpl checkForUpdateListener = new CheckForUpdateListenerImpl(bundle, appVersion, forceUpdate);

        final CheckForUpdate updateTask = new CheckForUpdate(updaterServiceUrl, configuration.getStringValue("JWT_PUBLIC_KEY"), checkForUpdateListener);

        if (forceUpdate) {
            PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.SHOW));

            //Show modal dialog here
            final ProgressDialogController controller = (ProgressDialogController) ControllerHelper.openWindow(stage, fxmlResource, ControllerHelper.FXML_PROGRESS_DIALOG, true, StageStyle.DECORATED, true, null, ProgressDialogController.WIDNOW_WIDTH, ProgressDialogController.WIDNOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), "updating_dialog_title", false);

            // The bar is set full with empty text, as the check reports no byte progress; the
            // dialog acts only as a busy indicator.
            controller.setProgress(100);
            controller.setProgressText("");

            controller.setLayoutName(FXML_PROGRESS_DIALOG);
            controller.setTitle(bundle.getString("check_for_updates"));

            //Cancel/Close
            controller.setButtonText(bundle.getString(STRING_CANCEL));

            Runnable cancelAction = new Runnable() {
                @Override
                public void run() {
                    //Raise the cancel flag when button clicked
                    checkForUpdateListener.setCanceled();
                    // Clearing the close listener after the first cancel keeps the later closing
                    // of the dialog from running this cancel action a second time.
                    controller.setOnCloseWindowListener(null);
                }
            };

            controller.setOnButtonClickListener(cancelAction);
            controller.setOnCloseWindowListener(cancelAction);

            checkForUpdateListener.setCheckForUpdateController(controller);
        }

        // Start the Task.
        updateTask.start();
    }

    /**
     * Downloads and installs the given version through Updater, into the system temporary folder,
     * passing the log folder along; the anonymous listener drives the download dialog, the
     * ready-to-install dialog, the error alert and the exit or restart once updated.
     */
    public static void runUpdateTask(ResourceBundle bundle, VersionItem versionItem) {
        String destPath = System.getProperty("java.io.tmpdir");
        //Set log file path
        String logFile = getCurrentLogFile();
        // The log folder is the log path up to its last separator, for example
        // "/var/log/app/client.log" gives "/var/log/app"; a path without a separator or a null
        // path gives null.
        int coutner = logFile == null ? -1 : logFile.lastIndexOf(File.separator);
        String logDir = coutner == -1 ? null : logFile.substring(0, coutner);

        Updater.UpdateListener updateTask = new Updater.UpdateListener() {
            // Set on the FX thread in onStartDownloading and used by the later callbacks;
            // Platform.runLater keeps posted runnables in order, so the progress updates queued
            // after it see it assigned.
            private ProgressDialogController controller;
            // Written on the FX thread when the user cancels and read through isStopped() by the
            // updater, which may poll from another thread, hence volatile.
            private volatile boolean isStopped = false;
            // Filled by init from the "downloading_progress" bundle text before the listener
            // reaches Updater; onDownloading formats it with two float MB values.
            private String progressTextFormat;

            @Override
            public boolean isStopped() {
                return isStopped;
            }

            // Shows the update overlay and a modal progress dialog at 0 percent with a cancel
            // button; both the button and closing the window stop the download.
            @Override
            public void onStartDownloading() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.SHOW));
                        //Modal dialog
                        //Show modal dialog here
                        controller = (ProgressDialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(), getClass(), ControllerHelper.FXML_PROGRESS_DIALOG, true, StageStyle.DECORATED, true, null, ProgressDialogController.WIDNOW_WIDTH, ProgressDialogController.WIDNOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), "updating_dialog_title", false);

                        controller.setProgress(0);
                        controller.setProgressText(bundle.getString("start_downloading"));

                        controller.setLayoutName(FXML_PROGRESS_DIALOG);
                        controller.setTitle(bundle.getString("downloading_update"));

                        //Cancel
                        controller.setButtonText(bundle.getString(STRING_CANCEL));
                        Runnable cancelAction = new Runnable() {
                            @Override
                            public void run() {
                                // The guard sends the HIDE overlay message only once, even if the
                                // button and the window close both run this action.
                                if (!isStopped) {
                                    isStopped = true;
                                    PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
                                }
                                controller.setOnCloseWindowListener(null);
                            }
                        };
                        controller.setOnButtonClickListener(cancelAction);
                        controller.setOnCloseWindowListener(cancelAction);
                    }
                });
            }

            // Computes the percentage and text on the calling thread and applies them on the FX
            // thread. Worked example: 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760
            // = 30 percent, and the text receives 3.0 and 10.0 MB.
            @Override
            public void onDownloading(final long downloaded, final long total) {
                // The multiplication happens in long before the cast, so large byte counts do not
                // overflow int before dividing by total.
                int p = (int) (downloaded * 100 / total);
                String text = String.format(progressTextFormat, downloaded / (float) MB, total / (float) MB);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        controller.setProgress(p);
                        controller.setProgressText(text);
                    }
                });
            }

            // Replaces the download dialog with a new one offering install and relaunch: the
            // button sends InstallAndRelaunchEvent(true), closing the window sends
            // InstallAndRelaunchEvent(false).
            @Override
            public void onDownloaded() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The download dialog's close listener is cleared before closing it in
                        // code, so the cancel action does not fire and mark the finished download
                        // as stopped.
                        if (controller != null) {
                            controller.setOnCloseWindowListener(null);
                            controller.closeDialog();
                            controller = null;
                        }

                        //Modal dialog
                        //Show modal dialog here
                        final ProgressDialogController dlgCtrl = (ProgressDialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(), getClass(), ControllerHelper.FXML_PROGRESS_DIALOG, true, StageStyle.DECORATED, true, null, ProgressDialogController.WIDNOW_WIDTH, ProgressDialogController.WIDNOW_HEIGHT + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), "updating_dialog_title", false);

                        dlgCtrl.setLayoutName(FXML_PROGRESS_DIALOG);

                        dlgCtrl.setProgress(100);
                        dlgCtrl.setProgressText("");

                        dlgCtrl.setTitle(bundle.getString("ready_to_install"));

                        //Install and relaunch/Close
                        dlgCtrl.setButtonText(bundle.getString("install_and_relaunch"));
                        int buttonLength = INSTALL_AND_RELAUNCH_BUTTON_WIDTH;

                        String language = Locale.getDefault().getLanguage();

                        // Russian, German and Japanese get the wider install button; every other
                        // language uses the default width.
                        if (language.equals(Locale.forLanguageTag("ru").getLanguage()) || language.equals(Locale.GERMAN.getLanguage()) || language.equals(Locale.JAPANESE.getLanguage())) {
                            buttonLength = INSTALL_AND_RELAUNCH_BUTTON_WIDTH_NON_EN;
                        }

                        dlgCtrl.setButtonLength(buttonLength);

                        dlgCtrl.setOnButtonClickListener(new Runnable() {
                            @Override
                            public void run() {
                                logger.info("Update APPROVED by user");
                                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new InstallAndRelaunchEvent(true));

                                // After approval the close listener is cleared so the window
                                // closing afterwards does not also send the cancel event.
                                dlgCtrl.setOnCloseWindowListener(null);
                            }
                        });

                        dlgCtrl.setOnCloseWindowListener(new Runnable() {
                            @Override
                            public void run() {
                                logger.info("Update CANCELED by user");
                                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new InstallAndRelaunchEvent(false));
                            }
                        });
                    }
                });
            }

            // Closes any open progress dialog, hides the overlay and then restarts on macOS, or on
            // Windows ends the FX runtime and exits the JVM a second later; on any other OS the
            // app keeps running.
            @Override
            public void onUpdated() {
                if (controller != null) {
                    controller.setOnCloseWindowListener(null);

                    // This callback may run off the FX thread, so only the close itself is posted
                    // with Platform.runLater.
                    Platform.runLater(() -> controller.closeDialog());
                }

                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));

                String osName = System.getProperty("os.name");

                if(PcTokenDeviceHelper.isMac(osName)) {
                    restartApplication();
                } else if (PcTokenDeviceHelper.isWindows(osName)) {
                    //call exit
                    logger.info("Stop the instance. The app will be launched after installation");
                    Platform.exit();
                    // The separate thread gives Platform.exit about a second to wind down the FX
                    // runtime before System.exit ends the JVM with status 0.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try { Thread.sleep(1000); } catch(InterruptedException ex) {}
                            System.exit(0);
                        }
                    }).start();
                }
            }

            // Closes the download dialog on the FX thread if one is open and hides the overlay;
            // the close listener is cleared first so closing in code does not rerun the cancel
            // action.
            @Override
            public void onCanceled() {
                if (controller != null) {
                    controller.setOnCloseWindowListener(null);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            controller.closeDialog();
                        }
                    });
                }

                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
            }

            // Closes any progress dialog and shows a modal error alert whose body is the
            // "update_failed" text formatted with the application name.
            @Override
            public void onError() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (controller != null) {
                            controller.setOnCloseWindowListener(null);
                            controller.closeDialog();
                        }

                        // The overlay stays shown while the error alert is up and is hidden when
                        // the user presses OK or closes the alert.
                        PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.SHOW));

                        //Show alert dialog
                        DialogController dlgAlertCtrl = (DialogController) ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(), getClass(), ControllerHelper.FXML_ALERT_DIALOG_DEFAULT_STYLE, true, StageStyle.DECORATED, true, null, ControllerHelper.WIDNOW_WIDTH_DEFAULT_ALERT_DIALOG, ControllerHelper.WIDNOW_HEIGHT_DEFAULT_ALERT_DIALOG + ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED), null, false);

                        dlgAlertCtrl.setTitle(bundle.getString("error"));
                        dlgAlertCtrl.setBody(String.format(bundle.getString("update_failed"), ControllerHelper.getApplicationName()));
                        dlgAlertCtrl.setConfirmButtonText(bundle.getString(STRING_OK));

                        Runnable hideOverlay = new Runnable() {
                            @Override
                            public void run() {
                                PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new UpdateAppEvent(UpdateAppEvent.OverlayStatus.HIDE));
                            }
                        };
                        // Both confirming and closing the alert hide the overlay that was shown
                        // just before it opened.
                        dlgAlertCtrl.setOnConfirmClickListener(hideOverlay);
                        dlgAlertCtrl.setOnCloseWindowListener(hideOverlay);
                    }
                });
            }

            // Must run before the listener is passed to Updater, because onDownloading relies on
            // progressTextFormat; it returns the listener so creation and setup fit in one
            // expression.
            public Updater.UpdateListener init(ResourceBundle bundle) {
                progressTextFormat = bundle.getString("downloading_progress");

                return this;
            }
        }.init(bundle);

        // The Updater receives the temp folder as destination, the version to install, the log
        // folder (possibly null) and this listener.
        Updater updater = new Updater(destPath, versionItem, logDir, updateTask);

        // Start the Task.
        updater.start();
    }

    /**
     * Swaps the current main window for the add-profile layout in a new stage, loading resources
     * through the current controller's class.
     */
    public static void openAddProfileWindow() {
        ControllerHelper.move2window(PcTokenSingleton.INSTANCE.getCurrentController(), PcTokenSingleton.INSTANCE.getCurrentStage(), PcTokenSingleton.INSTANCE.getCurrentController().getClass(), ControllerHelper.FXML_NEW_PROFILE, false, StageStyle.DECORATED, true, null, AddProfileController.WIDNOW_WIDTH, AddProfileController.calculateWindowHeight());
    }

    /**
     * The height comes from the profile count read before re-initialising; the singleton is then
     * re-initialised with a null profile, user preferences reloaded, MainApp registered again and
     * the profiles list opened on the current stage.
     */
    public static void openManageProfilesWindow() {
        //Calculate new height
        int windowHeight = ProfilesListController.calculateWindowHeight(PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles().size(), StageStyle.DECORATED);

        closeWindow(PcTokenSingleton.INSTANCE.getCurrentController().getLayoutName(), PcTokenSingleton.INSTANCE.getCurrentStage(), PcTokenSingleton.INSTANCE.getCurrentController());

        //Don't lost DeviceHelper instance and init again the platform
        MainApp mainApp = PcTokenSingleton.INSTANCE.getMainAppInstance();

        PcTokenSingleton.INSTANCE.init(PcTokenSingleton.INSTANCE.isFileSystemValue(), null);
        InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();

        //Register main app panel in MessageBus again
        PcTokenSingleton.INSTANCE.getDeviceHelper().register(mainApp);

        ControllerHelper.openWindow(PcTokenSingleton.INSTANCE.getCurrentStage(), MainApp.class, ControllerHelper.FXML_PROFILES_LIST, false, StageStyle.DECORATED, true, PcTokenSingleton.INSTANCE.getCurrentStage(), ProfilesListController.WINDOW_WIDTH, windowHeight, null, true);
    }

    /**
     * Closes the current window and opens the next layout with the old stage as parent, so the new
     * one is centred on the old window's last bounds or placed at the saved position; the new
     * window gets a menu and no title key.
     */
    public static void move2window(BaseController currentController, Stage currentStage, Class fxmlResource, String windowFileName, boolean isModal, StageStyle style, boolean addAppIcon, Stage newStage, Integer overrideWidth, Integer overrideHeight) {
        ControllerHelper.closeWindow(currentController.getLayoutName(), currentStage, currentController);

        ControllerHelper.openWindow(currentStage, fxmlResource, windowFileName, isModal, style, addAppIcon, newStage, overrideWidth, overrideHeight, null, true);
    }


    /**
     * The CloseWindowEvent is sent in every case, but the stage is closed and the controller
     * unregistered only when a stage is given; Stage.close() does not fire the close-request
     * handler set in openWindow, so this method does that work itself.
     */
    public static void closeWindow(String currentLayoutName, Stage currentStage, Initializable controller) {
        //Send Message for closing panel
        logger.info(String.format("Send Message window %s will be closed", currentLayoutName));
        PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new CloseWindowEvent(currentLayoutName));

        if (currentStage != null) {
            currentStage.close();

            //Unregister in EventBus
            logger.info(String.format("Unregister the previous window in EventBus"));
            PcTokenSingleton.INSTANCE.getDeviceHelper().unregister(controller);
        }
    }





    /**
     * Clears the saved screen index and both coordinates, so the next main window is centred
     * instead of restored.
     */
    public static void removeCurrentWindowPosition() {
        PcTokenSingleton.INSTANCE.getAppUserPreferences().removeEntryByKey(CURRENT_SCREEN);
        PcTokenSingleton.INSTANCE.getAppUserPreferences().removeEntryByKey(MAIN_WINDOW_POSITION_X);
        PcTokenSingleton.INSTANCE.getAppUserPreferences().removeEntryByKey(MAIN_WINDOW_POSITION_Y);
    }

    /**
     * Reads the saved screen index with -1 as the missing marker and turns that marker into null.
     */
    public static Integer getSavedScreenNumber() {
        Integer currentScreenNum = PcTokenSingleton.INSTANCE.getAppUserPreferences().getIntEntry(CURRENT_SCREEN, -1);

        if (currentScreenNum == -1) {
            //Default action: center it on the primary screen
            currentScreenNum = null;
        }

        return currentScreenNum;
    }

    /**
     * Returns the index, in Screen.getScreens() order, of the first screen whose bounds wholly
     * contain the window rectangle, or null. Example: screens 1920 wide at x 0 and x 1920 and a
     * 400 wide window at x 1800 span both, so neither contains it and the result is null.
     */
    public static Integer getCurrentScreen(Stage appWindow) {
        Rectangle2D appWD = new Rectangle2D(appWindow.getX(), appWindow.getY(), appWindow.getWidth(), appWindow.getHeight());
        ObservableList<Screen> screens = Screen.getScreens();
        Integer currentScreenNum = null;
        int k = 0;

        for(Screen screen : screens) {
            Rectangle2D recData = screen.getBounds();

            if (recData.contains(appWD)) {
                currentScreenNum = k;

                break;
            }

            k++;
        }

        return currentScreenNum;
    }

    /**
     * When the window lies on no single screen nothing is written and the previously saved index
     * stays.
     */
    public static void saveCurrentScreen(Stage appWindow) {
        Integer currentScreenNum = getCurrentScreen(appWindow);

        if (currentScreenNum != null) {
            PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(CURRENT_SCREEN, currentScreenNum);
        }
    }

    /**
     * Stores the coordinates as given; a value of -1 is read back by the getters as missing.
     */
    public static void saveLayoutPosition(int x, int y) {
        PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(MAIN_WINDOW_POSITION_X, x);
        PcTokenSingleton.INSTANCE.getAppUserPreferences().addEntry(MAIN_WINDOW_POSITION_Y, y);
    }

    /**
     * Returns null for the -1 marker, so a window actually placed at x = -1 is treated as having
     * no saved position.
     */
    private static Integer geWindowPositionX() {
        Integer posX = PcTokenSingleton.INSTANCE.getAppUserPreferences().getIntEntry(MAIN_WINDOW_POSITION_X, -1);

        if (posX == -1) {
            posX = null;
        }

        return posX;
    }

    private static Integer getWindowPositionY() {
        Integer posY = PcTokenSingleton.INSTANCE.getAppUserPreferences().getIntEntry(MAIN_WINDOW_POSITION_Y, -1);

        if (posY == -1) {
            posY = null;
        }

        return posY;
    }


    /**
     * Computes a top-left corner and rounds it up. The reference screen is the saved index when it
     * is within the screen list, otherwise the primary screen. With no parent bounds the window is
     * centred on that screen; with parent bounds it is centred on the parent, except on Windows
     * when both parent coordinates are negative, where the screen centre is used.
     */
    public static void setupStageLocation(Stage stageToPlace, Bounds boundsREF, Integer overrideWidth, Integer overrideHeight, Integer windowSpecificScreenNum, String osName) {
        double posX = 0;
        double posY = 0;

        ObservableList<Screen> screens = Screen.getScreens();
        Screen currentScreen = (windowSpecificScreenNum != null && screens.size() > windowSpecificScreenNum) ? screens.get(windowSpecificScreenNum) : Screen.getPrimary();

        Rectangle2D currentScreenBounds = currentScreen.getBounds();

        Bounds bounds = boundsREF;

        if (bounds == null) {
            if (overrideWidth != null && overrideHeight != null) {
                // Example: a 1920x1080 screen at 0,0 and a 410x165 window give x = (1920 - 410) /
                // 2 = 755 and y = (1080 - 165) / 2 = 457.5, rounded up to 458.
                posX = currentScreenBounds.getMinX() + (currentScreenBounds.getWidth() - overrideWidth) / 2;
                posY = currentScreenBounds.getMinY() + (currentScreenBounds.getHeight() - overrideHeight) / 2;
            } else {
                // Without both override sizes the window's own size is not subtracted, so its
                // top-left corner, not its centre, lands on the screen centre.
                posX = currentScreenBounds.getMinX() + (currentScreenBounds.getWidth()) / 2;
                posY = currentScreenBounds.getMinY() + (currentScreenBounds.getHeight()) / 2;
            }
        } else {
            logger.info(String.format("SIZE_PARENT: x=%.2f, y=%.2f, w=%.2f, h=%.2f", bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight()));

            // Both coordinates must be negative for this case; here too the top-left corner is put
            // at the centre of the chosen screen.
            if (PcTokenDeviceHelper.isWindows(osName) && bounds.getMinX() < 0 && bounds.getMinY() < 0) {
                posX = currentScreenBounds.getMinX() + (currentScreenBounds.getWidth()) / 2;
                posY = currentScreenBounds.getMinY() + (currentScreenBounds.getHeight()) / 2;
            } else {
                if (overrideWidth != null && overrideHeight != null) {
                    // Example: parent at 100,100 sized 400x600 and a 410x165 dialog give x = 100 +
                    // (400 - 410) / 2 = 95 and y = 100 + (600 - 165) / 2 = 317.5, later rounded up
                    // to 318.
                    posX = bounds.getMinX() + (bounds.getWidth() - overrideWidth) / 2;
                    posY = bounds.getMinY() + (bounds.getHeight() - overrideHeight) / 2;
                } else {
                    posX = bounds.getMinX() + (bounds.getWidth()) / 2;
                    posY = bounds.getMinY() + (bounds.getHeight()) / 2;
                }
            }
        }

        // Math.ceil rounds up, so fractional centres move right and down by under one pixel.
        double finalX = Math.ceil(posX);
        double finalY = Math.ceil(posY);

        stageToPlace.setX(finalX);
        stageToPlace.setY(finalY);

        //Ensure that the window becomes visible
        stageToPlace.toFront();
    }

    /**
     * Maps an error code to display text: an unavailable network or code -502 gives the no-network
     * text, a null code or any code of 400 or more gives the server connection text, and listed
     * negative codes have their own keys. For -10, -1 and unlisted codes the caller's message is
     * used as is; when that message is null, the bundle text of the chosen key is used instead.
     */
    public static String getErrorMessage(ResourceBundle bundle, Integer errorCode, String errorMessage) {
        String messageText = null;
        String messageCode = null;

        // The network check comes first, so while offline every code, including server errors,
        // yields the no-network text.
        if (!PcTokenSingleton.INSTANCE.getDeviceHelper().isNetworkAvailable() || (errorCode!= null && errorCode == -502)) {
            messageCode = "no_network_connection";
        }
        else {
            if (errorCode == null) {
                messageCode = "server_conn_failed";
            } else
            if (errorCode >= 400) {
                //Http error from server
                messageCode = "server_conn_failed";
            } else
            if (errorCode == -9) {
                messageCode = "enter_activation_code_incorrect_act_code";
            } else
            if (errorCode == -10) {
                messageCode = "Key_expired";
                messageText = errorMessage;
            } else
            if (errorCode == -13) {
                messageCode = "User_is_already_active";
            } else
            if (errorCode == -16) {
                messageCode = "error_invalid_security_header";
            } else
            if (errorCode == -501) {
                messageCode = "internal_client_error";
            } else
            if (errorCode == -500) {
                // The data center's display name is read from the bundle key "data_center_" plus
                // its name and inserted into the format text of this key; a name with no matching
                // key throws MissingResourceException.
                messageCode = "qr_activation_error_wrong_data_center";
                String formatOnlyBundle = bundle.getString(messageCode);

                DataCenter dc = PcTokenSingleton.INSTANCE.getPreferenceManager().getDataCenter();
                String dcName = bundle.getString(String.format("data_center_%s", dc.getName()));

                messageText = String.format(formatOnlyBundle, dcName);
            } else if (errorCode == -1) {
                messageCode = STRING_SERVER_IS_UNREACHABLE_DIALOG_TITLE;
                messageText = errorMessage;
            } else {
                // Codes from 0 to 399 and unlisted negative codes land here with the internal
                // server error key as fallback.
                messageText = errorMessage;

                messageCode = "internal_server_error";
            }
        }

        // Only reached without explicit text, for example code -13 returns the bundle text of
        // "User_is_already_active".
        if (messageText == null && messageCode != null) {
            messageText = bundle.getString(messageCode);
        }

        return messageText;
    }


    /**
     * Requests focus for the control about 200 ms later without blocking the caller: a plain
     * thread sleeps and then posts requestFocus to the FX thread.
     */
    public static void setFocus(final Control element) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An interrupted sleep is logged and the focus request still goes ahead, only
                // earlier.
                try { Thread.sleep(200); } catch (InterruptedException e) {
                    logger.error("Thread (Set Focus) not slept", e);
                }
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        element.requestFocus();
                    }
                });
            }
        };

        Thread focusThread = new Thread(runnable);
        // Start the Task.
        focusThread.start();
    }

    /**
     * Returns the cached services list parsed from JSON in the preferences, or null when nothing
     * is cached, the text is blank or parsing throws.
     */
    static List<UserInfoResponse.UserService> loadUserServicesFromCache() {
        List<UserInfoResponse.UserService> list = null;

        String cachedServicesList = PcTokenSingleton.INSTANCE.getPreferenceManager().getServicesList();

        if (cachedServicesList != null && cachedServicesList.trim().length() > 0) {
            try {
                // The TypeToken keeps the generic element type, which a plain List.class would
                // lose to erasure, so Gson builds UserService objects rather than maps.
                Type type = new TypeToken<List<UserInfoResponse.UserService>>(){}.getType();
                list = new Gson().fromJson(cachedServicesList, type);
            } catch(Throwable e) {
                logger.error("Can not parse user services list from preferences", e);
            }
        }

        return list;
    }

    /**
     * Stores the list as JSON in the preferences; a null list is ignored and a serialisation
     * failure only logged, leaving the previous cache in place.
     */
    static void saveUserServicesList(List<UserInfoResponse.UserService> list) {
        if (list != null) {

            try {
                String listOfServices = new Gson().toJson(list);

                PcTokenSingleton.INSTANCE.getPreferenceManager().setServicesList(listOfServices);
            } catch(Throwable e) {
                logger.error("Can not save user services list in preferences", e);
            }
        }
    }

    /**
     * Returns true only when the app is not closed, the new list is non-null and it differs from
     * the cache, in which case the cache is overwritten. A missing or unparseable cache counts as
     * changed.
     */
    static boolean updateServicesList(List<UserInfoResponse.UserService> userServices) {
        boolean isUpdated = false;

        if (PcTokenSingleton.INSTANCE.isAppClosed()) {
            logger.info("The app already closed. Services List not updated.");
        } else {
            if (userServices != null) {
                List<UserInfoResponse.UserService> cachedServices = loadUserServicesFromCache();
                boolean isChanged = false;

                if (cachedServices == null) {
                    isChanged = true;
                } else {
                    // List.equals compares element by element in order, so the same services in a
                    // different order also count as a change.
                    isChanged = !userServices.equals(cachedServices);
                }

                if (isChanged) {
                    saveUserServicesList(userServices);
                    isUpdated = true;

                    logger.info("Services list is changed");
                }
            }
        }

        return isUpdated;
    }

    /**
     * Sets the text in every case and returns early when the panel is already visible. Otherwise
     * the panel slides down from above its place over 1500 ms while a per-frame timer makes it
     * visible once 700 ms of wall-clock time have passed.
     */
    static void showSuccessMessage(final Region successPanel, Label successLabel, String successMessage) {
        successLabel.setText(successMessage);

        if (successPanel.isVisible()) {
            return;
        }

        final long msec = System.currentTimeMillis();

        AnimationTimer timer = new AnimationTimer() {

            @Override
            public void handle(long l) {
                // AnimationTimer calls handle on the FX thread every frame, so the check runs
                // until the 700 ms mark and then the timer stops itself.
                if (System.currentTimeMillis() - msec >= 700) {
                    successPanel.setVisible(true);

                    stop();
                }
            }
        };

        // On Windows the start is lowered by the menu bar height, for example a 40 px panel slides
        // from -15 instead of -40.
        int y_offset = PcTokenDeviceHelper.isWindows(System.getProperty("os.name")) ? WINDOW_MENUBAR_HEIGHT : 0;

        TranslateTransition transition = new TranslateTransition(Duration.millis(1500), successPanel);
        transition.setFromY(-1 * successPanel.getHeight() + y_offset);
        transition.setToY(0);

        timer.start();
        transition.play();
    }

    /**
     * Reverse of showSuccessMessage: the panel slides up over 1500 ms and is made invisible after
     * 1000 ms, before the slide has finished.
     */
    static void hideSuccessMessage(final Region successPanel) {
        final long msec = System.currentTimeMillis();

        AnimationTimer timer = new AnimationTimer() {

            @Override
            public void handle(long l) {
                if (System.currentTimeMillis() - msec >= 1000) {
                    successPanel.setVisible(false);

                    stop();
                }
            }
        };

        int y_offset = PcTokenDeviceHelper.isWindows(System.getProperty("os.name")) ? WINDOW_MENUBAR_HEIGHT : 0;

        TranslateTransition transition = new TranslateTransition(Duration.millis(1500), successPanel);
        transition.setFromY(0);
        transition.setToY(-1 * successPanel.getHeight() + y_offset);

        timer.start();
        transition.play();
    }



    /**
     * Same slide-in as showSuccessMessage, plus the ErrorTextField style class on the PIN field.
     * Because of the early return on a visible panel, repeated calls while it is shown only change
     * the text and do not add the style class again.
     */
    static void showErrorMessage(final Region errorPanel, Label errorLabel, final TextField pinTextField, String errorMessage) {
        errorLabel.setText(errorMessage);

        if (errorPanel.isVisible()) {
            return;
        }

        final long msec = System.currentTimeMillis();

        AnimationTimer timer = new AnimationTimer() {

            @Override
            public void handle(long l) {
                if (System.currentTimeMillis() - msec >= 700) {
                    errorPanel.setVisible(true);

                    stop();
                }
            }
        };

        int y_offset = PcTokenDeviceHelper.isWindows(System.getProperty("os.name")) ? WINDOW_MENUBAR_HEIGHT : 0;

        TranslateTransition transition = new TranslateTransition(Duration.millis(1500), errorPanel);
        transition.setFromY(-1 * errorPanel.getHeight() + y_offset);
        transition.setToY(0);

        pinTextField.getStyleClass().add("ErrorTextField");

        timer.start();
        transition.play();
    }

    /**
     * The style class is removed at once, while the panel slides up for 1500 ms and is hidden
     * after 1000 ms.
     */
    static void hideErrorMessage(final Region errorPanel, final TextField pinTextField) {
        // List.remove(Object) drops one occurrence, matching the single add in showErrorMessage.
        pinTextField.getStyleClass().remove("ErrorTextField");

        final long msec = System.currentTimeMillis();

        AnimationTimer timer = new AnimationTimer() {

            @Override
            public void handle(long l) {
                if (System.currentTimeMillis() - msec >= 1000) {
                    errorPanel.setVisible(false);

                    stop();
                }
            }
        };

        int y_offset = PcTokenDeviceHelper.isWindows(System.getProperty("os.name")) ? WINDOW_MENUBAR_HEIGHT : 0;

        TranslateTransition transition = new TranslateTransition(Duration.millis(1500), errorPanel);
        transition.setFromY(0);
        transition.setToY(-1 * errorPanel.getHeight() + y_offset);

        timer.start();
        transition.play();
    }

    /**
     * Makes the caller's panel visible, sizes the dialog by language and title, opens it as a
     * transparent modal window without icon or menu, and fills title, body, button texts and the
     * confirm action. Returns the dialog controller.
     */
    public static DialogController displayAlert(Stage currentWindow, Class fxmlFileResource, Region panel, String fxmlType, String title, String message, String confirm, String cancel, Runnable runnable) {
        panel.setVisible(true);
        int dialogwidth = DialogController.WINDOW_WIDTH;
        int dialogHeight = DialogController.WINDOW_HEIGHT;

        String language = Locale.getDefault().getLanguage();

        // Checks run in order: ru, ja or th first, then tr, pl, cs or hu with a per-OS width, then
        // any other non-English language; English keeps the base width.
        if (language.equals(Locale.forLanguageTag("ru").getLanguage()) || language.equals(Locale.JAPAN.getLanguage()) || language.equals(Locale.forLanguageTag("th").getLanguage())) {
            dialogwidth += DialogController.WINDOW_WIDTH_LANG_RU;
        } else if (language.equals(Locale.forLanguageTag("tr").getLanguage()) || language.equals(Locale.forLanguageTag("pl").getLanguage()) || language.equals(Locale.forLanguageTag("cs").getLanguage()) || language.equals(Locale.forLanguageTag("hu").getLanguage())) {
            if (PcTokenDeviceHelper.isMac(System.getProperty("os.name"))) {
                dialogwidth += DialogController.WINDOW_WIDTH_LANG_TR_MAC;
            } else {
                dialogwidth += DialogController.WINDOW_WIDTH_LANG_TR_WINDOWS;
            }
        } else if (!language.equals(Locale.ENGLISH.getLanguage())) {
            dialogwidth += DialogController.WINDOW_WIDTH_LANG_EX;
        }

        //Exclusion for offline dialog
        try {
            // The height is raised when the title contains the offline-unpair title text. Any
            // exception here, including one from a null title, is logged and the default height
            // kept.
            if (title.contains(ControllerHelper.getResourceBundle().getString(ControllerHelper.STRING_UNPAIR_OFFLINE_DIALOG_TITLE))) {
                dialogHeight = DialogController.WINDOW_HEIGHT + DialogController.WINDOW_HEIGHT_UNPAIR_DIALOG;
            }
        } catch (Exception e) {
            logger.error("Error initializing bundle", e);
        }

        //Show dialog here
        DialogController dialog = (DialogController) ControllerHelper.openWindow(currentWindow, fxmlFileResource, fxmlType, true, StageStyle.TRANSPARENT, false, null, dialogwidth, dialogHeight, null, false);

        // The layout name is set again to the fxmlType passed by the caller, the same value
        // openWindow already stored.
        dialog.setLayoutName(fxmlType);
        dialog.setTitle(title);
        dialog.setBody(message);
        dialog.setConfirmButtonText(confirm);
        dialog.setCancelButtonText(cancel);

        dialog.setOnConfirmClickListener(runnable);

        return dialog;
    }


    /**
     * Ends the FX runtime at once on the calling thread, then a background thread waits about a
     * second, launches a new instance and exits the JVM. If launching throws, the error is logged
     * and System.exit is not reached on that thread.
     */
    public static void restartApplication() {
        logger.info("Restart the app");

        String appName = getApplicationName();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("Restart the app. Wait");

                    //Wait a second
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    //Start the app again
                    logger.info("Run the script to start the app " + appName);

                    String osName = System.getProperty("os.name");

                    if(PcTokenDeviceHelper.isMac(osName)) {
                        // On macOS the app bundle named after the application is opened from
                        // /Applications; "-n" asks open for a new instance even if one is running.
                        String[] cmdExecute = {"open", "-n", String.format("/Applications/%s.app", appName)};

                        String launchCommand = "";

                        for(String str : cmdExecute) {
                            launchCommand += " " + str;
                        }

                        // The joined string starts with a space; Runtime.exec(String) splits the
                        // command on whitespace, so the leading space has no effect.
                        Runtime.getRuntime().exec(launchCommand);
                    } else if (PcTokenDeviceHelper.isWindows(osName)){
                        // On Windows the executable is started by name alone, so it is resolved
                        // from the working folder or the search path.
                        String appPath = String.format("%s.exe", appName);

                        Runtime.getRuntime().exec(appPath);
                    }

                    logger.info("Thread finished. The app should be started");

                    System.exit(0);
                } catch (Throwable e) {
                    logger.error("Restart FAILED", e);
                }
            }
        };

        Platform.exit();

        Thread restartThread = new Thread(runnable);
        // Start the Task.
        restartThread.start();
    }


    /**
     * Runs the task at once on the FX thread, otherwise posts it; on a background thread it
     * therefore runs later, after this method has returned.
     */
    public static void runOnUIifNeeded(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Extra height for a window beyond its content: 10 px on Windows, 15 px more on Windows when a
     * menu feature applies (auto-update on, usable proxy, or PIN set), and 25 px for decorated
     * styles. Examples: Windows, auto-update on, DECORATED gives 50; macOS DECORATED gives 25;
     * macOS TRANSPARENT gives 0.
     */
    public static int getWindowHeightOffset(StageStyle style) {
        int y_offset = 0;
        String osName = System.getProperty("os.name");

        if(PcTokenDeviceHelper.isWindows(osName)) {
            y_offset += 10;

            if (!PcTokenSingleton.INSTANCE.getPreferenceManager().isAutoUpdatedisabled() || (PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() && !PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRestrictive()) || PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet()) {
                y_offset += 15;
            }
        }

        if (StageStyle.TRANSPARENT != style && StageStyle.UNDECORATED != style) {
            y_offset += 25;
        }

        return y_offset;
    }

    /**
     * Since && binds tighter than ||, skipPincode only removes the PIN term. Example: Windows,
     * auto-update disabled, no usable proxy, PIN set, skipPincode true and DECORATED gives 10 + 25
     * = 35, versus 50 from the one-argument form.
     */
    public static int getWindowHeightOffset(StageStyle style, boolean skipPincode) {
        int y_offset = 0;
        String osName = System.getProperty("os.name");

        if(PcTokenDeviceHelper.isWindows(osName)) {
            y_offset += 10;

            if (!PcTokenSingleton.INSTANCE.getPreferenceManager().isAutoUpdatedisabled() || (PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() && !PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRestrictive()) || PcTokenSingleton.INSTANCE.getPreferenceManager().hasPincodeSet() && !skipPincode) {
                y_offset += 15;
            }
        }

        if (StageStyle.TRANSPARENT != style && StageStyle.UNDECORATED != style) {
            y_offset += 25;
        }

        return y_offset;
    }
}
