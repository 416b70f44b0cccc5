/*
 * Switches one Stage between FXML panels inside a single Scene whose root StackPane holds the
 * shown layout and, during a transition, the outgoing one. Each controller class is loaded once
 * into a cached Panel; later visits reuse the layout and call initialize again. slideTo pushes the
 * current panel on a back stack, or clears the stack, and slides the new layout in from the right
 * over 500 ms; slideBack pops the stack, places that layout beneath and slides the current one
 * out. showFirst must run before any slide, and one shared instance holds all this state.
 */
package net.dalvavex.lib.javafx;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class SceneNavigator {
    private static final SceneNavigator singleton = new SceneNavigator();

    @NotNull
    public static SceneNavigator getInstance() { return singleton; }

    /**
     * Cache of loaded panels keyed by controller class; entries are never evicted.
     */
    private final HashMap<Class, Panel> panels;
    /**
     * Back stack for slideBack; push and pop work at its head, so the most recently left panel
     * returns first.
     */
    private final LinkedList<Panel> stack;
    private Panel current;
    /**
     * Layout leaving the screen; it stays in sceneRoot until its animation finishes or a new
     * transition cancels it.
     */
    private Parent oldLayout;
    private Scene scene;
    private StackPane sceneRoot;
    private Timeline timeline;
    private Runnable onTransitionEnd;

    @Nullable
    private ResourceBundle resourceBundle;

    private SceneNavigator() {
        this.panels = new HashMap<>();
        this.stack = new LinkedList<>();
        this.sceneRoot = new StackPane();
        this.scene = new Scene(sceneRoot);
    }

    public boolean isEmpty() { return stack.isEmpty(); }
    public Panel getCurrent() { return current; }

    public Window getCurrentWindow() {
        return scene.getWindow();
    }

    @Nullable
    public ResourceBundle getResourceBundle() { return resourceBundle; }
    /**
     * Only panels loaded afterwards use the new bundle, because cached panels keep the loader
     * built with the old one.
     */
    public void setResourceBundle(@Nullable ResourceBundle value) { resourceBundle = value; }

    public void quit() {
        Window window = scene.getWindow();
        if (window != null)
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Precondition: nothing shown yet. If the panel cannot be loaded it returns null and shows
     * nothing; onShown runs on the FX thread after this call returns.
     */
    public <T extends Initializable> Panel<T> showFirst(Class<T> controllerClass,
                                                        Stage stage, @Nullable Runnable onShown)
    {
        assert (current == null);
        Panel<T> panel = getInstanceFor(controllerClass);
        if (panel != null) {
            sceneRoot.getChildren().add(panel.layout);
            current = panel;
            stage.setScene(scene);
            stage.sizeToScene();
            stage.show();
            if (onShown != null)
                Platform.runLater(onShown);
        }
        return panel;
    }

    public <T extends Initializable> Panel<T> showFirst(Class<T> controllerClass, Stage stage) {
        return showFirst(controllerClass, stage, null);
    }

    public <T extends Initializable> Panel<T> slideTo(Class<T> controllerClass,
                                                    boolean makeFirst, @Nullable Runnable onTransitionEnd)
    {
        assert (current != null);
        Panel<T> panel = getInstanceFor(controllerClass);
        if (panel != null) {
            // Stopping a running animation first means its finish handler never runs, so
            // cleanupTimeline removes the previous outgoing layout from the root.
            cleanupTimeline();
            oldLayout = current.layout;
            // Starting one scene width to the right puts the new layout off screen; playTimelineIn
            // moves it to 0, and the y reset clears any offset a cached layout kept.
            panel.layout.translateXProperty().set(scene.getWidth());
            panel.layout.translateYProperty().set(0);
            // Added last, the incoming layout draws above the outgoing one.
            sceneRoot.getChildren().add(panel.layout);
            // makeFirst drops all history, so a following slideBack returns null until another
            // panel is pushed.
            if (makeFirst)
                stack.clear();
            else
                stack.push(current);
            current = panel;
            // Overwrites the callback of a cancelled transition, which then never runs.
            this.onTransitionEnd = onTransitionEnd;
            playTimelineIn();
        }
        return panel;
    }

    public <T extends Initializable> Panel<T> slideTo(Class<T> controllerClass, boolean makeFirst) {
        return slideTo(controllerClass, makeFirst, null);
    }

    public Panel slideBack(@Nullable Runnable onTransitionEnd) {
        assert (current != null);
        try {
            // An empty stack throws here before any state changes, so the method returns null with
            // nothing moved.
            Panel panel = stack.pop();
            cleanupTimeline();
            oldLayout = current.layout;
            // Reset because a cached layout may still hold a translation from an earlier slide.
            panel.layout.translateXProperty().set(0);
            panel.layout.translateYProperty().set(0);
            // Inserted at index 0, the returning layout sits beneath the current one, which slides
            // right to uncover it.
            sceneRoot.getChildren().add(0, panel.layout);
            current = panel;
            this.onTransitionEnd = onTransitionEnd;
            playTimelineOut();
            return panel;
        } catch (NoSuchElementException ex) {
            return null;
        }
    }

    public Panel slideBack() {
        return slideBack(null);
    }

    /**
     * Does nothing when no transition runs; otherwise it stops the timeline and takes the outgoing
     * layout out of the root, leaving oldLayout for the caller to replace or clear.
     */
    private void cleanupTimeline() {
        if (timeline != null) {
            timeline.stop();
            timeline.getKeyFrames().clear();
            timeline = null;
            sceneRoot.getChildren().remove(oldLayout);
        }
    }

    /**
     * Eases the incoming layout's x translation from its start offset to 0 over 500 ms.
     */
    private void playTimelineIn() {
        timeline = new Timeline(
                new KeyFrame(Duration.millis(500),
                        new KeyValue(current.layout.translateXProperty(), 0, Interpolator.EASE_IN)));
        timeline.setOnFinished(this::onFinished);
        timeline.play();
    }

    /**
     * Moves the outgoing layout right by one scene width over 500 ms, uncovering the panel
     * beneath.
     */
    private void playTimelineOut() {
        timeline = new Timeline(
                new KeyFrame(Duration.millis(500),
                        new KeyValue(oldLayout.translateXProperty(), scene.getWidth(), Interpolator.EASE_IN)));
        timeline.setOnFinished(this::onFinished);
        timeline.play();
    }

    /**
     * Runs on the FX thread when a timeline completes: drops the outgoing layout and schedules the
     * stored callback once, clearing it so a later transition cannot run it again.
     */
    private void onFinished(ActionEvent e) {
        cleanupTimeline();
        if (oldLayout != null) {
            sceneRoot.getChildren().remove(oldLayout);
            oldLayout = null;
        }
        if (onTransitionEnd != null) {
            Platform.runLater(onTransitionEnd);
            onTransitionEnd = null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Initializable> Panel<T> getInstanceFor(Class<T> controllerClass) {
        Panel<T> panel = panels.get(controllerClass);
        if (panel != null) {
            panel.controller.initialize(panel.loader.getLocation(), panel.loader.getResources());
            return panel;
        }
        try {
            panel = new Panel<>(controllerClass,
                    controllerClass.getField("FXML_LAYOUT").get(null).toString(), resourceBundle);
            panels.put(controllerClass, panel);
            return panel;
        } catch (NoSuchFieldException | IllegalAccessException | IOException ex) {
            return null;
        }
    }

    /**
     * One loaded FXML layout with its loader and controller; the loader is kept so getInstanceFor
     * can re-initialize the controller with the same location and resources.
     */
    public static class Panel<T extends Initializable> {
        public final Class<T> controllerClass;
        public final FXMLLoader loader;
        public final Parent layout;
        public final T controller;

        private Panel(@NotNull Class<T> controllerClass,
                      @NotNull String fxmlPath, @Nullable ResourceBundle resourceBundle)
                throws IOException
        {
            this.controllerClass = controllerClass;
            // The FXML path resolves relative to the controller class.
            loader = new FXMLLoader(controllerClass.getResource(fxmlPath));
            if (resourceBundle != null)
                loader.setResources(resourceBundle);
            layout = loader.load();
            controller = loader.getController();
        }
    }
}
