/*
 * One-way cancel flag: cancel() sets it, nothing resets it, and volatile lets other threads see
 * it.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

public class SimpleCancelHandle implements CancelHandle {

    private volatile boolean cancelled = false;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
