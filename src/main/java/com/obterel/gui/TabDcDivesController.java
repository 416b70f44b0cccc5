package com.obterel.gui;

import com.obterel.dc.DcDiveRange;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.DiveExportToDesktopTask;
import com.obterel.tasks.DiveRangeLoadTask;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the Dive Computer dive download operations displaying necessary messages and panels
 * to perform and monitor the operation.
 */
public final class TabDcDivesController extends DcTabController<DcDiveRange> {

    private static final Logger Log = LoggerFactory.getLogger(TabDcDivesController.class);
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC;

    @FXML private TextField diveTextField;
    @FXML private Label diveRangeLabel;
    /**
     * Kept in a field because updateRangeLabel needs it later; it stays null if initialize
     * received no bundle.
     */
    private ResourceBundle bundle;

    /**
     * Constructs Dive Computer Dive Export settings controller.
     */
    public TabDcDivesController() {
        super(DcDiveRange.class, null, DcTabController.Mode.RUN,
                DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_export"));
    }

    /**
     * Initialises this Dives controller setting a filter to check the text field value
     * and check requested opearation settings,
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        super.initialize(url, bundle);
        if (bundle != null) {
            // bundle is accessed for each mode change
            // -> store it for later use
            this.bundle = bundle;
        }
        // Setup is skipped when the controller is not attached to a tab, so the listeners are
        // never installed in that case.
        if (parentTab != null) {
            DcFilterInteger intFilter = new DcFilterInteger();
            if (diveTextField != null) {
                // filtering unwanted input characters before actually entering the field
                diveTextField.setTextFormatter(new TextFormatter<>(intFilter));
                // catch field and do more checks, validating the operation outcome
                diveTextField.textProperty().addListener((observable, oldText, newText)
                        -> handleDiveChanges(observable, oldText, newText));
            }
            // scan settings and re-set in all params in correspondent controls
            updateControls(settings.get());
        }
    }

    /**
     * Requires the dive range of the DC from DC toolkit in a background
     * task.
     *
     * @return task to load the dive range software settings task
     * @see DiveRangeLoadTask
     */
    @Override
    protected DcTask<DcDiveRange> newLoadTask() {
        return new DiveRangeLoadTask();
    }

    /**
     * Creates a task to download dives from DC to desktop in a background
     * task.
     *
     * @return task processing the Dive download from DC to desktop
     * @see DiveExportToDesktopTask
     */
    @Override
    protected DcTask<DcDiveRange> newSaveTask() {
        final DcToolContext context = DcToolContext.getInstance();
        return new DiveExportToDesktopTask(context.getLocalisedTextBundle(), context.getDcConnection(),
                context.getDcDescriptor(), settings.get());
    }

    /**
     * Resets the dive range configuration to no value.
     *
     * @param type type of task param (not checked by this implementation)
     */
    @Override
    protected void resetSettings(final Class<?> type) {
        // A null range disables the field and hides the label, unlike an empty range, which shows
        // the "no dives" warning.
        settings.load(null);
        updateControls(settings.get());
        updateStatus(null, null);
    }

    /**
     * Updates the UI elements methods setting the values of the dive range from provided
     * dive range configuration.
     *
     * @param range the dive range configuration settings
     */
    @Override
    protected void updateControls(@Nullable DcDiveRange range) {
        // An empty range means the DC has no dives, so export stays invalid and input is disabled.
        if (range == null || range.isEmpty()) {
            // if empty model do nothing here and in the other settings (only dive range label)
            settingsValidated.set(false);
            diveTextField.setDisable(true);
        } else {
            settingsValidated.set(true);
            diveTextField.setDisable(false);
            updateDiveTextField(range);
        }
        updateRangeLabel(range);
        Log.trace("updateControls(): settings = {}", range);
    }

    /**
     * Updates the UI dive input text field setting to its assigned dive number.
     *
     * @param range dive range configuration
     */
    private void updateDiveTextField(@NotNull final DcDiveRange range) {
        String oldDive = diveTextField.getText();
        String newDive = String.valueOf(range.dive);
        // The equality check avoids a needless setText, which would fire handleDiveChanges and
        // write the settings again.
        if (!newDive.equals(oldDive)) {
            diveTextField.setText(newDive);
        }
    }

    /**
     * Handles dive value updated transferring changes to dive configuration settings.
     *
     * @param observable the observable value triggering the event
     * @param oldDive old dive value (before change)
     * @param newDive new dive value (after change)
     */
    private void handleDiveChanges(ObservableValue<? extends String> observable, String oldDive, String newDive) {
        DcDiveRange range = settings.get();
        // A blank field cannot be parsed; the integer filter is relied on to keep anything
        // non-blank numeric.
        if (range == null || range.isEmpty() || newDive.isBlank()) {
            // can't validate in these cases
            settingsValidated.set(false);
        } else {
            // parseInt throws on values beyond the int range, for example ten nines in a row.
            int newDiveNum = Integer.parseInt(newDive);
            if (range.validateDive(newDiveNum)) {
                DcDiveRange newDiveRange = range.newRangeForDive(newDiveNum);
                Log.trace("handleDiveChanges(): settings = {}", newDiveRange);
                // The settings are replaced with a range derived for the chosen dive; an
                // out-of-range number only marks them invalid.
                settings.set(newDiveRange);
                settingsValidated.set(true);
            }
            else {
                settingsValidated.set(false);
            }
        }
    }

    /**
     * Updates the dive range label in UI setting a message about the {@link DcDiveRange} configuration
     * module. The label is hidden with no range, shows a warning if the range is empty, otherwise it
     * shows the dive range that may be requested.
     *
     * @param range current dive range configuration module.
     */
    private void updateRangeLabel(@Nullable DcDiveRange range) {
        if (range == null) {
            // no text no graphic
            diveRangeLabel.setVisible(false);
        } else if (range.isEmpty()) {
            // warning about no dives available
            diveRangeLabel.setText(bundle.getString("form_tab_dc_dives_diverange_empty_label"));
            diveRangeLabel.setGraphic(DcImageLoader.getImageView("icon.warning"));
            diveRangeLabel.setVisible(true);
        } else {
            // message about dive range size and bounds
            Object[] args = { range.start, range.end };
            // With start equal to end, the single-dive wording is used, e.g. 5 to 5; otherwise
            // bounds like 1 and 40 fill the multiple-dive message.
            String message = new MessageFormat(bundle.getString(range.end == range.start ?
                    "form_tab_dc_dives_diverange_single_label" : "form_tab_dc_dives_diverange_multiple_label"))
                    .format(args);
            diveRangeLabel.setText(message);
            diveRangeLabel.setGraphic(null);
            diveRangeLabel.setVisible(true);
        }
    }

}
