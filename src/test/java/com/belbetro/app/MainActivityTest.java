/*
 * Launches MainActivity under Robolectric and checks when the launch splash stops holding back
 * drawing: 400 ms after the page reports it has loaded, or 2500 ms after launch if it never does.
 * Time moves only when the main looper's clock is advanced, and each check runs one pre-draw pass
 * on the content view to see whether the splash still cancels it.
 */
package com.belbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One draw pass: the splash's pre-draw listener cancels it while the splash is kept. */
    private static boolean splashNaTela(MainActivity atividade) {
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true means the
        // splash is still kept.
        return atividade.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private static void passarAte(long uptime) {
        // idleFor takes a step, not a target: at uptime 1000 with a target of 1399 it runs 399 ms
        // of posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void launchLoadsThePageAndKeepsTheSplashUntil400msAfterItHasLoaded() {
        MainActivity atividade = Hospedeiro.abrir();
        assertNotNull(atividade.getBridge().getPlugin("RetoqueNativo"));
        WebView webView = atividade.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(splashNaTela(atividade));

        // Robolectric's WebView loads nothing; the page finishing its load reaches each listener.
        List<WebViewListener> ouvintes = ReflectionHelpers.callInstanceMethod(atividade.getBridge(), "getWebViewListeners");
        for (WebViewListener ouvinte : ouvintes) ouvinte.onPageLoaded(webView);
        // The 400 ms window is measured from this instant, taken right after every listener has
        // been told the page loaded.
        long carregada = SystemClock.uptimeMillis();
        // 399 ms must still keep the splash and 400 ms must release it, which pins the delay to
        // exactly 400 ms.
        passarAte(carregada + 399);
        assertTrue(splashNaTela(atividade));
        passarAte(carregada + 400);
        assertFalse(splashNaTela(atividade));
    }

    @Test
    public void splashIsReleasedAfter2500msWhenThePageNeverLoads() {
        long antes = SystemClock.uptimeMillis();
        MainActivity atividade = Hospedeiro.abrir();
        long depois = SystemClock.uptimeMillis();
        // Launch itself may advance the clock, so the lower bound uses the uptime before launch
        // and the release check uses the uptime after it; either way the 2500 ms timer is covered.
        passarAte(antes + 2499);
        assertTrue(splashNaTela(atividade));
        passarAte(depois + 2500);
        assertFalse(splashNaTela(atividade));
    }
}
