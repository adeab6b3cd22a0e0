/*
 * Shares two process-wide values among network callers: the uuid that withUuid adds to request
 * URLs, and a single Volley RequestQueue built lazily under the class lock.
 */
package jp.co.vallelor.nekodora;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class Http {
    private static String sUuid = null;
    private static RequestQueue sRequestQueue = null;

    /**
     * The app's uuid, kept by ZeroPreferences; set once at start.
     */
    public static void setUuid(String uuid) {
        sUuid = uuid;
    }

    public static String withUuid(String url) {
        // appendQueryParameter always adds, so a URL that already has a uuid parameter ends up
        // with two.
        return Uri.parse(url).buildUpon().appendQueryParameter("uuid", sUuid).build().toString();
    }

    /**
     * The app's one queue, made on first use.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }
}
