package com.obterel.gui;

import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.GetTxCalibrationTask;
import com.obterel.tasks.SetTxCalibrationTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DC radio tab display reading the TX calibration from DC and provides user action handling to
 * write the TX calibration to DC.
 *
 * @see GetTxCalibrationTask
 * @see SetTxCalibrationTask
 */
public final class TabDcRadioController extends DcTabController<Integer> {

    private static final Logger Log = LoggerFactory.getLogger(TabDcRadioController.class);
    static final Tester INSTANCE_TESTER = new Tester();

    @FXML private Slider tuningSlider;

    /**
     * Constructs settings controller for TX calibration reading from and writing to DC.
     */
    public TabDcRadioController() {
        super(Integer.class);
    }

    /**
     * Initializes this radio controller binding the tuning slider to the internal settings.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        super.initialize(url, bundle);
        if (parentTab != null) {
            if (tuningSlider != null)
            {
                tuningSlider.valueProperty()
                        .addListener((observable, oldValue, newValue) ->
                                handleNumberChanges(observable, oldValue, newValue));
            }
            updateControls(settings.get());
        }
    }

    /**
     * Creates a task to load the TX calibration settings of DC.
     *
     * @return task processing the radio calibration from DC
     *
     * @see GetTxCalibrationTask
     */
    @Override
    protected DcTask<Integer> newLoadTask() {
        return new GetTxCalibrationTask();
    }

    /**
     * Creates a task to save the TX calibration settings of DC.
     *
     * @return task processing the radio calibration to DC
     *
     * @see SetTxCalibrationTask
     */
    @Override
    protected DcTask<Integer> newSaveTask() {
        return new SetTxCalibrationTask(settings.get());
    }

    /**
     * Resets default settings.
     *
     * @param type type of task param (not checked by this implementation)
     */
    @Override
    protected void resetSettings(final Class<?> type) {
        // The status is cleared; updateControls ignores null, so the slider keeps its last position
        // until the calibration is loaded again.
        settings.load(null);
        updateStatus(null, null);
    }

    /**
     * Updates the UI elements methods setting the values of the associated field from provided use settings.
     *
     * @param txCalibration TX calibration setting
     */
    @Override
    protected void updateControls(@Nullable Integer txCalibration) {
        if (txCalibration != null) {
            tuningSlider.setValue(txCalibration);
        }
    }

    /**
     * Transfers number changes to internal settings.
     *
     * @param observable the observable value that triggers number change
     * @param oldValue the old value (before change) of the bound observable
     * @param newValue the new value (after change) of the bound observable
     */
    private void handleNumberChanges(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // Slider values are rounded to whole steps, e.g. 2.6 becomes 3; setting the slider back
        // snaps it and re-enters this handler once with an equal value.
        long tuning = Math.round(newValue.doubleValue());
        tuningSlider.setValue(tuning);
        // Only calibrations from -6 to 6 are stored; a rounded value outside that range leaves the
        // settings unchanged.
        if (-6 <= tuning && tuning <= 6) {
            Log.trace("handleNumberChanges(): settings = {}", tuning);
            settings.set((int) tuning);
        }
    }

    /**
     * Tester adding the tab for connected DCs that support the TX calibration command.
     */
    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {}

        /**
         * A TabDcRadioController tab will be instantiated only if DC supports the
         * TX calibration command.
         *
         * @return true if DC supports the TX calibration settings
         */
        @Override
        public boolean shouldAdd() {
            // Read from the DC features in the context when the tab set is built, so the tab
            // exists only for DCs with the TX calibration command.
            return DcToolContext.getInstance().getFeatures().supportsTxCalibrationCmd;
        }
    }

}
