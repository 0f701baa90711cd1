/*
 * Adapts a NotifyCallback to the Kotlin one-argument function type that EmaPushNotifier stores;
 * invoke casts its argument to String and forwards it through dispatch, returning Unit, so a
 * non-String argument throws ClassCastException and null fails the not-null check.
 */
package net.melbetro.plugin.emapush;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CallbackAdapter extends Lambda implements Function1 {
    final NotifyCallback notifyCallback;

    CallbackAdapter(NotifyCallback notifyCallback) {
        super(1);
        this.notifyCallback = notifyCallback;
    }

    @Override public Object invoke(Object value) {
        dispatch((String) value);
        return Unit.INSTANCE;
    }
    public final void dispatch(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        this.notifyCallback.onEvent(it);
    }
}
