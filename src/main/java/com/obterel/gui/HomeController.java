package com.obterel.gui;

import com.obterel.eventbus.DeviceChangedEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import net.dalvavex.lib.javafx.EventBus;
import net.dalvavex.lib.javafx.SmartTab;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the home page tab pane, refreshing its tabs on device changes and binding the
 * selected tab's title and description to the device info panel.
 */
public final class HomeController implements Initializable {

    public static final String FXML_LAYOUT = "/gui/home.fxml";

    private static final Logger Log = LoggerFactory.getLogger(HomeController.class);

    @FXML private Node deviceInfo;
    @FXML private DeviceInfoController deviceInfoController;
    @FXML private TabPane tabPane;

    private boolean inited;
    private @NotNull ChangeListener<Tab> changeListener;

    public HomeController() {
        // Registered in the constructor, before FXML injection, so an event arriving before
        // initialize would reach updateTabs with tabPane still null.
        EventBus.getDefault().register(event -> updateTabs(), DeviceChangedEvent.class);
    }

    /**
     * Initialise this home controller and bind properties to its layout components.
     *
     * <p>This method is called automatically by FxmlLoader when this controller is created to wrap the FXML
     * layout into {@link HomeController} which perform the initialisation.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // initialize may be called more than once; the guard keeps the selection listener from
        // being added twice, while the tabs are still refreshed on every call.
        if (! inited) {

            changeListener = (observable, oldTab, newTab) -> {
                // The previous tab's bindings are released first, so the info panel never stays
                // bound to a tab that is no longer selected.
                if (oldTab instanceof DcSmartTab)
                {
                    deviceInfoController.unbindToolTitle();
                    deviceInfoController.unbindToolDescription();
                }
                // Only DcSmartTab exposes title and description properties; other tabs leave the
                // panel unbound.
                if (newTab instanceof DcSmartTab)
                {
                    deviceInfoController.bindToolTitle(((DcSmartTab) newTab).titleProperty());
                    deviceInfoController.bindToolDescription(((DcSmartTab) newTab).descriptionProperty());
                }

            };
            tabPane.getSelectionModel().selectedItemProperty().addListener(changeListener);

            inited = true;
        }
        updateTabs();
    }

    /**
     * Updates the tab pane displaying tabs tagged as "home".
     */
    private void updateTabs() {
        SmartTab.updateTabsOf(tabPane, "home");
    }

}
