/*
 * Builds the graphic for one organization entry in a list. The constructor loads the item FXML
 * with this object as its controller, then fills the label, the icon and a nested list of service
 * logos from an OrganizationListItem. Pressing remove sends a RemoveOrganizationEvent with the
 * organization's alias and name through the device helper; this class does not remove the entry
 * itself. clear empties the services and drops the remove handler, icon and cell factory, after
 * which the entry shows no services and the remove button does nothing.
 */
package com.teltatec.pingid.pctoken.controllers;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.RemoveOrganizationEvent;
import com.teltatec.pingid.pctoken.model.OrganizationListItem;
import com.teltatec.pingid.pctoken.model.ServiceItem;

import java.io.IOException;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class OrganizationListViewCellController {

    /**
     * The leading slash makes the classpath lookup absolute rather than relative to this class's
     * package.
     */
    private static final String FXML_LIST_ITEM_LAYOUT = "/fxml/organization_list_item.fxml";
    @FXML
    private Parent orgListItem;
    @FXML
    private ImageView orgIcon;
    @FXML
    private Label orgLabel;
    @FXML
    private ListView<ServiceItem> servicesList;
    @FXML
    private Button removeOrganizationButton;
    /**
     * Fallback images, passed to ResourceManager.setImage together with the item's own logo.
     */
    private static final String DEFAULT_COMPANY_ICON = "images/icon_company_default.png";
    private static final String DEFAULT_SERVICE_ICON = "images/icon_logo_pingid_placeholder.png";
    private OrganizationListItem organizationListItem;
    private static final String SERVICES_LIST_CELL_STYLE = "ServicesListCellStyle";



    public OrganizationListViewCellController(final OrganizationListItem organizationListItem) {

        this.organizationListItem = organizationListItem;
        FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LIST_ITEM_LAYOUT));
        loader.setController(this);

        try {
            // load injects the @FXML fields, so every use of them below must come after this call.
            loader.load();

			String lang = Locale.getDefault().getLanguage();
			//pl is the language code for Polish - change the font style for Polish
            //cs is the language code for Czech - change the font style for Czech
            if (lang.equals(Locale.forLanguageTag("tr").getLanguage()) ||
					lang.equals(Locale.forLanguageTag("pl").getLanguage()) ||
                    lang.equals(Locale.forLanguageTag("cs").getLanguage())) {
				// Turkish, Polish and Czech use a different header font style, as in the other
				// windows.
				orgLabel.getStyleClass().add("Header1-tr");
			}
            orgLabel.textProperty().setValue(organizationListItem.getOrgName());

			removeOrganizationButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					// Sends a request carrying the alias and name; the list is not changed here.
					RemoveOrganizationEvent event = new RemoveOrganizationEvent(organizationListItem.getOrgAlias(), organizationListItem.getOrgName());
					PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(event);
					// Focus returns to the label after a click and when the pointer leaves the
					// button.
					orgLabel.requestFocus();
				}
			});

			removeOrganizationButton.setOnMouseExited(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
                    mouseEvent.getSource();
					orgLabel.requestFocus();
				}
			});

			PcTokenSingleton.INSTANCE.getResourceManager().setImage(organizationListItem.getOrgIcon(), DEFAULT_COMPANY_ICON, orgIcon);

            servicesList.setCellFactory(new Callback<ListView<ServiceItem>, ListCell<ServiceItem> >() {

                @Override
                public ListCell<ServiceItem> call(ListView<ServiceItem> param) {
                    // ListView reuses cells, so updateItem clears the graphic for empty cells. For
                    // each item it builds a new 21-by-21 ImageView that keeps the logo's aspect
                    // ratio.
                    ListCell<ServiceItem> lc = new ListCell<ServiceItem>() {

                        @Override
                        protected void updateItem(ServiceItem item, boolean empty) {
                            super.updateItem(item, empty);

                            if (item != null) {
                                ImageView imageView = new ImageView();
                                imageView.setPreserveRatio(true);
                                imageView.setFitWidth(21);
                                imageView.setFitHeight(21);
                                setGraphic(imageView);
                                PcTokenSingleton.INSTANCE.getResourceManager().setImage(item.getSpLogo(), DEFAULT_SERVICE_ICON, imageView);
                            } else {
                                setGraphic(null);
                            }
                            getStyleClass().add(SERVICES_LIST_CELL_STYLE);
                        }
                    };
                    return lc;
                }
            });

            // observableList wraps the item's own list rather than copying it, so clear() also
            // empties the OrganizationListItem's services.
            ObservableList<ServiceItem> myObservableList = FXCollections.observableList(organizationListItem.getServices());
            servicesList.setItems(myObservableList);

        } catch (IOException e) {
            // The IOException is rethrown unchecked, so a missing or broken FXML makes the
            // constructor fail.
            throw new RuntimeException(e);
        }

    }

    public Parent getOrgListItem() {
        return orgListItem;
    }

    public void clear() {

        // The items are emptied before the list is detached, and this step is skipped if clear has
        // already set the items to null.
        if (servicesList.getItems() != null) {
            servicesList.getItems().clear();
            servicesList.setItems(null);
        }
        removeOrganizationButton.setOnAction(null);
        orgIcon.setImage(null);
        servicesList.setCellFactory(null);
    }

    public ImageView getOrgIcon() {
        return orgIcon;
    }

}
