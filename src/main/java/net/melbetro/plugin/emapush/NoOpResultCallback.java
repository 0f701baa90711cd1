/*
 * Shared do-nothing resolver: it takes a plugin call and a permission state, throws if either is
 * null, and leaves the call unanswered. FixedPermissionAlias uses the singleton instance as its
 * resolver.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NoOpResultCallback extends Lambda implements Function2 {
    public static final NoOpResultCallback instance = new NoOpResultCallback();

    NoOpResultCallback() {
        // The 2 is the arity that the Kotlin Lambda base reports.
        super(2);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        onPermissionResult((PluginCall) p1, (PermissionState) p2);
        return Unit.INSTANCE;
    }

    public final void onPermissionResult(PluginCall call, PermissionState state) {
        Intrinsics.checkNotNullParameter(call, "<anonymous parameter 0>");
        Intrinsics.checkNotNullParameter(state, "<anonymous parameter 1>");
    }
}
