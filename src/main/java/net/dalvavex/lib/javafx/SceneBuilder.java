/*
 * Loads an FXML layout into a new Scene, keeping the loader, its controller typed as T and the
 * scene, and can put that scene on a Stage sized to its content. The static helpers resolve the
 * FXML path against the class that called them, found through StackWalker, so a relative path is
 * looked up next to the caller's class.
 */
package net.dalvavex.lib.javafx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SceneBuilder<T> {
    public static <T> SceneBuilder<T> load(String fxmlPath)
        throws IOException
    {
        return new SceneBuilder<>(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                        .getCallerClass(),
                fxmlPath
        );
    }

    public static <T> SceneBuilder<T> loadAndShow(String fxmlPath, Stage stage)
        throws IOException
    {
        return new SceneBuilder<T>(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                        .getCallerClass(),
                fxmlPath
        ).show(stage);
    }

    public static <T> SceneBuilder<T> loadAndShow(String fxmlPath, String css, Stage stage)
        throws IOException
    {
        return new SceneBuilder<T>(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                        .getCallerClass(),
                fxmlPath,
                css
        ).show(stage);
    }

    public final FXMLLoader loader;
    public final T controller;
    public final Scene scene;

    /**
     * The FXML and its controller are loaded at once in the constructor; a null css adds no
     * stylesheet.
     */
    public SceneBuilder(Class resourceClass, String fxmlPath, String css)
            throws IOException
    {
        loader = new FXMLLoader(resourceClass.getResource(fxmlPath));
        Parent root = loader.load();
        // The controller is cast to T without a check, so a mismatched type surfaces as
        // ClassCastException where the caller uses it.
        controller = loader.getController();
        scene = new Scene(root);
        if (css != null)
            scene.getStylesheets().add(css);
    }

    public SceneBuilder(Class resourceClass, String fxmlPath)
            throws IOException
    {
        this(resourceClass, fxmlPath, null);
    }

    /**
     * Returns this so loadAndShow can hand back the builder after the stage is shown.
     */
    public SceneBuilder<T> show(Stage stage) {
        stage.setScene(scene);
        stage.sizeToScene();
        stage.show();
        return this;
    }
}
