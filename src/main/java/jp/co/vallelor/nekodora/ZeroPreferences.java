/*
 * Keeps a device uuid, an advertising id and a tracker name in encrypted SharedPreferences. Each
 * public method first gets the store from encryptedSharedPreferences, which creates the store once
 * and caches it. If creation fails, the user sees a toast and the method returns empty data,
 * returns null, or does nothing. Writes use apply, so they return before the data reaches disk.
 */
package jp.co.vallelor.nekodora;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public class ZeroPreferences {
    private static final String UUID_KEY = "uuid";
    private static final String AD_ID_KEY = "ad_id";
    private static final String TRACKER_NAME_KEY = "tracker_name";
    Context context = null;

    /**
     * This cache stays null until creation succeeds, so a failed creation is tried again on the
     * next call.
     */
    SharedPreferences sharedPreferences = null;

    public ZeroPreferences(final Context context) {
        this.context = context;
    }

    public JSONObject adInfoAsJson() {
        SharedPreferences sharedPreferences = encryptedSharedPreferences();
        if (sharedPreferences == null) {
            // The store could not be opened, so Json.newJson() with no pairs is returned in place
            // of the ad info.
            return Json.newJson();
        }
        String adId = sharedPreferences.getString(AD_ID_KEY, null);
        String trackerName = sharedPreferences.getString(TRACKER_NAME_KEY, null);
        // A key that was never saved gives a null value for that pair.
        return Json.newJson("app_version", "1.1.7", "ad_id", adId, "tracker_name", trackerName);
    }

    public void saveAdInfo(String adId, String trackerName) {
        SharedPreferences sharedPreferences = encryptedSharedPreferences();
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Null or empty values are skipped, so an earlier saved value is kept and not cleared; for
        // example, saveAdInfo("abc", "") updates only ad_id.
        if (adId != null && !"".equals(adId)) {
            editor.putString(AD_ID_KEY, adId);
        }
        if (trackerName != null && !"".equals(trackerName)) {
            editor.putString(TRACKER_NAME_KEY, trackerName);
        }
        editor.apply();
    }

    public String loadUuid() {
        SharedPreferences sharedPreferences = encryptedSharedPreferences();
        if (sharedPreferences != null) {
            return sharedPreferences.getString(UUID_KEY, null);
        }
        return null;
    }

    public void saveUuid(final String uuid) {
        SharedPreferences sharedPreferences = encryptedSharedPreferences();
        if (sharedPreferences != null) {
            // The uuid must not be null, since equals is called on it; the write is skipped when
            // the stored value already matches.
            if (uuid.equals(sharedPreferences.getString(UUID_KEY, null))) {
                return;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(UUID_KEY, uuid);
            editor.apply();
        }
    }

    private SharedPreferences encryptedSharedPreferences() {
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        try {
            // Key names are encrypted with deterministic AES256-SIV, so lookups by name still
            // work, and values are encrypted with AES256-GCM. Both use a master key that
            // MasterKeys creates in the Android Keystore on first use.
            sharedPreferences = EncryptedSharedPreferences.create(
                "8baa4ef25315fa238a8d3cf1d1a02183",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return sharedPreferences;
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.msg_io_error), Toast.LENGTH_LONG).show();
        } catch (GeneralSecurityException e) {
            Toast.makeText(context, context.getString(R.string.msg_security_error), Toast.LENGTH_LONG).show();
        }
        // Reached only after a toast has reported the failure; callers treat null as the store
        // being unavailable.
        return null;
    }
}
