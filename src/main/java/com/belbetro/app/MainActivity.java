/*
 * Starts the Capacitor bridge activity, keeps the system splash screen up until the web page has
 * loaded or 2.5 s have passed, registers the RetoqueNativo plugin and turns off WebView
 * algorithmic darkening. The splash condition reads paginaPronta, which a delayed task sets once
 * the bridge reports the page as loaded.
 */
package com.belbetro.app;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /** True depois que a página termina de carregar. */
    private volatile boolean paginaPronta = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate so it takes over the launch theme
        // before the bridge builds its views.
        SplashScreen tela = SplashScreen.installSplashScreen(this);

        // Segura a tela de carregamento até a página aparecer, com um teto de 2,5 s.
        long inicio = SystemClock.uptimeMillis();
        // The condition is polled until it turns false. If the page never loads, it releases once
        // 2500 ms of uptime have passed since inicio (for example at 2600 ms). Uptime is not
        // affected by changes to the wall clock.
        tela.setKeepOnScreenCondition(() ->
            !paginaPronta && SystemClock.uptimeMillis() - inicio < 2500);
        tela.setOnExitAnimationListener(vista -> vista.remove());

        // Plugins must be registered before super.onCreate, where the bridge is created with its
        // plugin list.
        registerPlugin(RetoqueNativo.class);
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate because the bridge and its WebView do not exist before
        // that.
        desligarEscurecimento();

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // Pequena folga antes de liberar a tela de carregamento.
                webView.postDelayed(() -> paginaPronta = true, 400);
            }
        });
    }

    /**
     * Desliga o “escurecimento algorítmico” do WebView (Android 13 em diante),
     * para as cores da página ficarem como estão.
     */
    private void desligarEscurecimento() {
        try {
            WebSettings ajustes = getBridge().getWebView().getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(ajustes, false);
            }
        } catch (Exception e) {
            Log.e("Atelie", "Não consegui desligar o escurecimento do WebView", e);
        }
    }
}
