package net.mivorio.dev524178.app504308;

/**
 * A job that another thread can ask to stop; the job polls isCancelled() and stops at its next
 * check.
 */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
