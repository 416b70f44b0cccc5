package com.obterel;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obterel.tasks.FindDiveComputerTask;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.DeviceStandIn;

/**
 * A device stand-in plugged in as the FT230X adapter /dev/ttyUSB0 (the entry that `stubs/with-device none` makes)
 * and found by FindDiveComputerTask, as the Welcome screen's Connect finds it.
 */
public final class Device implements AutoCloseable {
    /** The link, null when unplugged. */
    public final PtyPair pty;
    public final DeviceStandIn standIn;
    /** The task's last message. */
    public final String message;
    /** What the task returned: TRUE when found, else null. */
    public final Boolean found;

    private Device(DeviceStandIn.Kind kind) throws Exception {
        // A null kind leaves the adapter unplugged, so the task searches with no device present.
        pty = kind != null ? new PtyPair("/dev/ttyUSB0") : null;
        standIn = kind != null ? new DeviceStandIn(kind, pty.b) : null;
        FindDiveComputerTask task = new FindDiveComputerTask();
        message = Fx.run(task);
        // The task has already finished on this thread, so get() does not wait here.
        found = task.get();
    }

    /**
     * Plugs the given device, or leaves the adapter unplugged for null, and runs FindDiveComputerTask on it.
     */
    public static Device connect(DeviceStandIn.Kind kind) throws Exception {
        // The test is skipped, not failed, outside the device environment.
        assumeTrue(Files.exists(Path.of("/sys/class/tty/ttyUSB0/device/interface")),
                "needs the FT230X entry: run inside stubs/with-device none");
        Fx.start();
        return new Device(kind);
    }

    @Override
    public void close() throws Exception {
        if (standIn != null) {
            standIn.close();
            pty.close();
        }
    }
}
