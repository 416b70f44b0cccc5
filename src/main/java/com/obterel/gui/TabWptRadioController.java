/*
 * Edits the transmitter's radio channel and its lock flag. The settings come from the device
 * descriptor, but only when it is a TxEquipmentType; there is no load task. The constructor loads
 * them before FXML injection, and initialize then mirrors them into the choice box and check box.
 * Each user action builds a replacement value from the current settings, stores it and refreshes
 * the status, and the save task writes the stored value.
 */
package com.obterel.gui;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.TxChannel;
import com.obterel.dc.TxEquipmentType;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SetTransmitterIdTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabWptRadioController extends DcTabController<TxChannel> {
    private static final Logger Log = LoggerFactory.getLogger(TabWptRadioController.class);
    static final Tester INSTANCE_TESTER = new Tester();
    @FXML
    private ChoiceBox<TxChannelItem> channelChoiceBox;
    @FXML
    private CheckBox channelLockCheckBox;

    public TabWptRadioController() {
        super(TxChannel.class);
        // Runs in the constructor, so the settings are in place before initialize reads them to
        // fill the controls.
        loadSettings();
    }

    private void loadSettings() {
        final DcToolContext ctx = DcToolContext.getInstance();
        final DcEquipmentBase dc = ctx.getDcDescriptor();

        // Any other descriptor type, or none, leaves the settings as they were.
        if (dc instanceof TxEquipmentType) {
            final TxEquipmentType txType = (TxEquipmentType) dc;
            settings.load(txType.transmitterId);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);

        if (parentTab != null) {
            updateControls(settings.get());
        }
    }

    @Override
    protected DcTask<TxChannel> newLoadTask() {
        // Returns null because the values come from the descriptor rather than from a device read.
        return null;
    }

    @Override
    protected DcTask<TxChannel> newSaveTask() {
        return new SetTransmitterIdTask(settings.get());
    }

    @Override
    protected void resetSettings(Class<?> targetType) {
        // A reset reloads from the descriptor, dropping unsaved choices, and then redraws the
        // controls.
        loadSettings();

        updateControls(settings.get());
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable TxChannel v) {
        if (v != null) {
            TxChannelItem channel = channelChoiceBox.getValue();

            // The selection is replaced only when nothing is selected or the channel number
            // differs, so a matching item stays in place.
            if (channel == null || channel.getChannel() != v.getChannel()) {
                channelChoiceBox.setValue(TxChannelItem.newInstance(v));
            }

            // The check box is written only when its state differs from the stored lock state.
            if (v.getLockState() != channelLockCheckBox.isSelected()) {
                channelLockCheckBox.setSelected(v.getLockState());
            }
        }
    }

    @FXML
    private void handleChannelIdAction(ActionEvent event) {
        final TxChannel curSettings = settings.get();

        // Without loaded settings, for example when the descriptor is not a transmitter type, the
        // selection is not stored.
        if (curSettings != null) {
            // The replacement takes only the channel number from the selected item and the rest
            // from the current settings.
            final TxChannel newSettings = curSettings.withChannel(channelChoiceBox.getValue().getChannel());
            Log.trace("handleChannelIdAction(): TxChannel set to {}", newSettings);
            settings.set(newSettings);
            updateStatus(null, null);
        }
    }

    @FXML
    private void handleChannelLockAction(ActionEvent event) {
        final TxChannel curSettings = settings.get();

        if (curSettings != null) {
            // The replacement takes the lock state from the check box and the rest from the
            // current settings.
            final TxChannel newSettings = curSettings.withLock(channelLockCheckBox.isSelected());
            Log.trace("handleChannelLockAction(): TxChannel set to {}", newSettings);
            settings.set(newSettings);
            updateStatus(null, null);
        }
    }

    // ============================================================================================

    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {
        }

        @Override
        public boolean shouldAdd() {
            // The tab is added only when the device features report radio option support.
            return DcToolContext.getInstance().getFeatures().supportsWptRadioOptions;
        }
    }
}
