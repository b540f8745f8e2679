/*
 * Adapts a Runnable to a pool task whose result is the fixed value given at construction, not
 * anything the Runnable produces. exec runs it once and reports success, and a null Runnable fails
 * at construction.
 */
package com.ralterel.sdk;

import java.util.concurrent.RunnableFuture;

public final class RunnableAdapter extends PoolTask implements RunnableFuture {
    public final Runnable runnable;
    public final Object result;

    public RunnableAdapter(Runnable task, Object result) {
        this.runnable = (Runnable) Preconditions2.checkNotNull(task);
        this.result = result;
    }

    @Override
    public final Object getResult() {
        return this.result;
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
}
