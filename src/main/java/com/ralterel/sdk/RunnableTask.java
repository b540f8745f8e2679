/*
 * Adapts a Runnable to a pool task with no result: exec runs it and reports success, and getResult
 * always returns null. A null Runnable fails at construction with NullPointerException.
 */
package com.ralterel.sdk;

import java.util.concurrent.RunnableFuture;

public final class RunnableTask extends PoolTask implements RunnableFuture {
    public final Runnable runnable;

    public RunnableTask(Runnable task) {
        this.runnable = (Runnable) Preconditions2.checkNotNull(task);
    }

    @Override
    public final boolean exec() {
        this.runnable.run();
        return true;
    }

    @Override
    public final String toString() {
        return super.toString() + "[Wrapped task = " + this.runnable + "]";
    }

    @Override
    public final Object getResult() {
        return null;
    }
}
