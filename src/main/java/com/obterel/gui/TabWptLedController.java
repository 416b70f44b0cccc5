/*
 * Edits the transmitter's LED and pressure-related settings, reading them with a load task and
 * writing them with a save task. updateControls fills the form while formMode is SYNC, so the
 * change listeners ignore those writes, and then switches to VALIDATE. In VALIDATE mode every
 * slider, text, combo-editor or choice change calls syncModel. syncModel rebuilds settings from
 * the current ones plus the form values and runs six validators in a fixed order, stopping at the
 * first failure. A failing field gets the "invalid" style class and a localised range message, and
 * only a fully valid result replaces the stored settings.
 */
package com.obterel.gui;

import com.obterel.dc.TxUserSettings;
import com.obterel.dc.TxUserSettingsBuilder;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.GetTransmitterUserSettingsTask;
import com.obterel.tasks.SetTransmitterUserSettingsTask;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabWptLedController extends DcTabController<TxUserSettings> {
    private static final Logger Log = LoggerFactory.getLogger(TabWptLedController.class);
    /**
     * Shared tester instance; the Tester constructor is private, so this is the only instance.
     */
    static final Tester INSTANCE_TESTER = new Tester();
    @FXML
    private ChoiceBox<TxLedModeItem> ledModeChoiceBox;
    @FXML
    private Slider ledIntensitySlider;
    @FXML
    private TextField ledPeriodTextField;
    @FXML
    private TextField ledOnPeriodTextField;
    @FXML
    private ComboBox<String> gasLowerComboBox;
    @FXML
    private ComboBox<String> gasUpperComboBox;
    @FXML
    private TextField txPeriodTextField;
    /**
     * Kept from initialize for the range messages; while it is null, the validators still mark
     * fields but show no message.
     */
    private ResourceBundle bundle;
    @NotNull
    private FormMode formMode = FormMode.SYNC;

    public TabWptLedController() {
        super(TxUserSettings.class);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);

        bundle = rb;

        if (parentTab != null) {
            // One integer filter instance is shared by the formatters of all five text inputs.
            final DcFilterInteger filter = new DcFilterInteger();

            if (ledIntensitySlider != null) {
                // The slider reports numeric values, so it goes through its own number listener
                // instead of the string one.
                ledIntensitySlider.valueProperty().addListener(
                        (observable, oldValue, newValue) -> handleNumberChanges(observable, oldValue, newValue));
            }

            if (ledPeriodTextField != null) {
                ledPeriodTextField.setTextFormatter(new TextFormatter<>(filter));
                ledPeriodTextField.textProperty().addListener(
                        (observable, oldValue, newValue) -> handleStringChanges(observable, oldValue, newValue));
            }

            if (ledOnPeriodTextField != null) {
                ledOnPeriodTextField.setTextFormatter(new TextFormatter<>(filter));
                ledOnPeriodTextField.textProperty().addListener(
                        (observable, oldValue, newValue) -> handleStringChanges(observable, oldValue, newValue));
            }

            if (gasLowerComboBox != null) {
                // The combo boxes are editable, so the filter and listener go on their editors,
                // whose text syncModel later reads.
                gasLowerComboBox.getEditor().setTextFormatter(new TextFormatter<>(filter));
                gasLowerComboBox.getEditor().textProperty().addListener(
                        (observable, oldValue, newValue) -> handleStringChanges(observable, oldValue, newValue));
            }

            if (gasUpperComboBox != null) {
                gasUpperComboBox.getEditor().setTextFormatter(new TextFormatter<>(filter));
                gasUpperComboBox.getEditor().textProperty().addListener(
                        (observable, oldValue, newValue) -> handleStringChanges(observable, oldValue, newValue));
            }

            if (txPeriodTextField != null) {
                txPeriodTextField.setTextFormatter(new TextFormatter<>(filter));
                txPeriodTextField.textProperty().addListener(
                        (observable, oldValue, newValue) -> handleStringChanges(observable, oldValue, newValue));
            }

            // Fills the form from whatever settings are already held; when they are null, nothing
            // is written.
            updateControls(settings.get());
        }
    }

    @Override
    protected DcTask<TxUserSettings> newLoadTask() {
        return new GetTransmitterUserSettingsTask();
    }

    @Override
    protected DcTask<TxUserSettings> newSaveTask() {
        return new SetTransmitterUserSettingsTask(settings.get());
    }

    @Override
    protected void resetSettings(Class<?> targetType) {
        // A reset just clears the stored settings to null; while they stay null, the change
        // handlers do not call syncModel.
        settings.load(null);
    }

    @Override
    protected void updateControls(@Nullable TxUserSettings v) {
        if (v != null) {
            // SYNC mode makes each listener fired by the setters below skip syncModel, so the form
            // is not validated half-filled.
            formMode = FormMode.SYNC;
            // The mode is wrapped as a choice item, since the choice box holds items rather than
            // raw modes.
            ledModeChoiceBox.setValue(TxLedModeItem.newInstance(v.ledMode));
            ledIntensitySlider.setValue(v.ledIntensity);
            ledPeriodTextField.setText(String.valueOf(v.ledPeriod));
            ledOnPeriodTextField.setText(String.valueOf(v.ledOnPeriod));
            // setValue is used here, but syncModel reads the editor text of the combo box.
            gasLowerComboBox.setValue(String.valueOf(v.hpLowThreshold));
            gasUpperComboBox.setValue(String.valueOf(v.hpHighThreshold));
            txPeriodTextField.setText(String.valueOf(v.hpTxPeriod));
            // From here on, user edits are validated and stored.
            formMode = FormMode.VALIDATE;
        }
    }

    // private methods ............................................................................

    private void syncModel(@NotNull TxUserSettings targetSettings) {
        // The builder starts from the current settings, so fields not on this form are carried
        // over, and unparsable text reaches it as null.
        final TxUserSettingsBuilder newSettingsBuilder = new TxUserSettingsBuilder(targetSettings)
                .setLedMode(ledModeChoiceBox.getValue().getMode())
                .setLedIntensity((int) ledIntensitySlider.getValue())
                .setLedPeriod(parseInteger(ledPeriodTextField.getText()))
                .setLedOnPeriod(parseInteger(ledOnPeriodTextField.getText()))
                .setHpLowThreshold(parseInteger(gasLowerComboBox.getEditor().getText()))
                .setHpHighThreshold(parseInteger(gasUpperComboBox.getEditor().getText()))
                .setTxPeriod(parseInteger(txPeriodTextField.getText()));

        // The && chain stops at the first failure, so only that field is marked and reported. For
        // example, if the LED period and the transmit period are both bad, only the period shows a
        // message, and the later fields keep their old marks.
        final boolean validated =
                validateLedIntensity(newSettingsBuilder) &&
                validateLedPeriod(newSettingsBuilder) &&
                validateLedOnPeriod(newSettingsBuilder) &&
                validateGasUpper(newSettingsBuilder) &&
                validateGasLower(newSettingsBuilder) &&
                validateTxPeriod(newSettingsBuilder);

        // The flag is written on every pass, so a failing edit unvalidates settings that were
        // stored earlier.
        settingsValidated.set(validated);

        // Invalid input never reaches settings, which keep the last valid values.
        if (validated) {
            final TxUserSettings newSettings = newSettingsBuilder.build();
            Log.trace("Model updated to {}", newSettings);
            settings.set(newSettings);
            updateStatus(null, null);
        }
    }

    /**
     * Parses decimal text, so "42" gives 42. Null, "" or "4a" give null, because parseInt throws
     * NumberFormatException for the last two.
     */
    private Integer parseInteger(@Nullable String expression) {
        if (expression != null) {
            try {
                return Integer.parseInt(expression);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Clears the invalid mark and returns true when the builder accepts the value. Otherwise it
     * shows the builder's minimum and maximum as the first and second message arguments, marks the
     * slider and returns false. The five validators below follow the same pattern for their own
     * fields and messages.
     */
    private boolean validateLedIntensity(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateLedIntensity()) {
            markAsValid(ledIntensitySlider);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_intensity_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinLedIntensity()),
                                String.valueOf(settingsBuilder.getMaxLedIntensity())
                        })
                );
            }

            // The field is marked even when no bundle is available for the message.
            markAsInvalid(ledIntensitySlider);
            return false;
        }

        return true;
    }

    private boolean validateLedPeriod(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateLedPeriod()) {
            markAsValid(ledPeriodTextField);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_period_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinLedPeriod()),
                                String.valueOf(settingsBuilder.getMaxLedPeriod())
                        })
                );
            }

            markAsInvalid(ledPeriodTextField);
            return false;
        }

        return true;
    }

    private boolean validateLedOnPeriod(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateLedOnPeriod()) {
            markAsValid(ledOnPeriodTextField);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_on_period_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinLedOnPeriod()),
                                String.valueOf(settingsBuilder.getMaxLedOnPeriod())
                        })
                );
            }

            markAsInvalid(ledOnPeriodTextField);
            return false;
        }

        return true;
    }

    /**
     * The upper threshold is checked before the lower one, matching the order in syncModel.
     */
    private boolean validateGasUpper(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateHpHighThreshold()) {
            markAsValid(gasUpperComboBox);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_thresholds_upper_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinHpHighThreshold()),
                                String.valueOf(settingsBuilder.getMaxHpHighThreshold())
                        })
                );
            }

            markAsInvalid(gasUpperComboBox);
            return false;
        }

        return true;
    }

    private boolean validateGasLower(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateHpLowThreshold()) {
            markAsValid(gasLowerComboBox);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_thresholds_lower_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinHpLowThreshold()),
                                String.valueOf(settingsBuilder.getMaxHpLowThreshold())
                        })
                );
            }

            markAsInvalid(gasLowerComboBox);
            return false;
        }

        return true;
    }

    private boolean validateTxPeriod(@NotNull TxUserSettingsBuilder settingsBuilder) {
        if (settingsBuilder.validateHpTxPeriod()) {
            markAsValid(txPeriodTextField);
        } else {
            if (bundle != null) {
                updateStatus(
                        "icon.error",
                        new MessageFormat(bundle.getString("form_tab_wpt_led_tx_period_invalid")).format(new Object[] {
                                String.valueOf(settingsBuilder.getMinHpTxPeriod()),
                                String.valueOf(settingsBuilder.getMaxHpTxPeriod())
                        })
                );
            }

            markAsInvalid(txPeriodTextField);
            return false;
        }

        return true;
    }

    /**
     * The guard keeps at most one "invalid" entry in the class list, so the single removal in
     * markAsValid clears it fully.
     */
    private static void markAsInvalid(@NotNull Node node) {
        final ObservableList<String> styleClass = node.getStyleClass();

        if (!styleClass.contains("invalid")){
            styleClass.add("invalid");
        }
    }

    private static void markAsValid(@NotNull Node node) {
        // Removing an absent class is harmless, so valid fields can be marked on every pass.
        node.getStyleClass().remove("invalid");
    }

    private void handleNumberChanges(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // Settings are taken only in VALIDATE mode; in SYNC mode, or when no settings are held,
        // the change is ignored.
        final TxUserSettings curSettings = (formMode == FormMode.VALIDATE) ? settings.get() : null;

        if (curSettings != null) {
            syncModel(curSettings);
        }
    }

    /**
     * Same gate as the number handler, shared by the four text fields and both combo editors.
     */
    private void handleStringChanges(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        final TxUserSettings curSettings = (formMode == FormMode.VALIDATE) ? settings.get() : null;

        if (curSettings != null) {
            syncModel(curSettings);
        }
    }

    /**
     * Called for a new LED mode selection, using the same gate as the other change handlers.
     */
    @FXML
    private void handleLedModeAction(ActionEvent event) {
        final TxUserSettings curSettings = (formMode == FormMode.VALIDATE) ? settings.get() : null;

        if (curSettings != null) {
            syncModel(curSettings);
        }
    }

    // ============================================================================================

    private enum FormMode {
        /**
         * The form is being filled from the model and listeners must not write back.
         */
        SYNC,
        /**
         * Edits come from the user and go through syncModel.
         */
        VALIDATE
    }

    // ============================================================================================

    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {
        }

        @Override
        public boolean shouldAdd() {
            // The tab is added only when the device features report LED option support.
            return DcToolContext.getInstance().getFeatures().supportsWptLedOptions;
        }
    }
}
