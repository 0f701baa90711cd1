/*
 * Registers the push and site-config client plugins before BridgeActivity.onCreate, which builds
 * Capacitor's bridge from the plugins registered so far.
 */
package net.melbetro.host;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import net.melbetro.plugin.emapush.EmaPushPlugin;
import net.melbetro.plugin.emasiteconfigclient.EmaSiteConfigClientPlugin;

/**
 * The Capacitor app that loads the two plugins, as an app's main activity does.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EmaPushPlugin.class);
        registerPlugin(EmaSiteConfigClientPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
