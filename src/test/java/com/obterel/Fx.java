package com.obterel;

import com.obterel.gui.DcToolApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * The JavaFX toolkit (under Xvfb) and the application's own start-up, once per test JVM.
 */
public final class Fx {
    private static boolean started;

    /**
     * Starts the toolkit, then runs DcToolApplication.init() as the program does: GUI logging, the navigator's
     * bundle and the seven tab factories.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            // Platform.startup throws if the toolkit is already running, hence the started flag.
            Platform.startup(() -> {});
            // closing a dialog that a test's task opened, the only window, must not end the toolkit
            Platform.setImplicitExit(false);
            // init runs on the FX thread as in the program; waiting through onFx lets its
            // exceptions fail start().
            onFx(() -> { new DcToolApplication().init(); return null; });
            started = true;
        }
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A stuck FX thread ends in a TimeoutException after 60 s rather than hanging the test.
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Runs the task on this thread, as DcToolContext.execute runs it on its worker, and returns its last message
     * once the toolkit has delivered it.
     */
    public static String run(Task<?> task) throws Exception {
        task.run();
        // Queued behind the message updates the task posted, so the last one has arrived when it
        // is read.
        return onFx(task::getMessage);
    }
}
