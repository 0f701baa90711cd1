package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Triple;
import kotlin.jvm.internal.Ref;

// Answers the original call once every pending sub-request has finished; the first failure wins.
public final class GroupRequestCallback extends PluginCall {
    private final AtomicInteger count;
    private final Ref.ObjectRef failure;
    private final PluginCall call;
    private final List pending;

    /**
     * count is shared and starts at 0. The size of pending is the number of answers awaited, and
     * it must not change while requests are outstanding.
     */
    GroupRequestCallback(AtomicInteger count, List pending, Ref.ObjectRef failure, PluginCall call, String pluginId, String callbackId, String methodName, JSObject data) {
        super(null, pluginId, callbackId, methodName, data);
        this.count = count;
        this.pending = pending;
        this.failure = failure;
        this.call = call;
    }

    /**
     * Every answer, failure or success, counts once. If this failure is the last answer, its own
     * error goes to the original call. Otherwise it is stored only if no failure was stored
     * before.
     */
    @Override
    public void reject(String msg, String code, Exception ex) {
        int completed;
        // Each answer reads the value it incremented to, so exactly one answer sees the final
        // count and finishes the original call. The failure is stored under the same lock, so the
        // last answer, which counts after it, always sees it.
        synchronized (this.count) {
            completed = this.count.incrementAndGet();
            if (completed == this.pending.size()) {
                this.call.reject(msg, code, ex);
            } else {
                if (this.failure.element == null) {
                    this.failure.element = new Triple(msg, code, ex);
                }
            }
        }
    }

    @Override
    public void resolve() {
        int completed;
        synchronized (this.count) {
            completed = this.count.incrementAndGet();
        }
        // On the last answer, a stored failure takes precedence over success.
        if (completed == this.pending.size()) {
            Triple firstFailure = (Triple) this.failure.element;
            if (firstFailure == null) {
                this.call.resolve(getData());
            } else {
                this.call.reject((String) firstFailure.getFirst(), (String) firstFailure.getSecond(), (Exception) firstFailure.getThird());
            }
        }
    }

    @Override
    public void resolve(JSObject result) {
        int completed;
        synchronized (this.count) {
            completed = this.count.incrementAndGet();
        }
        // Only the last answer's result reaches the original call. Results from earlier successes
        // are not merged.
        if (completed == this.pending.size()) {
            Triple firstFailure = (Triple) this.failure.element;
            if (firstFailure == null) {
                this.call.resolve(result);
            } else {
                this.call.reject((String) firstFailure.getFirst(), (String) firstFailure.getSecond(), (Exception) firstFailure.getThird());
            }
        }
    }
}
