/*
 * Describes how a finished task is followed up: either a chained operation to run at once, or a
 * status icon and message plus optional end and next buttons. The builder-style with methods fill
 * in status and buttons, and each of them clears the chained operation, so configuring anything
 * visible turns a chained completion into a displayed one. Button texts and status messages come
 * from a weakly held resource bundle. Action values pair an operation with the task id and are
 * handed out by the get...Action methods.
 */
package com.obterel.gui;

import java.lang.ref.WeakReference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DcTaskCompletion {
    private static final Logger Log = LoggerFactory.getLogger(DcTaskCompletion.class);

    enum Result {
        CANCELLED, FAILED, SUCCEEDED
    }

    enum Op {
        RETRY, BACK, QUIT, RUN
    }

    /**
     * RETRY, BACK, QUIT and RUN with id 0 are shared constants, so those four can be compared by
     * identity.
     */
    static final class Action {
        final @NotNull Op op;
        final int id;

        static @NotNull Action newAction(@NotNull Op op, int id) {
            switch (op) {
                case RETRY:
                    return ACTION_RETRY;
                case BACK:
                    return ACTION_BACK;
                case QUIT:
                    return ACTION_QUIT;
                case RUN:
                    // RETRY, BACK and QUIT drop the id: newAction(RETRY, 5) returns ACTION_RETRY,
                    // whose id is 0. Only RUN keeps it, so newAction(RUN, 3) gives a new Action
                    // printed as 'RUN ID 3'.
                    return id == 0 ? ACTION_START : new Action(op, id);
                default:
                    throw new IllegalArgumentException("Unsupported action opcode: " + op);
            }
        }

        private Action(@NotNull Op op, int id) {
            this.op = op;
            this.id = id;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder().append(op);
            // Id 0 is left out, so the shared constants print as just their op name.
            if (id != 0) {
                sb.append(" ID ").append(id);
            }
            return sb.toString();
        }
    }

    static final Action ACTION_RETRY = new Action(Op.RETRY, 0);
    static final Action ACTION_BACK = new Action(Op.BACK, 0);
    static final Action ACTION_QUIT = new Action(Op.QUIT, 0);
    static final Action ACTION_START = new Action(Op.RUN, 0);

    /**
     * Held weakly, so a text lookup yields null once the bundle is gone; the op-and-id
     * constructors pass null, which leaves every text lookup null.
     */
    private WeakReference<ResourceBundle> bundleRef;

    /**
     * Non-null means the completion runs this operation instead of showing status; every with
     * method sets it back to null, andTaskId does not.
     */
    private Op chainedOp;

    /**
     * Passed to newAction by each get...Action method, where only RUN actions keep it.
     */
    private int taskId;

    private String statusIconId;
    private String statusMessage;

    private Op endButtonOp;
    private String endButtonText;

    private Op nextButtonOp;
    private String nextButtonText;

    private DcTaskCompletion(@Nullable ResourceBundle bundle, @Nullable Op chainedOp, int taskId) {
        bundleRef = new WeakReference<>(bundle);

        this.chainedOp = chainedOp;
        this.taskId = taskId;

        this.statusIconId = null;
        this.statusMessage = null;

        this.endButtonOp = null;
        this.endButtonText = null;

        this.nextButtonOp = null;
        this.nextButtonText = null;
    }

    DcTaskCompletion(@NotNull Op chainedOp, int taskId) {
        this(null, chainedOp, taskId);
    }

    DcTaskCompletion(@NotNull Action chainedAction) {
        this(null, chainedAction.op, chainedAction.id);
    }

    DcTaskCompletion(@Nullable ResourceBundle bundle) {
        this(bundle, null, 0);
    }

    boolean isChained() {
        return chainedOp != null;
    }

    Op getChainedOp() {
        return chainedOp;
    }

    int getTaskId() {
        return taskId;
    }

    String getStatusIconId() {
        return statusIconId;
    }

    String getStatusMessage() {
        return statusMessage;
    }

    /**
     * A button counts only when both op and text are set, so a missing bundle hides it even when
     * an op was chosen.
     */
    boolean hasEndButton() {
        return endButtonOp != null && endButtonText != null;
    }

    Op getEndButtonOp() {
        return endButtonOp;
    }

    String getEndButtonText() {
        return endButtonText;
    }

    boolean hasNextButton() {
        return nextButtonOp != null && nextButtonText != null;
    }

    Op getNextButtonOp() {
        return nextButtonOp;
    }

    String getNextButtonText() {
        return nextButtonText;
    }

    /**
     * Each of these throws IllegalStateException when its op is unset, so callers check isChained
     * or the has methods first.
     */
    @NotNull Action getChainedAction() {
        if (chainedOp != null) {
            return Action.newAction(chainedOp, taskId);
        }
        throw new IllegalStateException("No chained action defined for this DcTaskCompletion");
    }

    @NotNull Action getEndAction() {
        if (endButtonOp != null) {
            return Action.newAction(endButtonOp, taskId);
        }
        throw new IllegalStateException("No end button action defined for this DcTaskCompletion");
    }

    @NotNull Action getNextAction() {
        if (nextButtonOp != null) {
            return Action.newAction(nextButtonOp, taskId);
        }
        throw new IllegalStateException("No next button action defined for this DcTaskCompletion");
    }

    @NotNull DcTaskCompletion withStatusIcon(@NotNull String iconId) {
        chainedOp = null;
        statusIconId = iconId;
        return this;
    }

    @NotNull DcTaskCompletion withStatusString(@NotNull String message) {
        chainedOp = null;
        statusMessage = message;
        return this;
    }

    /**
     * The key is resolved at once; without a bundle the message becomes null while the icon is
     * still set.
     */
    @NotNull DcTaskCompletion withStatus(@NotNull String iconId, @NotNull @PropertyKey(resourceBundle = "LocalisedTextBundle") String messageKey) {
        chainedOp = null;

        statusIconId = iconId;
        final ResourceBundle bundle = bundleRef.get();
        if (bundle != null) {
            statusMessage = bundle.getString(messageKey);
        } else {
            Log.error("Unable to translate default text: bundle not specified or garbage-collected");
            statusMessage = null;
        }

        return this;
    }

    @NotNull DcTaskCompletion withEndButton(@NotNull Op buttonOp) {
        chainedOp = null;
        endButtonOp = buttonOp;
        endButtonText = getButtonDefaultText(buttonOp);
        return this;
    }

    @NotNull DcTaskCompletion withNextButton(@NotNull Op buttonOp) {
        chainedOp = null;
        nextButtonOp = buttonOp;
        nextButtonText = getButtonDefaultText(buttonOp);
        return this;
    }

    /**
     * Like withNextButton(Op), but the text comes from a caller-chosen key instead of the op's
     * default label.
     */
    @NotNull DcTaskCompletion withNextButton(@NotNull @PropertyKey(resourceBundle = "LocalisedTextBundle") String messageKey, @NotNull Op buttonOp) {
        chainedOp = null;

        nextButtonOp = buttonOp;
        final ResourceBundle bundle = bundleRef.get();
        if (bundle != null) {
            nextButtonText = bundle.getString(messageKey);
        } else {
            Log.error("Unable to translate default text: bundle not specified or garbage-collected");
            nextButtonText = null;
        }

        return this;
    }

    /**
     * Leaves chainedOp as it is, so it can change the id of a chained completion.
     */
    @NotNull DcTaskCompletion andTaskId(int taskId) {
        this.taskId = taskId;
        return this;
    }

    /**
     * Maps each op to its default label; returns null with an error logged when the bundle is gone
     * or no case matches.
     */
    private @Nullable String getButtonDefaultText(@NotNull Op buttonOp) {
        final ResourceBundle bundle = bundleRef.get();
        if (bundle != null) {
            switch (buttonOp) {
                case RETRY:
                    return bundle.getString("subpanel_button_retry");
                case BACK:
                    return bundle.getString("subpanel_button_back_to_menu");
                case QUIT:
                    return bundle.getString("subpanel_button_quit");
                case RUN:
                    return bundle.getString("subpanel_button_next");
            }
            Log.error("Unsupported button opcode: {}", buttonOp);
        } else {
            Log.error("Unable to translate default text: bundle not specified or garbage-collected");
        }
        return null;
    }
}
