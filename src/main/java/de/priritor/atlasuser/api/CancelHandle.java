package de.priritor.atlasuser.api;

/**
 * Lets a long running operation be cancelled from outside.
 */
public interface CancelHandle {

    /**
     * A long running operation polls this and stops once it is true.
     */
    boolean isCancelled();

    void cancel();
}
