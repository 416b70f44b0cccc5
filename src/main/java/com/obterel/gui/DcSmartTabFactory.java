/*
 * Configures one kind of tab and creates it lazily, then hands back the same instance every time.
 * Title, description and text may be literals or keys into the localised bundle, and are
 * translated when the tab is first built. All with* setters must run before the first getInstance
 * call; after that they throw IllegalStateException. shouldAdd lets a caller filter factories by
 * group name together with a Tester that checks the current connection state.
 */
package com.obterel.gui;

import com.obterel.dc.DcFeatures;
import com.obterel.tasks.DcToolContext;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.dalvavex.lib.javafx.SmartTab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DcSmartTabFactory implements SmartTab.Factory<DcSmartTab> {
    private static final Logger Log = LoggerFactory.getLogger(DcSmartTabFactory.class);

    /**
     * Each tester queries the shared context at call time, so its answer follows the current
     * connection.
     */
    static final Tester INSTANCE_ALWAYS = () -> true;
    static final Tester INSTANCE_FOR_DC = () -> DcToolContext.getInstance().isConnectedToDiveComputer();
    static final Tester INSTANCE_FOR_TX = () -> DcToolContext.getInstance().isConnectedToWirelessTx();
    /**
     * Requires a dive computer that also supports the command protocol.
     */
    static final Tester INSTANCE_FOR_RUNNING_DC = () -> {
        DcFeatures f = DcToolContext.getInstance().getFeatures();
        return f.isDiveComputer && f.supportsCmdProtocol;
    };

    @NotNull
    private final String group;
    @NotNull
    private final Tester instanceTester;
    @NotNull
    private final String layoutPath;
    @Nullable
    private String initialTitle;
    private boolean initialTitleIsKey;
    @Nullable
    private String initialDescription;
    private boolean initialDescriptionIsKey;
    @Nullable
    private String text;
    private boolean textIsKey;
    @Nullable
    private Image image;
    @Nullable
    private DcSmartTab singleton;

    DcSmartTabFactory(
            @NotNull String group,
            @NotNull String layoutPath,
            @NotNull Tester instanceTester
    ) {
        this.group = group;
        this.instanceTester = instanceTester;
        this.layoutPath = layoutPath;
        this.initialTitle = null;
        this.initialTitleIsKey = false;
        this.initialDescription = null;
        this.initialDescriptionIsKey = false;
        this.text = null;
        this.textIsKey = false;
        this.image = null;
    }

    DcSmartTabFactory(@NotNull String group, @NotNull String layoutPath) {
        this(group, layoutPath, INSTANCE_ALWAYS);
    }

    @NotNull
    DcSmartTabFactory withInitialTitle(@Nullable String initialTitle) {
        // Configuration is frozen once the tab exists, because the tab was already built from the
        // old values.
        throwErrorIfSingletonInstanced();
        this.initialTitle = initialTitle;
        this.initialTitleIsKey = false;
        return this;
    }

    @NotNull
    DcSmartTabFactory withLocalisedInitialTitle(@PropertyKey(resourceBundle = "LocalisedTextBundle") @NotNull String initialTitle) {
        throwErrorIfSingletonInstanced();
        this.initialTitle = initialTitle;
        this.initialTitleIsKey = true;
        return this;
    }

    @NotNull
    DcSmartTabFactory withInitialDescription(@Nullable String initialDescription) {
        throwErrorIfSingletonInstanced();
        this.initialDescription = initialDescription;
        this.initialDescriptionIsKey = false;
        return this;
    }

    @NotNull
    DcSmartTabFactory withLocalisedInitialDescription(@PropertyKey(resourceBundle = "LocalisedTextBundle") @Nullable String initialDescription) {
        throwErrorIfSingletonInstanced();
        this.initialDescription = initialDescription;
        this.initialDescriptionIsKey = true;
        return this;
    }

    @NotNull
    DcSmartTabFactory withText(@Nullable String text) {
        throwErrorIfSingletonInstanced();
        this.text = text;
        this.textIsKey = false;
        return this;
    }

    @NotNull
    DcSmartTabFactory withLocalisedText(@PropertyKey(resourceBundle = "LocalisedTextBundle") @Nullable String text) {
        throwErrorIfSingletonInstanced();
        this.text = text;
        this.textIsKey = true;
        return this;
    }

    @NotNull
    DcSmartTabFactory withImage(@Nullable String path) {
        throwErrorIfSingletonInstanced();
        // The image is resolved and starts loading in the background during configuration, not
        // when the tab is built.
        this.image = path != null ? new Image(DcImageLoader.class.getResource(path).toExternalForm(), true) : null;
        return this;
    }

    @Override
    public boolean shouldAdd(@NotNull String group) {
        // A factory whose group is "*" matches every group name, but it is still added only when
        // its tester agrees.
        return (this.group.equals(group) || this.group.equals("*")) && instanceTester.shouldAdd();
    }

    private void throwErrorIfSingletonInstanced() {
        if (singleton != null) {
            throw new IllegalStateException("DcSmartTabFactory singleton already instanced");
        }
    }

    /** Singleton pattern to reuse instances */
    @Override
    public DcSmartTab getInstance() {
        // Not synchronized, so a single thread is expected to call it.
        if (singleton == null) {
            // The bundle is read once, when the tab is first built; later changes to the locale do
            // not retranslate it.
            ResourceBundle i18n = DcToolContext.getInstance().getLocalisedTextBundle();
            DcSmartTab inst = new DcSmartTab(
                    this,
                    layoutPath,
                    translate(initialTitle, initialTitleIsKey, i18n),
                    translate(initialDescription, initialDescriptionIsKey, i18n),
                    i18n
            );

            // Tab text is only set when one was configured; otherwise the tab keeps its default.
            if (text != null) {
                inst.setText(translate(text, textIsKey, i18n));
            }

            if (image != null) {
                inst.setGraphic(new ImageView(image));
            }

            try {
                inst.load();
                // The instance is stored only after a successful load, so a failed load leaves
                // singleton null and the next call builds the tab afresh.
                singleton = inst;
            } catch (IOException e) {
                Log.error("Failed to load FXML file: " + layoutPath);
                // The checked exception is logged, then rethrown wrapped in an unchecked one.
                throwInstanceError(e);
            } catch (IllegalAccessException e) {
                Log.error("Failed to inject smart tab into FXML controller: " + layoutPath);
                throwInstanceError(e);
            }
        }

        return singleton;
    }

    @NotNull
    private static String translate(@Nullable String s, boolean isKey, @NotNull ResourceBundle i18n) {
        // A null string becomes ""; a key is looked up in the bundle, where
        // ResourceBundle.getString throws MissingResourceException for an absent key; any other
        // string is used as it is.
        return s != null ? isKey ? i18n.getString(s) : s : "";
    }

    private void throwInstanceError(Throwable e) {
        throw new RuntimeException("Can't create instance of smart tab", e);
    }

    /**
     * Decides at call time whether the tab may be added.
     */
    interface Tester {
        boolean shouldAdd();
    }
}
