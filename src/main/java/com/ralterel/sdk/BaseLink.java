package com.ralterel.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A step that completes dep once src has a result. dispatch runs with mode 0 when called directly,
 * 1 when run asynchronously, and -1 when fired by src.postComplete.
 */
public abstract class BaseLink implements Runnable {
    public Executor executor;
    public CompletableFuture src;
    public CompletableFuture dep;
    public volatile BaseLink next;
    private final AtomicBoolean claimed = new AtomicBoolean();

    public BaseLink(Executor executor, CompletableFuture dep, CompletableFuture src) {
        this.executor = executor;
        this.dep = dep;
        this.src = src;
    }

    /**
     * True for the one caller that may run the step here. With an executor set, the step is handed
     * to it instead, and false is returned.
     */
    public final boolean claim() {
        Executor e = executor;
        if (claimed.compareAndSet(false, true)) {
            if (e == null) return true;
            executor = null;
            e.execute(this);
        }
        return false;
    }

    public abstract CompletableFuture dispatch(int mode);

    @Override
    public final void run() {
        dispatch(1);
    }
}
