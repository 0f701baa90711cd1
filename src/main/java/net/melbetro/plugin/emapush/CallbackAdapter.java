package net.melbetro.plugin.emapush;

import a1.k_2;
import a1.l_2;

final class CallbackAdapter extends l_2 implements Z0.l_2 {
    final NotifyCallback notifyCallback;

    CallbackAdapter(NotifyCallback notifyCallback) {
        super(1);
        this.notifyCallback = notifyCallback;
    }

    @Override public Object c(Object value) {
        dispatch((String) value);
        return S0.m_2.a;
    }
    public final void dispatch(String it) {
        k_2.e(it, "it");
        this.notifyCallback.onEvent(it);
    }
}
