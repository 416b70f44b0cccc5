/*
 * Provides the tab where the user enters an activation token to upgrade the connected device to
 * another model. The constructor sets up a TextFlowBuilder with two inline images, a bold style
 * and a link handler that opens the default browser. initialize calls updateTarget, which decides
 * mayUpgrade from the upgrades descriptor and renders the target text. It also attaches a token
 * listener that accepts a 19-character token only while mayUpgrade is true, stores it in settings
 * and raises settingsValidated. The save task then receives that stored token string, and the
 * nested Tester decides whether the tab is added at all.
 */
package com.obterel.gui;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.http.RatioUpgrades;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.UpgradeDiveComputerTask;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.text.TextFlow;

import net.dalvavex.lib.javafx.TextFlowBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabDcUpgradeController extends DcTabController<String> {
    /**
     * Shared tester instance; the Tester constructor is private, so this is the only instance.
     */
    static final Tester INSTANCE_TESTER = new Tester();
    private static final Logger Log = LoggerFactory.getLogger(TabDcUpgradeController.class);
    /**
     * Renders localised strings into the two TextFlow nodes, using the images, style and link
     * handler declared in the constructor.
     */
    private final TextFlowBuilder builder;
    /**
     * Set only by updateTarget; while false, a complete token is neither checked nor stored.
     */
    private boolean mayUpgrade;
    @FXML
    private TextFlow upgradeTarget;
    @FXML
    private TextField tokenTextField;
    @FXML
    private Label tokenVerifiedLabel;
    @FXML
    private TextFlow advMessage;

    public TabDcUpgradeController() {
        super(String.class, "", Mode.RUN,
                DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_upgrade"));
        // The tab starts unvalidated, and only a verified token in handleTokenChanges sets this to
        // true.
        settingsValidated.set(false);
        builder = new TextFlowBuilder();
        builder.declareImage(DcImageLoader.getImage("inline.info.18"), 0, 14)
                .declareImage(DcImageLoader.getImage("inline.notice.18"), 1, 14)
                .declareStyle("textStrong", "b")
                .declareLinkAdapter(DcToolApplication::openDefaultBrowserTo);
        mayUpgrade = false;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);

        // Wiring happens only when a parent tab was injected; without one, no formatter, listener
        // or target text is set up.
        if (parentTab != null) {
            final DcFilterActivationToken filter = new DcFilterActivationToken();

            if (tokenTextField != null) {
                // The activation-token filter is applied to each edit of the field before the text
                // changes.
                tokenTextField.setTextFormatter(new TextFormatter<>(filter));
                tokenTextField.textProperty().addListener(
                        (observable, oldValue, newValue) -> handleTokenChanges(observable, oldValue, newValue));
            }

            // updateTarget runs first so that mayUpgrade is already known if updateControls writes
            // the field and fires the token listener.
            updateTarget();
            updateControls(settings.get());
        }
    }

    @Override
    protected DcTask<String> newLoadTask() {
        // Returns null because the tab has no load task of its own; the token comes only from the
        // text field.
        return null;
    }

    @Override
    protected DcTask<String> newSaveTask() {
        return new UpgradeDiveComputerTask(settings.get());
    }

    @Override
    protected void resetSettings(Class<?> targetType) {
        // A reset stores an empty token and drops validation, and the listener then clears the
        // verified or invalid label.
        settings.load("");
        settingsValidated.set(false);

        updateControls(settings.get());
        updateTarget();
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable String v) {
        // A null value leaves the field untouched.
        if (v != null) {
            updateTokenTextField(v);
        }
    }

    // private methods ............................................................................

    private void updateTokenTextField(@NotNull String v) {
        // Writing only on a real difference avoids a redundant text change and a second pass
        // through handleTokenChanges.
        if (!v.equals(tokenTextField.getText())) {
            tokenTextField.setText(v);
        }
    }

    private void handleTokenChanges(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Only a full 19-character token is checked; any other length, such as 18 characters
        // mid-typing, clears the label and unvalidates.
        if (newValue.length() == 19) {
            // While mayUpgrade is false, a 19-character token leaves the label, settings and
            // validation flag as they were.
            if (mayUpgrade) {
                if (DcFilterActivationToken.validateToken(newValue)) {
                    setTokenStateAsVerified();
                    Log.trace("handleTokenChanges(): token verified");
                    // The token is stored before settingsValidated turns true, so the validated
                    // state always refers to this token.
                    settings.set(newValue);
                    settingsValidated.set(true);
                } else {
                    Log.trace("Invalid token entered");
                    setTokenStateAsInvalid();
                    settingsValidated.set(false);
                }
            }
        } else {
            clearTokenState();
            settingsValidated.set(false);
        }

        // The status is refreshed after every text change, whichever branch was taken.
        updateStatus(null, null);
    }

    private void clearTokenState() {
        tokenVerifiedLabel.setText(null);
        tokenVerifiedLabel.setGraphic(null);
    }

    private void setTokenStateAsVerified() {
        final ResourceBundle resources = DcToolContext.getInstance().getLocalisedTextBundle();
        tokenVerifiedLabel.setText(resources.getString("form_tab_dc_upgrade_token_state_verified"));
        tokenVerifiedLabel.setGraphic(DcImageLoader.getImageView("icon.code.ok"));
    }

    private void setTokenStateAsInvalid() {
        final ResourceBundle resources = DcToolContext.getInstance().getLocalisedTextBundle();
        tokenVerifiedLabel.setText(resources.getString("form_tab_dc_upgrade_token_state_invalid"));
        tokenVerifiedLabel.setGraphic(DcImageLoader.getImageView("icon.code.ko"));
    }

    private void updateTarget() {
        final DcToolContext ctx = DcToolContext.getInstance();
        final ResourceBundle resources = ctx.getLocalisedTextBundle();
        final DcEquipmentBase dc = ctx.getDcDescriptor();

        // The advisory message is rebuilt on every call, so a reset renders it again.
        builder.build(advMessage, resources.getString("form_tab_dc_upgrade_adv_label"));

        final RatioUpgrades upgrades = ctx.getUpgradesDescriptor();
        if (upgrades.canUpgrade(dc)) {
            final String targetModel = upgrades.getTargetModel(dc).toString();
            final String msgRaw = resources.getString("form_tab_dc_upgrade_msg_target");
            // The target model's string form fills the first placeholder of the localised message.
            final String formatted = new MessageFormat(msgRaw).format(new Object[] {targetModel});
            builder.build(upgradeTarget, formatted);
            // The allowed state follows the descriptor each time this runs, so a reset can change
            // it.
            mayUpgrade = true;
        } else {
            builder.build(upgradeTarget, resources.getString("form_tab_dc_upgrade_not_allowed"));
            mayUpgrade = false;
        }
    }

    // ============================================================================================

    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {
        }

        @Override
        public boolean shouldAdd() {
            final DcToolContext ctx = DcToolContext.getInstance();

            // Both descriptors are checked for presence before either getter is called; if either
            // is missing, the tab is not added.
            if (!ctx.hasUpgradesDescriptor() || !ctx.hasDcDescriptor()) {
                return false;
            }

            return ctx.getUpgradesDescriptor().canUpgrade(ctx.getDcDescriptor());
        }
    }
}
