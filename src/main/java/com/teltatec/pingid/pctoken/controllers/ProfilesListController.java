/*
 * Shows the stored profile names as a name-sorted list of buttons, with an add-profile button that
 * is hidden at 25 or more profiles. initialize adds locale style classes and installs a cell
 * factory that builds a ProfilesListViewCellController for each non-null item.
 * convert2ProfileListItems sorts the names, and refreshContentUI sizes the list and window, then
 * sets the items. The window height grows with the row count up to six rows and stays fixed beyond
 * that. The window is widened for Russian or Canadian French while the app status is active.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.model.ProfileListItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilesListController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ProfilesListController.class);

    public static final int WINDOW_WIDTH = 300;
    public static final int WINDOW_WIDTH_RU_EXTRA = 100;
    /**
     * Fixed height added above the rows when the window height is computed.
     */
    public static final int WINDOW_HEIGHT = 100;
    /**
     * Height reserved per profile row, used for both the list and the window height.
     */
    private static final int PROFILE_CELL_HEIGHT = 60;


    @FXML
    private ListView<ProfileListItem> profilesList;

    @FXML
    private Label selectProfile;

    @FXML
    private Button createProfileButton;

    private TextField dummy;
    private Callback<ListView<ProfileListItem>, ListCell<ProfileListItem>> profilesListCallback = null;
    /**
     * Collects every cell controller the factory creates. The factory builds controllers only once
     * this list exists, and refreshContentUI assigns it before setting the items.
     */
    private List<ProfilesListViewCellController> profilesListViewCellControllers = null;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        logger.info("initialize form");
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.forLanguageTag("ja").getLanguage())
                || language.equals(Locale.forLanguageTag("ko").getLanguage())
                || language.equals(Locale.forLanguageTag("zh").getLanguage())
                || language.equals(Locale.forLanguageTag("KR").getLanguage())
                || language.equals(Locale.forLanguageTag("CN").getLanguage())) {
            selectProfile.getStyleClass().add("BodyTextPinSubtitleJaKoCn");
        }
        if (language.equals(Locale.forLanguageTag("tr").getLanguage())
                || language.equals(Locale.forLanguageTag("pl").getLanguage())
                || language.equals(Locale.forLanguageTag("cs").getLanguage())) {
            selectProfile.getStyleClass().add("BodyTextPinSubtitleTr");
        }
        HashSet<String> profiles = PcTokenSingleton.INSTANCE.getPreferenceManager().getProfiles();
        // At 25 or more stored profiles no further profile can be created from this screen.
        if(profiles.size() >= 25){
            createProfileButton.setVisible(false);
        }
        // Every update with a non-null item builds a new cell controller, which loads its own
        // FXML. It passes the total profile count so cells narrow when there are more than six.
        // Empty updates clear the graphic.
        profilesListCallback = profilesListView -> new ListCell<ProfileListItem>() {
            @Override
            protected void updateItem(ProfileListItem profileListItem, boolean empty) {
                super.updateItem(profileListItem, empty);
                if (profileListItem != null && profilesListViewCellControllers != null) {
                    getStyleClass().add("ProfilesListCellStyle");
                    ProfilesListViewCellController profilesListViewCellController = new ProfilesListViewCellController(profileListItem, profiles.size());
                    profilesListViewCellControllers.add(profilesListViewCellController);
                    setGraphic(profilesListViewCellController.getProfileListItemPane());
                } else {
                    getStyleClass().add("ProfilesListCellStyle");
                    // A reused cell must not keep the button of the profile it showed before.
                    setGraphic(null);
                }
            }
        };

        profilesList.setCellFactory(profilesListCallback);
        List<ProfileListItem> profileListItems = convert2ProfileListItems(profiles);
        refreshContentUI(profileListItems);
    }


    @FXML
    private void onAddProfile(ActionEvent actionEvent){
      ControllerHelper.openAddProfileWindow();
    }

    /**
     * Convert profile names to a sorted ProfileListItem list
     *
     * @param profiles - profile names
     * @return new profileListItems list
     */
    private List<ProfileListItem> convert2ProfileListItems(HashSet<String> profiles) {
        List<ProfileListItem> profileListItems = new ArrayList<>();
        // A null or empty set yields an empty list, which later gives a list height of zero.
        if (profiles != null&& !profiles.isEmpty()) {
            for(String profile:profiles){
                profileListItems.add(new ProfileListItem(profile));
            }
            // Natural String order, which is case-sensitive, so uppercase names sort before
            // lowercase ones.
            Collections.sort(profileListItems, Comparator.comparing(ProfileListItem::getProfileName));
        }
        return profileListItems;
    }

    /**
     * Refresh UI content of Profiles list controller
     *
     * @param profileListItems
     */
    private void refreshContentUI(List<ProfileListItem> profileListItems) {

        // Set list height according to profile rows number //
        Double numOfRows = (double) profileListItems.size();
        Scene scene;
        Stage stage;

        // For example, 4 rows give a maximum height of 4 × 60 = 240.
        profilesList.setMaxHeight(numOfRows * PROFILE_CELL_HEIGHT);

        // If there are at most 6 profile rows, set window height according to profile rows number //
        if (profileListItems.size() <= 6) {
            // numOfRows is reused here to hold the list height in pixels, not a row count.
            numOfRows = (double) profileListItems.size() * PROFILE_CELL_HEIGHT;

            scene = profilesList.getScene();
            // During initialize the list may not yet be in a shown window, so stage sizing happens
            // only when a window exists.
            if (null != scene && scene.getWindow() != null) {

                stage = (Stage) scene.getWindow();
                double windowHeight = calculateWindowHeight(profileListItems.size(), StageStyle.DECORATED);
                System.getProperty("os.name");
                // Equal minimum and maximum heights fix the window height at the computed value.
                stage.setMinHeight(windowHeight);
                stage.setMaxHeight(windowHeight);
            }
            profilesList.setMaxHeight(numOfRows);

        }
        scene = profilesList.getScene();
        if (null != scene && scene.getWindow() != null) {
            ((Stage) scene.getWindow()).setMinWidth(calculateWindowWidth());
        }

        // A fresh list is assigned before setItems so that the cell factory's null check lets
        // controllers be built for the new items.
        profilesListViewCellControllers = new ArrayList<>(profileListItems.size());

        ObservableList<ProfileListItem> items = FXCollections.observableList(profileListItems);
        profilesList.setItems(items);
    }

    /**
     * Returns 300, or 300 + 100 = 400 when the default language is Russian or French and the app
     * status is active.
     */
    static Integer calculateWindowWidth() {
        String language = Locale.getDefault().getLanguage();
        if ((language.equals(Locale.forLanguageTag("ru").getLanguage())
                || language.equals(Locale.CANADA_FRENCH.getLanguage()))
                && PcTokenSingleton.INSTANCE.getPreferenceManager().appStatusActive()) {
            return WINDOW_WIDTH + WINDOW_WIDTH_RU_EXTRA;
        }
        return WINDOW_WIDTH;
    }

    /**
     * Adds the decorated title-bar offset, the fixed 100, and 60 per row with rows capped at six.
     * For example, 3 rows give offset + 100 + 180, while 10 rows give offset + 100 + 360.
     */
    public static Integer calculateWindowHeight(int profilesRows, StageStyle stageStyle) {
        // take into account the main window title bar
        System.getProperty("os.name");
        int windowHeight = 0;
        int titleHeight = ControllerHelper.getWindowHeightOffset(StageStyle.DECORATED);
        windowHeight += titleHeight;
        if (profilesRows <= 6) {
            windowHeight += WINDOW_HEIGHT + PROFILE_CELL_HEIGHT * profilesRows;
        } else {
            windowHeight += WINDOW_HEIGHT + 6 * PROFILE_CELL_HEIGHT;
        }
        return windowHeight;
    }
}
