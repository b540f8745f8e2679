/*
 * Links a source CompletableFuture to a dependent one: a normal result passes through unchanged,
 * while a failure is replaced by what the Transformer returns for its cause. dispatch does nothing
 * and returns null until the source has a result. With a mode of zero or less, the task must first
 * win claim(), and if an executor is set it hands itself to that executor instead. Once the
 * dependent completes, all three fields are cleared and postFire continues.
 */
package com.ralterel.sdk;

import java.util.concurrent.Executor;

public final class TransformTask extends BaseLink {

    public Transformer transform; // null after run

    public TransformTask(CompletableFuture s, CompletableFuture d, Transformer t) {
        super(null, s, d);
        this.transform = t;
    }

    @Override
    public final CompletableFuture dispatch(int mode) {
        CompletableFuture a, d;
        Object r;
        Transformer t;
        if ((a = src) != null && (r = a.result) != null && (d = dep) != null
                && (t = transform) != null) {
            boolean complete = false;
            TransformTask c = (mode > 0 ? null : this);
            do {
                try {
                    if (d.result != null) {
                        complete = true;
                    } else {
                        if (c != null) {
                            // Claim the task; if an executor is set, the task runs there instead
                            Executor executor = c.executor;
                            if (!c.claim()) {
                                break;
                            } else if (executor != null) {
                                c.executor = null;
                                executor.execute(c);
                                break;
                            }
                        }
                        // A FailureHolder with a null cause is relayed like a normal result.
                        if (r instanceof FailureHolder && ((FailureHolder) r).cause != null) {
                            Throwable th = ((FailureHolder) r).cause;
                            d.completeValue(t.transform(th));
                        } else {
                            d.completeRelay(r);
                        }
                        complete = true;
                    }
                } catch (Throwable e) {
                    d.completeThrowable(e);
                    complete = true;
                }
            } while (false);
            if (complete) {
                src = null;
                dep = null;
                transform = null;
                return d.postFire(a, mode);
            }
        }
        return null;
    }
}
