/*
 * Loads each scene and tab with FXMLLoader the way the application does, then walks the
 * controllers by reflection to confirm that every @FXML field was injected. The tabs SmartTab
 * builds depend on the device and upgrades descriptors set in the shared DcToolContext instance.
 * Cases that build tabs therefore set those descriptors first, and whatever they set stays in
 * place for later cases. The key check reads the source tree directly and compares every matching
 * literal against the same bundle the loaders use.
 */
package com.obterel.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.Fx;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcSerialNumber;
import com.obterel.dc.DcVersion;
import com.obterel.http.RatioUpgrades;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import net.dalvavex.lib.javafx.SceneNavigator;
import net.dalvavex.lib.javafx.SmartTab;
import net.dalvavex.lib.javafx.TextFlowBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GUI's resources as its loaders use them (run under Xvfb): every scene and every tab opens with its controller,
 * the project's bundle and images, and every text key the code reads exists. Also the scenes' slides, the tabs' task
 * handling and the markup of the texts.
 */
class GuiResourcesTest {
    /**
     * A single bundle serves the loaders, the key scan and the status text checks. A key it lacks
     * makes getString throw MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = DcToolContext.getInstance().getLocalisedTextBundle();

    @BeforeAll
    static void startToolkit() throws Exception {
        Fx.start();
    }

    @Test
    void everySceneOpensWithItsController() throws Exception {
        for (Class<?> type : List.of(WelcomeController.class, HomeController.class, SyncController.class,
                ResetController.class, UploadController.class)) {
            // As SceneNavigator.Panel loads them
            Object controller = Fx.onFx(() -> {
                // getField finds only public fields, and get(null) needs a static one, so each
                // controller must declare a public static FXML_LAYOUT. The path it holds resolves
                // relative to the controller class.
                FXMLLoader loader = new FXMLLoader(type.getResource(type.getField("FXML_LAYOUT").get(null).toString()));
                // Must be set before load(), because %key references in the FXML are resolved from
                // this bundle during loading.
                loader.setResources(BUNDLE);
                loader.load();
                return loader.getController();
            });
            // Confirms that the layout's fx:controller is the class the path came from, before its
            // fields are checked.
            assertInstanceOf(type, controller);
            assertInjected(controller);
        }
    }

    @Test
    void everyTabOpensForItsDevice() throws Exception {
        DcToolContext context = DcToolContext.getInstance();
        context.setUpgradesDescriptor(new RatioUpgrades(true));
        context.setDcDescriptor(new DcEquipmentBase(DcModel.IX3M_GPS_EASY, new DcVersion(4, 1, 30),
                DcSerialNumber.decode(1234), DcLanguage.English));
        // The text keys are compared in order, so the IX3M must give exactly these five tabs in
        // this sequence.
        assertTabs("tab_main_text", "tab_dc_owner_text", "tab_dc_upgrade_text", "tab_dc_radio_text", "tab_dc_dives_text");

        // A transmitter model replaces the descriptor, and the same call then builds the three WPT
        // tabs instead.
        context.setDcDescriptor(new DcEquipmentBase(DcModel.WPT_V1, new DcVersion(1, 0, 3),
                DcSerialNumber.decode(1234), DcLanguage.English));
        assertTabs("tab_main_text", "tab_wpt_radio_text", "tab_wpt_led_text");
    }

    @Test
    void everyKeyTheCodeReadsResolves() throws Exception {
        // Keys are the code's only snake_case string literals; @PropertyKey is not kept at run time.
        Pattern key = Pattern.compile("\"([a-z][a-z0-9]*(?:_[a-z0-9]+)+)\"");
        // The path is relative, so the test must run from the project root. For example,
        // "tab_main_text" matches the pattern, but "home" does not, since it has no underscore.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            List<String> missing = files.filter(path -> path.toString().endsWith(".java"))
                    .flatMap(path -> key.matcher(read(path)).results().map(match -> match.group(1)))
                    .filter(name -> !BUNDLE.containsKey(name)).distinct().toList();
            assertEquals(List.of(), missing);
        }
    }

    @Test
    void slidingBackDuringASlideShowsEachPanelOnce() throws Exception {
        SceneNavigator navigator = SceneNavigator.getInstance();
        // After a slide to the sync panel and an immediate slide back, the container must hold two
        // children: the welcome and sync panels, each only once.
        assertEquals(2, (int) Fx.onFx(() -> {
            navigator.showFirst(WelcomeController.class, new Stage());
            navigator.slideTo(SyncController.class, false);
            navigator.slideBack();
            return navigator.getCurrent().layout.getParent().getChildrenUnmodifiable().size();
        }));
    }

    @Test
    void aTabWithoutLoadTaskLeavesTheOtherTabsEnabled() throws Exception {
        SmartTab[] tabs = dcTabsInAPane();
        // Index 1 is the owner tab, following the order assertTabs checks for the IX3M.
        TabDcOwnerController owner = tabs[1].getController();
        assertFalse(Fx.onFx(() -> {
            owner.startTask(DcTask.Kind.READ);
            return tabs[0].isDisabled();
        }));
    }

    @Test
    void abortingATaskThatHasNotRunShowsItCanceled() throws Exception {
        SmartTab[] tabs = dcTabsInAPane();
        TabDcOwnerController owner = tabs[1].getController();
        // Holds the context's executor busy until the finally releases it. The release happens
        // whatever the assertion does, so the blocked task does not hold up later cases.
        CountDownLatch busy = new CountDownLatch(1);
        try {
            assertEquals(BUNDLE.getString("task_status_msg_op_canceled"), Fx.onFx(() -> {
                // the save waits behind another task, so the abort cancels it
                DcToolContext.getInstance().execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
                owner.startTask(DcTask.Kind.ALTER);
                owner.interruptAndClearTask();
                return owner.statusLabel.getText();
            }));
        } finally {
            busy.countDown();
        }
    }

    @Test
    void markupKeepsRequestedLineBreaksAndALinkWithoutAdapterDoesNothing() throws Exception {
        // Trace: "<b>Warning:<>" gives "Warning:" and a line break, the empty line gives a second
        // break, and the link shows "example.org" without its scheme. Firing it with no adapter
        // set must not throw.
        assertEquals("Warning:\n\nexample.org", Fx.onFx(() -> {
            TextFlow flow = new TextFlow();
            new TextFlowBuilder().declareStyle("textStrong", "b").appendLine("<b>Warning:<>").appendLine("")
                    .build(flow, "<@>http://example.org<>");
            ((Hyperlink) flow.getChildren().get(flow.getChildren().size() - 1)).fire();
            // Every child that is not a Text is cast to Hyperlink, so any other node type would
            // fail the case.
            return flow.getChildren().stream()
                    .map(node -> node instanceof Text text ? text.getText() : ((Hyperlink) node).getText())
                    .collect(Collectors.joining());
        }));
    }

    /** The DC's tabs in a tab pane, as HomeController shows them. */
    private static SmartTab[] dcTabsInAPane() throws Exception {
        DcToolContext context = DcToolContext.getInstance();
        context.setUpgradesDescriptor(new RatioUpgrades(true));
        context.setDcDescriptor(new DcEquipmentBase(DcModel.IX3M_GPS_EASY, new DcVersion(4, 1, 30),
                DcSerialNumber.decode(1234), DcLanguage.English));
        // Putting the tabs into a TabPane gives them a pane, as they have on the home screen, so
        // that disabling and enabling across tabs has effect.
        return Fx.onFx(() -> new TabPane(SmartTab.getAllTabs("home")).getTabs().toArray(SmartTab[]::new));
    }

    /** The tabs SmartTab builds for the device in the context, each loaded and wired by DcSmartTab. */
    private static void assertTabs(String... textKeys) throws Exception {
        SmartTab[] tabs = Fx.onFx(() -> SmartTab.getAllTabs("home"));
        assertEquals(Arrays.stream(textKeys).map(BUNDLE::getString).toList(),
                Arrays.stream(tabs).map(Tab::getText).toList());
        for (SmartTab tab : tabs) {
            assertNotNull(tab.getContent());
            assertInjected(tab.getController());
        }
    }

    /** Every @FXML field is set, included panels' too, and every choice box has items. */
    private static void assertInjected(Object controller) throws IllegalAccessException {
        // getDeclaredFields returns only a class's own fields, so the loop climbs through
        // superclasses to reach inherited @FXML fields. setAccessible is needed to read private
        // ones.
        for (Class<?> type = controller.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    Object value = field.get(controller);
                    // The failure message names the declaring class and field, so a missing fx:id
                    // points straight at its controller.
                    assertNotNull(value, type.getSimpleName() + "." + field.getName());
                    if (value instanceof ChoiceBox<?> box) {
                        assertFalse(box.getItems().isEmpty(), field.getName() + " has no items");
                    }
                    // A controller of an included layout is injected into an @FXML field, and
                    // recursing into it checks the included layout's fields as well.
                    if (value instanceof Initializable) {
                        assertInjected(value);
                    }
                }
            }
        }
    }

    /**
     * Wraps the checked exception from readString so the method can be used inside the stream
     * lambda in everyKeyTheCodeReadsResolves.
     */
    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
