/*
 * Sets up and runs the JavaFX desktop application. init configures the shared DcToolContext for
 * GUI use, gives its localised bundle to the SceneNavigator and registers the tab factories. start
 * then opens the welcome panel on the primary stage, and stop releases context resources. A static
 * disallowQuit flag blocks closing: while it is true the window close request is consumed, and
 * DcTaskController binds its abort button's disabled state to the same property.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.tasks.DcToolContext;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.dalvavex.lib.javafx.SceneNavigator;
import net.dalvavex.lib.javafx.SmartTab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcToolApplication extends Application {
    private static final Logger Log = LoggerFactory.getLogger(DcToolApplication.class);

    /** Flag that prevents the application from quitting when set */
    private static SimpleBooleanProperty disallowQuit = new SimpleBooleanProperty(null, "disallowQuit", false);

    /**
     * Returns the property itself rather than its value so callers can bind to it; the abort
     * button of DcTaskController stays disabled for as long as the flag is true.
     */
    public static SimpleBooleanProperty disallowQuitProperty() { return disallowQuit; }
    public static void setDisallowQuit(final boolean value) { disallowQuit.set(value); }
    public static boolean isDisallowQuit() { return disallowQuit.get(); }

    /**
     * Null until init assigns it; kept static so code without a reference to the Application can
     * reach it through openDefaultBrowserTo.
     */
    public static HostServices hostServices;

    public static void openDefaultBrowserTo(String url) {
        // Calls made before init has run find no host services and are dropped without effect.
        if (hostServices != null) {
            hostServices.showDocument(url);
        }
    }

    /**
     * JavaFX calls init before start and not on the FX application thread, so only non-UI setup
     * happens here.
     */
    @Override
    public void init() throws Exception {
        super.init();
        hostServices = getHostServices();

        final DcToolContext context = DcToolContext.getInstance();
        // The context is configured before its localised bundle is read for the navigator and the
        // tab texts below.
        context.configure(DcToolContext.Mode.GUI);

        // Scene navigation initial setup
        SceneNavigator navigator = SceneNavigator.getInstance();
        navigator.setResourceBundle(context.getLocalisedTextBundle());

        // Default SmartTab factories
        SmartTab.registerFactories(

                // SmartTab: Main tab
                new DcSmartTabFactory("home", "/gui/tab-main.fxml")
                        .withImage("/gui/images/tab-icons/home-18px.png")
                        .withLocalisedText("tab_main_text")
                        .withLocalisedInitialDescription("home_msg_description"),

                // SmartTab: DC owner
                new DcSmartTabFactory("home", "/gui/tab-dc-owner.fxml", TabDcOwnerController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/dc-owner-18px.png")
                        .withLocalisedText("tab_dc_owner_text")
                        .withLocalisedInitialTitle("tab_dc_owner_info_title")
                        .withLocalisedInitialDescription("tab_dc_owner_info_description"),

                // SmartTab: DC upgrade
                new DcSmartTabFactory("home", "/gui/tab-dc-upgrade.fxml", TabDcUpgradeController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/dc-upgrade-18px.png")
                        .withLocalisedText("tab_dc_upgrade_text")
                        .withLocalisedInitialTitle("tab_dc_upgrade_info_title")
                        .withLocalisedInitialDescription("tab_dc_upgrade_info_description"),

                // SmartTab: DC radio
                new DcSmartTabFactory("home", "/gui/tab-dc-radio.fxml", TabDcRadioController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/dc-radio-18px.png")
                        .withLocalisedText("tab_dc_radio_text")
                        .withLocalisedInitialTitle("tab_dc_radio_info_title")
                        .withLocalisedInitialDescription("tab_dc_radio_info_description"),

                // SmartTab: DC dives
                new DcSmartTabFactory("home", "/gui/tab-dc-dives.fxml", TabDcDivesController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/dc-dives-18px.png")
                        .withLocalisedText("tab_dc_dives_text")
                        .withLocalisedInitialTitle("tab_dc_dives_info_title")
                        .withLocalisedInitialDescription("tab_dc_dives_info_description"),

                // SmartTab: WPT radio
                new DcSmartTabFactory("home", "/gui/tab-wpt-radio.fxml", TabWptRadioController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/wpt-radio-18px.png")
                        .withLocalisedText("tab_wpt_radio_text")
                        .withLocalisedInitialTitle("tab_wpt_radio_info_title")
                        .withLocalisedInitialDescription("tab_wpt_radio_info_description"),

                // SmartTab: WPT LED
                new DcSmartTabFactory("home", "/gui/tab-wpt-led.fxml", TabWptLedController.INSTANCE_TESTER)
                        .withImage("/gui/images/tab-icons/wpt-led-18px.png")
                        .withLocalisedText("tab_wpt_led_text")
                        .withLocalisedInitialTitle("tab_wpt_led_info_title")
                        .withLocalisedInitialDescription("tab_wpt_led_info_description")
        );
    }

    /**
     * Runs on the FX application thread after init returns; the close handler is installed before
     * the first panel is shown.
     */
    @Override
    public void start(final Stage primaryStage) throws Exception {

        primaryStage.setTitle(DcToolBuildConst.NAME + DcToolBuildConst.VERSION);
        primaryStage.setOnCloseRequest(event -> handleQuitEvent(event));

        // Initialize our application by activating GUI #0
        Log.debug("Application will open main window");
        // showFirst places the welcome panel on the primary stage and returns it with its
        // controller, which is kept to schedule the update check.
        final SceneNavigator.Panel<WelcomeController> panel = SceneNavigator.getInstance().showFirst(WelcomeController.class, primaryStage);
        final WelcomeController wc = panel.controller;

        // Welcome screen size will act as minimum allowed size for application's main stage
        primaryStage.setMinWidth(primaryStage.getWidth());
        // Whatever width and height the stage has once showFirst returns become its minimum, so
        // the window cannot shrink below that first layout.
        primaryStage.setMinHeight(primaryStage.getHeight());

        // Proper Java FX thread to proceed with few extra steps...
        Platform.runLater(wc::runCheckUpdates);
    }

    @Override
    public void stop() throws Exception {
        super.stop();

        // Clean up resources while exiting (if any)
        DcToolContext.getInstance().exit();
    }

    /**
     * Consuming the WindowEvent cancels the close request and the stage stays open; when the flag
     * is false the event is left untouched and the default close goes ahead.
     */
    private void handleQuitEvent(WindowEvent event) {
        if (isDisallowQuit()) {
            // Need to consume the event - otherwise application is going to close anyway
            Log.debug("Quit prevented: application will not quit");
            event.consume();
        } else {
            Log.debug("Quit allowed: application will quit");
        }
    }
}
