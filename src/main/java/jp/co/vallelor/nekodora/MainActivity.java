/*
 * Hosts one XWebView and routes the page's custom-scheme URLs to the WebView and to
 * ZeroPaymentManager. onCreate wires the router, fixes the uuid for Http, then shows the view and
 * loads the game URL last. Each lifecycle step and the back key are forwarded to the page.
 */
package jp.co.vallelor.nekodora;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

import jp.co.vallelor.webview.XApplicationLifeCycle;
import jp.co.vallelor.webview.XApplicationLifeCycle.LifeCycleEvent;
import jp.co.vallelor.webview.XWebView;
import jp.co.vallelor.webview.router.XUrlRouter;

/**
 * Shows the game page in an XWebView and routes the page's calls to the WebView and Payment
 * controllers.
 */
public class MainActivity extends Activity {
    private XWebView mWebView;
    private ZeroPaymentManager mPaymentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new XWebView(this);
        XUrlRouter router = mWebView.getRouter();
        mWebView.setWebViewClient(new ZeroWebViewClient(this, router));
        mPaymentManager = new ZeroPaymentManager(this, mWebView);
        // URLs of any other scheme are not routed, and MainActivityTest expects them to be left to
        // the WebView.
        router.attachScheme(getString(R.string.url_scheme));
        router.attachController(mWebView);
        router.attachController(mPaymentManager);

        // The uuid is made on the first start only.
        ZeroPreferences preferences = new ZeroPreferences(this);
        String uuid = preferences.loadUuid();
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.saveUuid(uuid);
        }
        Http.setUuid(uuid);

        setContentView(mWebView);
        // Registered before the first sendMessage; MainActivityTest finds the CREATE script
        // evaluated in this WebView right after onCreate.
        XApplicationLifeCycle.setWebView(mWebView);
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.CREATE);
        mWebView.loadUrl(getString(R.string.game_url));
    }

    @Override
    protected void onStart() {
        super.onStart();
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.RESUMED);
    }

    @Override
    protected void onPause() {
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.SUSPENDED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The billing connection is closed before DESTROY is sent, and the tests still see DESTROY
        // as the page's last script.
        mPaymentManager.endConnection();
        XApplicationLifeCycle.sendMessage(this, LifeCycleEvent.DESTROY);
        super.onDestroy();
    }

    /**
     * The page decides what back does; it may call WebView/back.
     */
    @Override
    public void onBackPressed() {
        // super is never called, so back never finishes the Activity by itself.
        mWebView.sendBackPressedMessage(this);
    }
}
