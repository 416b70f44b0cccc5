/*
 * A Tab whose content comes from an FXML file, plus a registry of factories that decide from an
 * item type string which tabs a TabPane should hold. getAllTabs builds a tab from every accepting
 * factory in registration order, while updateTabsOf adjusts an existing pane in place. load reads
 * the FXML, puts the tab into controller fields marked with ParentTab, re-initializes the
 * controller when a field was filled, and sets the content; getRoot and getController depend on
 * load having run.
 */
package net.dalvavex.lib.javafx;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SmartTab extends Tab {
    private static final SmartTab[] EMPTY_TABS = new SmartTab[0];
    /**
     * Shared by all subclasses as a plain ArrayList with no locking.
     */
    private static final ArrayList<Factory<? extends SmartTab>> factories = new ArrayList<>();

    @NotNull
    public static SmartTab[] getAllTabs(@NotNull String itemType) {
        ArrayList<SmartTab> tabs = new ArrayList<>();
        for (Factory<? extends SmartTab> factory : factories) {
            if (factory.shouldAdd(itemType)) {
                SmartTab tab = factory.getInstance();
                tabs.add(tab);
            }
        }
        return tabs.toArray(EMPTY_TABS);
    }

    /**
     * SmartTabs whose factory accepts the type are kept, rejected ones are removed unless
     * selected, and accepting factories with no tab yet get one appended; other tabs are
     * untouched. Example: pane holds A (selected) and B, and only C's factory accepts the type: B
     * goes, A stays, C is added at the end.
     */
    public static void updateTabsOf(@NotNull TabPane pane, @NotNull String itemType) {
        ArrayList<SmartTab.Factory<? extends SmartTab>> present = new ArrayList<>();
        ObservableList<Tab> tabs = pane.getTabs();
        // The explicit iterator allows removing tabs while walking the pane's list.
        for (Iterator<Tab> iterator = tabs.iterator(); iterator.hasNext();) {
            Tab tab = iterator.next();
            if (tab instanceof SmartTab smartTab) {
                SmartTab.Factory factory = smartTab.getFactory();
                if (factory.shouldAdd(itemType))
                    present.add(factory);
                else if (!tab.isSelected())
                    iterator.remove();
            }
        }
        for (SmartTab.Factory factory : factories) {
            // present.contains compares with equals, so getFactory must return an object equal to
            // the registered factory.
            if (factory.shouldAdd(itemType) && !present.contains(factory)) {
                SmartTab tab = factory.getInstance();
                tabs.add(tab);
            }
        }
    }

    /**
     * Duplicates are not checked; a factory registered twice makes getAllTabs build two tabs from
     * it.
     */
    public static void registerFactory(@NotNull Factory<? extends SmartTab> factory) {
        factories.add(factory);
    }

    @SafeVarargs
    public static void registerFactories(@NotNull Factory<? extends SmartTab>... factories) {
        Collections.addAll(SmartTab.factories, factories);
    }

    @NotNull
    private final FXMLLoader loader;

    /**
     * Only creates the loader; the FXML is read later by load.
     */
    protected SmartTab(@NotNull Class resourceClass,
                       @NotNull String fxmlPath, @Nullable ResourceBundle resourceBundle) {
        this.loader = new FXMLLoader(resourceClass.getResource(fxmlPath));
        if (resourceBundle != null)
            loader.setResources(resourceBundle);
    }

    protected SmartTab(@NotNull Class resourceClass, @NotNull String fxmlPath) {
        this(resourceClass, fxmlPath, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRoot() { return (T) loader.getRoot(); }

    @SuppressWarnings("unchecked")
    public <T> T getController() { return (T) loader.getController(); }

    public abstract <T extends SmartTab> Factory<T> getFactory();

    /**
     * Disables every other tab in the pane, SmartTab or not; for a tab not in a pane it does
     * nothing.
     */
    public void disableOthers() {
        TabPane pane = this.getTabPane();
        if (pane != null) {
            for (Tab tab : pane.getTabs()) {
                if (tab != this)
                    tab.setDisable(true);
            }
        }
    }

    public void enableOthers() {
        TabPane pane = this.getTabPane();
        if (pane != null) {
            for (Tab tab : pane.getTabs()) {
                if (tab != this)
                    tab.setDisable(false);
            }
        }
    }

    public void load()
        throws IOException, IllegalAccessException
    {
        boolean parentRefSet = false;
        loader.load();
        Object controller = loader.getController();
        Class<?> controllerClass = controller.getClass();
        // getDeclaredFields sees one class only, so the walk up through superclasses fills
        // inherited annotated fields too; setAccessible lets private fields be set.
        while (controllerClass != null) {
            for (Field f : controllerClass.getDeclaredFields()) {
                if (f.isAnnotationPresent(ParentTab.class)) {
                    f.setAccessible(true);
                    f.set(controller, this);
                    parentRefSet = true;
                }
            }
            controllerClass = controllerClass.getSuperclass();
        }
        // Re-initialize so the controller sees its injected parent tab
        if (parentRefSet) {
            if (controller instanceof Initializable)
                ((Initializable) controller).initialize(loader.getLocation(), loader.getResources());
        }
        // Content is set only after injection and re-initialization have finished.
        this.setContent((Node) loader.getRoot());
    }

    @SuppressWarnings("SameReturnValue")
    public interface Factory<T extends SmartTab> {
        boolean shouldAdd(@NotNull String itemType);
        T getInstance();
    }
}
