/*
 * Test helper, the host's part that Robolectric lacks: a WebView package, a ServiceWorkerController
 * (Capacitor's Bridge asks for both while loading), and the page's side of the bridge, which posts
 * the same message that Capacitor's native-bridge.js posts and reads the answer sent back.
 */
package com.belbetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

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

    /** Posts a RetoqueNativo call as the page does; returns its callbackId. */
    static String enviar(MainActivity atividade, String metodo, String opcoes) {
        String id = String.valueOf(++ultimaChamada);
        ((MessageHandler) shadowOf(atividade.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RetoqueNativo\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        return id;
    }

    /** The answer that the bridge sends back to the page for that call. */
    static JSONObject resposta(MainActivity atividade, String id) throws Exception {
        ShadowWebView webView = shadowOf(atividade.getBridge().getWebView());
        return esperar(() -> {
            String js = webView.getLastEvaluatedJavascript();
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        });
    }

    static JSONObject chamar(MainActivity atividade, String metodo, String opcoes) throws Exception {
        return resposta(atividade, enviar(atividade, metodo, opcoes));
    }

    /** Runs the main looper, in a bounded loop, until the other threads' work gives a value. */
    static <T> T esperar(Callable<T> valor) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = valor.call();
            if (v != null) return v;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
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
