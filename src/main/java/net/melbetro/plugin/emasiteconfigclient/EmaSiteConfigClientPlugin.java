/*
 * Exposes site-config requests to the web layer as a Capacitor plugin. getSiteConfig resolves at
 * once with a request id, or null when no config app can receive it; the config arrives later
 * through EmaSiteConfigResponseReceiver and handleResponse, which emits newSiteConfig with the
 * same id so the page can pair answer with request.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "EmaSiteConfigClient")
public class EmaSiteConfigClientPlugin extends Plugin {
    /**
     * Set in load so the response receiver can reach the live instance; null until then.
     */
    static EmaSiteConfigClientPlugin plugin;

    private SiteConfigRequester implementation;

    @PluginMethod
    public void getSiteConfig(PluginCall call) {
      String requestId = implementation.requestSiteConfig();

      JSObject result = new JSObject();
      if (requestId.isEmpty()) {
        result.put("requestId", JSONObject.NULL);
      } else {
        result.put("requestId", requestId);
      }
      call.resolve(result);
    }

    public void handleResponse(String requestId, String siteConfig) {
        Log.d("EMA_SCC", "Response: " + siteConfig);
        JSObject data = new JSObject();
        data.put("requestId", requestId);
        data.put("siteConfig", siteConfig);
        notifyListeners("newSiteConfig", data);
    }

    @Override
    public void load() {
        plugin = this;
        implementation = new SiteConfigRequester(getActivity());
    }
}
