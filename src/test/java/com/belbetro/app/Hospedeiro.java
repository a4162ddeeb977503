/*
 * Test helper, the host's part that Robolectric lacks: a WebView package, a ServiceWorkerController
 * (Capacitor's Bridge asks for both while loading), and the page's side of the bridge, which posts
 * the same message that Capacitor's native-bridge.js posts and reads the answer sent back.
 */
package com.belbetro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

final class Hospedeiro {
    private static int ultimaChamada = 0;

    /** Starts MainActivity as the launcher does. */
    static MainActivity abrir() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a RetoqueNativo method as the page does; returns Capacitor's answer. */
    static JSONObject chamar(MainActivity atividade, String metodo, String opcoes) throws Exception {
        String id = String.valueOf(++ultimaChamada);
        WebView webView = atividade.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RetoqueNativo\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        fail(metodo + " did not answer");
        return null;
    }

    /** Robolectric's ServiceWorkerController.getInstance() throws; this one takes the client. */
    @Implements(ServiceWorkerController.class)
    public static class SemServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
