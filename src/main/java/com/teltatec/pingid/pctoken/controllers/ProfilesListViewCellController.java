/*
 * Builds one row of the profile list. The constructor loads the row layout with itself as
 * controller, which fills the pane and button fields. It then labels the button with the profile
 * name and narrows the row when there are more than six profiles. Clicking the button passes that
 * name to ControllerHelper.chooseNewActiveProfile, and a layout load failure is rethrown
 * unchecked.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.pctoken.model.ProfileListItem;

import java.io.IOException;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

/**
 * Controller of a single profile list cell
 */
public class ProfilesListViewCellController {

    private final static String FXML_LIST_ITEM_LAYOUT = "/fxml/profile_list_item.fxml";

    private final static double LIST_ITEM_HEIGHT = 52.0;


    private ProfileListItem profileListItem;


    @FXML
    private AnchorPane profileListItemPane;

    @FXML
    private Button profileNameButton;



    public AnchorPane getProfileListItemPane() {
        return profileListItemPane;
    }


    public ProfilesListViewCellController(ProfileListItem profileListItem, int profilesRows) {
        this.profileListItem = profileListItem;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_LIST_ITEM_LAYOUT));
        // The controller must be set before load so the @FXML fields are injected into this
        // instance; they stay null until load returns.
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();

            // this is for tr, pl and cs
            String language = Locale.getDefault().getLanguage();
            if (language.equals(Locale.forLanguageTag("tr").getLanguage())
                    || language.equals(Locale.forLanguageTag("pl").getLanguage())
                    || language.equals(Locale.forLanguageTag("cs").getLanguage())) {
                profileNameButton.getStyleClass().add("GrayButtonWideTr");
            }
            profileNameButton.textProperty().setValue(profileListItem.getProfileName());
            // The button loses 20 from its layout width, and the pane is then set to the button's
            // new width minus 20. With a preferred width of 200, the button becomes 180 and the
            // pane 160.
            if(profilesRows > 6 ){
                profileNameButton.setMaxWidth(profileNameButton.getPrefWidth() - 20.0);
                profileNameButton.setPrefWidth(profileNameButton.getPrefWidth() - 20.0);
                profileListItemPane.setMaxWidth(profileNameButton.getPrefWidth() - 20.0);
                profileListItemPane.setPrefWidth(profileNameButton.getPrefWidth() - 20.0);
            }
            profileNameButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    ControllerHelper.chooseNewActiveProfile(profileListItem.getProfileName());
                }
            });
            // The row is capped at 52, below the 60 the list reserves per cell.
            profileListItemPane.setMaxHeight(LIST_ITEM_HEIGHT);

        } catch (IOException e) {
            // Wrapped unchecked because this constructor is called from the list's cell
            // updateItem.
            throw new RuntimeException(e);
        }
    }


}
