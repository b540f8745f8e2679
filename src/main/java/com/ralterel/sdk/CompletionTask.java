/*
 * Runs a ValueSupplier on a pool thread, completes a CompletableFuture with its value or with what
 * it throws, then calls postComplete on that future.
 */
package com.ralterel.sdk;

public final class CompletionTask extends PoolTask implements Runnable, Signal {
    public CompletableFuture future;
    public ValueSupplier supplier;

    public CompletionTask(CompletableFuture future, ValueSupplier supplier) {
        this.future = future;
        this.supplier = supplier;
    }

    @Override
    public final Object getResult() {
        return null;
    }

    @Override
    public final void run() {
        CompletableFuture f;
        ValueSupplier s;
        // Both fields are cleared before the supplier runs, so a second run or exec finds them
        // null and does nothing.
        if ((f = this.future) != null && (s = this.supplier) != null) {
            this.future = null;
            this.supplier = null;

            // A future that already has a result is not overwritten, but postComplete still runs.
            if (f.result == null) {
                try {
                    f.completeValue(s.get());
                } catch (Throwable e) {
                    f.completeThrowable(e);
                }
            }

            f.postComplete();
        }
    }

    @Override
    public final boolean exec() {
        this.run();
        return false;
    }

}
