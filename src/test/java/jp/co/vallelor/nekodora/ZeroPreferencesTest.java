/*
 * Tests ZeroPreferences against the plain preferences file behind its encrypted store: the uuid is
 * kept and not rewritten, empty ad values are skipped, and a damaged file leaves the store inert.
 */
package jp.co.vallelor.nekodora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZeroPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly to see what actually lands on disk.
     */
    private final SharedPreferences file = app.getSharedPreferences("8baa4ef25315fa238a8d3cf1d1a02183", Context.MODE_PRIVATE);

    @Test
    public void uuidIsKeptEncryptedAndNotRewritten() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String uuid = new ZeroPreferences(app).loadUuid();
        String stored = file.getAll().toString();
        // Neither the key name nor the uuid appears in the raw entries, so both are stored
        // encrypted.
        assertFalse(stored, stored.contains("uuid") || stored.contains(uuid));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(uuid, new ZeroPreferences(app).loadUuid());
        // A second start reuses the uuid and leaves every stored entry, keysets included,
        // unchanged.
        assertEquals(stored, file.getAll().toString());
    }

    @Test
    public void adInfoSkipsEmptyValues() throws Exception {
        ZeroPreferences preferences = new ZeroPreferences(app);
        preferences.saveAdInfo("ad-1", "organic");
        // Empty and null values are skipped, so the earlier ad values survive; adInfoAsJson also
        // adds the app version.
        preferences.saveAdInfo("", null);
        JSONObject info = preferences.adInfoAsJson();
        assertEquals("1.1.7", info.getString("app_version"));
        assertEquals("ad-1", info.getString("ad_id"));
        assertEquals("organic", info.getString("tracker_name"));
    }

    @Test
    public void damagedFileShowsTheErrorAndKeepsNothing() {
        new ZeroPreferences(app).saveUuid("first");
        SharedPreferences.Editor editor = file.edit();
        for (String key : file.getAll().keySet()) {
            // Every entry, keysets included, is overwritten with text that can't be decoded.
            editor.putString(key, "damaged");
        }
        editor.commit();
        String stored = file.getAll().toString();

        ZeroPreferences preferences = new ZeroPreferences(app);
        // The failure shows msg_security_error as a toast. After that, load returns null, the ad
        // info is empty and saveUuid writes nothing, so the file stays as damaged.
        assertNull(preferences.loadUuid());
        assertEquals(app.getString(R.string.msg_security_error), ShadowToast.getTextOfLatestToast());
        assertEquals("{}", preferences.adInfoAsJson().toString());
        preferences.saveUuid("second");
        assertEquals(stored, file.getAll().toString());
    }
}
