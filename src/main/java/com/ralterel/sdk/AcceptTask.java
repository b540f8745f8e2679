package com.ralterel.sdk;

/**
 * Once src has a result, passes its value to callback and completes dep with null. A failure is
 * relayed to dep instead, and so is an exception thrown by callback.
 */
public final class AcceptTask extends BaseLink {

    public ResultCallback callback; // null after run

    public AcceptTask(CompletableFuture d, CompletableFuture s, ResultCallback c) {
        super(null, d, s);
        this.callback = c;
    }

    @Override
    public final CompletableFuture dispatch(int mode) {
        CompletableFuture a, d;
        Object r;
        ResultCallback c;
        if ((a = src) == null || (r = a.result) == null || (d = dep) == null || (c = callback) == null)
            return null;
        if (d.result == null) {
            // With mode above zero the task was already claimed before it was handed on.
            if (mode <= 0 && !claim()) return null;
            try {
                if (r instanceof FailureHolder && ((FailureHolder) r).cause != null) {
                    d.completeRelay(r);
                } else {
                    c.onResult(r instanceof FailureHolder ? null : r);
                    d.completeValue(null);
                }
            } catch (Throwable e) {
                d.completeThrowable(e);
            }
        }
        src = null;
        dep = null;
        callback = null;
        return d.postFire(a, mode);
    }
}
