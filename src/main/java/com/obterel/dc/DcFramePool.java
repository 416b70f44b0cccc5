package com.obterel.dc;

import java.util.LinkedList;

/**
 * Allocate {@link DcFrame}s from a pool of previously allocated frames.
 *
 */
public class DcFramePool {
    /**
     * Used as a LIFO stack, so the most recently recycled frame is reused first.
     */
    private final LinkedList<DcFrame> frames = new LinkedList<>();

    /**
     * Create a frame pool with {@code initialSize} frames already allocated.
     */
    public DcFramePool(final int initialSize) {
        int n = initialSize;
        // Zero or a negative size leaves the pool empty.
        while (n > 0) {
            frames.push(new DcFrame());
            n--;
        }
    }

    /**
     * Create an empty frame pool: initially, it is empty and frames will be allocated on-demand.
     * <p>
     * Frames can be remitted back to this pool with {@link #recycle(DcFrame)}.
     */
    public DcFramePool() {
        this(0);
    }

    /**
     * Allocate a new {@link DcFrame}. If possible, a recycled frame will be used.
     * <p>
     * Frames can be recycled back by calling {@link #recycle(DcFrame)}.
     *
     * @see #recycle(DcFrame)
     */
    public DcFrame newFrame() {
        synchronized (this) {
            if (frames.size() > 0) {
                // Recycled frames are reset before reuse. The lock is held only for the pop.
                return frames.pop().reset();
            }
        }
        // A new frame is made outside the lock when the pool is empty.
        return new DcFrame();
    }

    /**
     * Recycle a frame, so that it can be used again later.
     *
     * @param frame The frame that will be remitted back to this pool.
     */
    public void recycle(final DcFrame frame) {
        synchronized (this) {
            // Nothing here caps the pool size or checks for duplicates, so recycling the same
            // frame twice lets two callers get it later.
            frames.push(frame);
        }
    }
}
