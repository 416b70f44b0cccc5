package com.obterel.gui;

import com.obterel.dc.DcCommands;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SetDiveComputerOwnerNameTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DC owner tab display providing user action handling to set the DC
 * owner name.
 *
 * @see SetDiveComputerOwnerNameTask
 */
public final class TabDcOwnerController extends DcTabController<String> {

    private static final Logger Log = LoggerFactory.getLogger(TabDcOwnerController.class);
    static final Tester INSTANCE_TESTER = new Tester();

    @FXML private TextField ownerTextField;

    /**
     * Constructs the settings controller for setting the DC owner name.
     */
    public TabDcOwnerController() {
        // The owner setting starts as an empty string, not null, and there is no extra action
        // label.
        super(String.class, "", Mode.UPDATE, null);
    }

    /**
     * Initializes this owner info. If is linked to UI setting up the filters for the text field
     * and binding methods to update events to send modifications to the internal settings and
     * update task.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        super.initialize(url, bundle);
        if (parentTab != null) {
            // Owner-name input is limited to the length that the owner-name command sends.
            DcFilterOwnerName stringFilter = new DcFilterOwnerName(DcCommands.OWNER_NAME_MAX_LENGTH);
            if (ownerTextField != null)
            {
                ownerTextField.setTextFormatter(new TextFormatter<>(stringFilter));
                ownerTextField.textProperty()
                        .addListener((observable, oldText, newText) -> handleOwnerChanges(observable, oldText, newText));
            }
            updateControls(settings.get());
        }
    }

    /**
     * No load task is provided for the owner name.
     *
     * @return null (no associated load task)
     */
    @Override
    protected @Nullable DcTask<String> newLoadTask() {
        // Without a load task the field starts empty rather than showing the name already stored
        // on the DC.
        return null;
    }

    /**
     * Creates a task to upload the owner settings to DC.
     *
     * @return task processing the owner upload to DC
     * @see SetDiveComputerOwnerNameTask
     */
    @Override
    protected DcTask<String> newSaveTask() {
        return new SetDiveComputerOwnerNameTask(settings.get());
    }

    /**
     * Resets the owner name to its default value.
     *
     * @param type type of task param (not checked by this implementation)
     */
    @Override
    protected void resetSettings(final Class<?> type) {
        // Resetting loads the empty string so the text field is cleared instead of left unchanged,
        // as a null would leave it.
        settings.load("");
        updateControls(settings.get());
        updateStatus(null, null);
    }

    /**
     * Updates the UI elements methods setting the values of the owner from provided
     * loaded or rest settings.
     *
     * @param owner current or reset owner of the DC
     */
    @Override
    protected void updateControls(@Nullable String owner) {
        if (owner != null) {
            updateOwnerTextField(owner);
        }
    }

    /**
     * Updates the UI owner text field setting it to the given owner name.
     *
     * @param owner owner setting
     */
    private void updateOwnerTextField(@NotNull final String owner) {
        // Skipping an equal value avoids re-firing handleOwnerChanges, which would mark the
        // settings changed again.
        if (!owner.equals(ownerTextField.getText())) {
            ownerTextField.setText(owner);
        }
    }

    /**
     * Handles owner name value updated transferring changes to internal managed settings.
     *
     * @param observable the observable value triggering the event
     * @param oldText old owner (before change)
     * @param newText new owner (after change)
     */
    private void handleOwnerChanges(final ObservableValue<? extends String> observable, final String oldText, final String newText) {
        Log.trace("handleOwnerChanges(): settings = {}", newText);
        settings.set(newText);
        // The status is cleared on each edit so that any earlier result message does not describe
        // the new text.
        updateStatus(null ,null);
    }

    /**
     * Tester adding the tab for connected DCs that support setting the owner name.
     */
    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {}

        /**
         * A TabDcOwnerController tab will be instantiated only if DC supports the
         * set owner name command.
         *
         * @return true if DC supports the settings for changing the owner name
         */
        @Override
        public boolean shouldAdd() {
            // Evaluated against the DC features currently in the context, so the tab appears only
            // for DCs with this command.
            return DcToolContext.getInstance().getFeatures().supportsSetOwnerNameCmd;
        }
    }

}
