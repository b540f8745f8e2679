package com.ralterel.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The SDK's future. result is null while pending, a FailureHolder for a failure or a null value,
 * and the value otherwise. Dependent links wait on a stack and are fired once the result is set.
 */
public final class CompletableFuture {
    public static final Executor ASYNC_POOL = ForkJoinPool.commonPool();

    /**
     * Stands for a null value, so that a completed future never reads as pending.
     */
    public static final FailureHolder NIL = new FailureHolder(null);

    private static final AtomicReferenceFieldUpdater<CompletableFuture, Object> RESULT =
            AtomicReferenceFieldUpdater.newUpdater(CompletableFuture.class, Object.class, "result");
    private static final AtomicReferenceFieldUpdater<CompletableFuture, BaseLink> STACK =
            AtomicReferenceFieldUpdater.newUpdater(CompletableFuture.class, BaseLink.class, "stack");
    private static final AtomicReferenceFieldUpdater<BaseLink, BaseLink> NEXT =
            AtomicReferenceFieldUpdater.newUpdater(BaseLink.class, BaseLink.class, "next");

    public volatile Object result;
    public volatile BaseLink stack;

    public static CompletableFuture supplyAsync(ValueSupplier supplier) {
        CompletableFuture d = new CompletableFuture();
        ASYNC_POOL.execute(new CompletionTask(d, supplier));
        return d;
    }

    public final boolean completeValue(Object value) {
        return RESULT.compareAndSet(this, null, value == null ? NIL : value);
    }

    public final boolean completeRelay(Object result) {
        return RESULT.compareAndSet(this, null, result);
    }

    public final boolean completeThrowable(Throwable t) {
        return RESULT.compareAndSet(this, null, new FailureHolder(t));
    }

    public final boolean tryPushStack(BaseLink link) {
        BaseLink h = stack;
        lazySetNext(link, h);
        return STACK.compareAndSet(this, h, link);
    }

    public static void lazySetNext(BaseLink link, BaseLink next) {
        NEXT.lazySet(link, next);
    }

    /**
     * Pops and fires every waiting link; a dependent that got its result fires its own links next.
     */
    public final void postComplete() {
        BaseLink h;
        while ((h = stack) != null) {
            if (STACK.compareAndSet(this, h, h.next)) {
                CompletableFuture d = h.dispatch(-1);
                if (d != null) d.postComplete();
            }
        }
    }

    /**
     * Called by a link that completed this future from src. From postComplete (mode below zero)
     * this future is returned for the caller to fire; otherwise src's and this one's links fire here.
     */
    public final CompletableFuture postFire(CompletableFuture src, int mode) {
        if (src != null && src.stack != null && mode >= 0) src.postComplete();
        if (result != null && stack != null) {
            if (mode < 0) return this;
            postComplete();
        }
        return null;
    }

    public final CompletableFuture thenAccept(ResultCallback callback) {
        CompletableFuture d = new CompletableFuture();
        pushOrFire(new AcceptTask(d, this, callback));
        return d;
    }

    public final CompletableFuture exceptionally(Transformer transform) {
        CompletableFuture d = new CompletableFuture();
        pushOrFire(new TransformTask(d, this, transform));
        return d;
    }

    // Waits on the stack while pending; fires at once when the result is or becomes set.
    private void pushOrFire(BaseLink link) {
        if (result == null) {
            while (!tryPushStack(link)) {
                if (result != null) {
                    lazySetNext(link, null);
                    break;
                }
            }
        }
        if (result != null) link.dispatch(0);
    }
}
