package net.melbetro.plugin.emapush;

import S0.m_2;

import Z0.p_2;

import a1.k_2;
import a1.l_2;

import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;

/**
 * Shared resolver for fixed aliases. It accepts any call and state and does nothing with them.
 */
final class NoOpResultCallback extends l_2 implements p_2 {
    public static final NoOpResultCallback instance = new NoOpResultCallback();

    NoOpResultCallback() {
        super(2);
    }

    /**
     * Ignores its arguments beyond the casts and always returns the same value.
     */
    @Override
    public Object b(Object p1, Object p2) {
        onPermissionResult((PluginCall) p1, (PermissionState) p2);
        return m_2.a;
    }

    public final void onPermissionResult(PluginCall call, PermissionState state) {
        k_2.e(call, "<anonymous parameter 0>");
        k_2.e(state, "<anonymous parameter 1>");
    }
}
