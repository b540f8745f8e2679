/*
 * Adapts a Callable to a pool task: exec calls it once, keeps its value for getResult and reports
 * success. A RuntimeException passes through unchanged, while a checked exception is wrapped in a
 * RuntimeException, and either way result keeps its earlier value.
 */
package com.ralterel.sdk;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

public final class CallableTask extends PoolTask implements RunnableFuture {
    public final Callable callable;
    public Object result;

    public CallableTask(Callable wrapped) {
        this.callable = (Callable) Preconditions2.checkNotNull(wrapped);
    }

    @Override
    public final Object getResult() {
        return this.result;
    }

    @Override
    public final boolean exec() {
        try {
            this.result = this.callable.call();
            return true;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String toString() {
        return super.toString() + "[Wrapped task = " + this.callable + "]";
    }
}
