package net.mivorio.dev524178.app504308;

/**
 * A Cancellable that is only a flag: cancel() may come from any thread, and the worker sees it at
 * its next isCancelled() check.
 */
public class CancelFlag implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
