/*
 * Robolectric tests of MainActivity, run through its XWebView's shadow: the start-up load, URL
 * routing, hand-offs to other apps, the login script, the receiver check, lifecycle codes and the
 * back key. navigate calls the WebViewClient directly, so no real page runs, and JavaScript
 * answers are faked by feeding strings to the last evaluateJavascript callback.
 */
package jp.co.vallelor.nekodora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.vallelor.webview.XRunWebViewJavaScript;
import jp.co.vallelor.webview.XWebChromeClient;
import jp.co.vallelor.webview.XWebView;
import jp.co.vallelor.webview.json.JsonMessageParamOnBackKeyPressed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This script is evaluated before any message, and the message itself follows only when its
     * callback receives "true".
     */
    static final String CHECK = "typeof window.onNativeData === 'function'";

    private MainActivity activity;
    private XWebView webView;
    private ShadowWebView page;

    /**
     * MainActivity calls setContentView with the WebView, so it is the only child of the content
     * frame.
     */
    static XWebView webViewOf(MainActivity activity) {
        return (XWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Before
    public void start() {
        // setup() runs the Activity through create, start and resume, so the page has already had
        // those lifecycle messages.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webViewOf(activity);
        page = shadowOf(webView);
    }

    /**
     * Returns whether the app took the URL; false leaves the load to the WebView.
     */
    private boolean navigate(String url) {
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void startLoadsTheGamePage() {
        assertEquals(activity.getString(R.string.game_url), page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient() instanceof ZeroWebViewClient);
        assertTrue(page.getWebChromeClient() instanceof XWebChromeClient);
        assertNotNull(new ZeroPreferences(activity).loadUuid());
    }

    @Test
    public void routesOnlyTheSchemesControllersAndMethods() {
        // Routing needs the zero scheme these tests use, a known controller and a method. Payment
        // URLs count as handled at once, even though billing answers later.
        assertTrue(navigate("zero://Payment/startPurchase?argument=sku.route,inapp"));
        assertTrue(navigate("zero://WebView/reload"));
        assertFalse(navigate("other://WebView/back"));
        assertFalse(navigate("zero://Unknown/back"));
        assertFalse(navigate("zero://WebView"));
        assertFalse(navigate("http://127.0.0.1:28460/next"));
    }

    @Test
    public void webViewBackGoesBack() {
        // Two history entries are needed so there is something to go back to; WebView/back then
        // calls goBack exactly once.
        page.pushEntryToHistory(activity.getString(R.string.game_url));
        page.pushEntryToHistory("http://127.0.0.1:28460/next");
        assertTrue(navigate("zero://WebView/back"));
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void listedUrlOpensInTheBrowser() {
        ((ZeroWebViewClient) page.getWebViewClient()).setExternalBrowserUrlList(new String[]{"example.com/help"});
        // The list entry matches the help URL with its query but not another path on the same
        // host, which is left to the WebView and starts no Activity.
        assertTrue(navigate("https://example.com/help?lang=ja"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help?lang=ja", intent.getDataString());
        assertFalse(navigate("https://example.com/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mailtoOpensAnEmailApp() {
        // mailto links need no list entry: they go out as ACTION_SENDTO carrying the same URI.
        assertTrue(navigate("mailto:support@example.com"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@example.com", intent.getDataString());
    }

    @Test
    public void loginScriptRunsOnPagesUnderItsPrefix() {
        ZeroWebViewClient client = (ZeroWebViewClient) page.getWebViewClient();
        // Takes the script and the URL prefix it runs under.
        // performSuccessfulPageLoadClientCallbacks makes loadUrl fire the client's page callbacks,
        // and idling the main looper lets the posted work run.
        client.setLoginScript("login()", "http://127.0.0.1:28460/login");
        page.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("http://127.0.0.1:28460/top");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("login()".equals(page.getLastEvaluatedJavascript()));

        webView.loadUrl("http://127.0.0.1:28460/login/form");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("login()", page.getLastEvaluatedJavascript());

        ValueCallback<String> lastRun = page.getLastEvaluatedJavascriptCallback();
        // After clearing with nulls, nothing is evaluated on load, so the recorded callback stays
        // the same object.
        client.setLoginScript(null, null);
        webView.loadUrl("http://127.0.0.1:28460/login/form");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(lastRun, page.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void messageIsSentOnlyWhenTheReceiverExists() {
        List<String> errors = new ArrayList<>();
        XRunWebViewJavaScript.runWebViewJavaScript(activity, webView, new JsonMessageParamOnBackKeyPressed(), null, errors::add);
        assertEquals(CHECK, page.getLastEvaluatedJavascript());
        // Answering "false" stops there: the check stays the last script and one error is
        // reported.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(CHECK, page.getLastEvaluatedJavascript());
        assertEquals("Undefined window.onNativeData or JavaScript Error", errors.get(0));

        XRunWebViewJavaScript.runWebViewJavaScript(activity, webView, new JsonMessageParamOnBackKeyPressed(), null, errors::add);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.onNativeData('onBackKeyPressed')", page.getLastEvaluatedJavascript());
        // The successful send adds no error, so the list still holds only the first.
        assertEquals(1, errors.size());
    }

    @Test
    public void lifecycleIsSentToThePage() {
        // A fresh controller is stepped one call at a time, and each step's code is read from the
        // script it leaves: create 1, start 3, resume 6, pause 5, stop 4, destroy 2. These scripts
        // are evaluated directly, with no receiver check first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowWebView page = shadowOf(webViewOf(controller.get()));
        String sent = "window.onNativeData('onApplicationLifeCycle', %d)";
        assertEquals(String.format(sent, 1), page.getLastEvaluatedJavascript());
        controller.start();
        assertEquals(String.format(sent, 3), page.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals(String.format(sent, 6), page.getLastEvaluatedJavascript());
        controller.pause();
        assertEquals(String.format(sent, 5), page.getLastEvaluatedJavascript());
        controller.stop();
        assertEquals(String.format(sent, 4), page.getLastEvaluatedJavascript());
        controller.destroy();
        assertEquals(String.format(sent, 2), page.getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyIsSentToThePage() {
        // Both down and up are dispatched, so the Activity sees a full press and calls
        // onBackPressed, which sends the message behind the receiver check.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(CHECK, page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.onNativeData('onBackKeyPressed')", page.getLastEvaluatedJavascript());
    }
}
