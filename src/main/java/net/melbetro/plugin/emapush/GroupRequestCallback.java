package net.melbetro.plugin.emapush;

import S0.j_2;

import a1.n_2;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Answers the original call once every pending sub-request has finished; the first failure wins.
public final class GroupRequestCallback extends PluginCall {
    private final AtomicInteger count;
    private final n_2 failure;
    private final PluginCall call;
    private final List pending;

    /**
     * count is shared and starts at 0. The size of pending is the number of answers awaited, and
     * it must not change while requests are outstanding.
     */
    GroupRequestCallback(AtomicInteger atomicInteger, List list, n_2 failureResult, PluginCall call, String str, String str2, String str3, JSObject data) {
        super(null, str, str2, str3, data);
        this.count = atomicInteger;
        this.pending = list;
        this.failure = failureResult;
        this.call = call;
    }

    /**
     * Every answer, failure or success, counts once. If this failure is the last answer, its own
     * error goes to the original call. Otherwise it is stored only if no failure was stored
     * before.
     */
    @Override
    public void u(String errorCode, String str, Exception exc) {
        AtomicInteger atomicInteger = this.count;
        int completed;
        // Each answer reads the value it incremented to, so exactly one answer sees the final
        // count and finishes the original call.
        synchronized (atomicInteger) {
            completed = atomicInteger.incrementAndGet();
        }
        if (completed == this.pending.size()) {
            this.call.u(errorCode, str, exc);
        } else {
            n_2 failureRef = this.failure;
            if (failureRef.a == null) {
                failureRef.a = new j_2(errorCode, str, exc);
            }
        }
    }

    @Override
    public void x() {
        AtomicInteger atomicInteger = this.count;
        int completed;
        synchronized (atomicInteger) {
            completed = atomicInteger.incrementAndGet();
        }
        // On the last answer, a stored failure takes precedence over success.
        if (completed == this.pending.size()) {
            j_2 firstFailure = (j_2) this.failure.a;
            if (firstFailure == null) {
                this.call.y(g());
            } else {
                this.call.u((String) firstFailure.a(), (String) firstFailure.b(), (Exception) firstFailure.c());
            }
        }
    }

    @Override
    public void y(JSObject result) {
        AtomicInteger atomicInteger = this.count;
        int completed;
        synchronized (atomicInteger) {
            completed = atomicInteger.incrementAndGet();
        }
        // Only the last answer's result reaches the original call. Results from earlier successes
        // are not merged.
        if (completed == this.pending.size()) {
            j_2 firstFailure = (j_2) this.failure.a;
            if (firstFailure == null) {
                this.call.y(result);
            } else {
                this.call.u((String) firstFailure.a(), (String) firstFailure.b(), (Exception) firstFailure.c());
            }
        }
    }
}
