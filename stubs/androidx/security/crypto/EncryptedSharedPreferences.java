/*
 * Replacement for androidx.security.crypto's EncryptedSharedPreferences, handed on to Tink. Keys
 * are encrypted deterministically with AES256-SIV, so lookups match, and values with AES256-GCM;
 * both are stored in Base64 in the plain SharedPreferences file of the given name. Robolectric has
 * no Android Keystore to wrap the Tink keysets, so they are kept in that same file too, unwrapped.
 * Only what ZeroPreferences calls is implemented; the rest throws UnsupportedOperationException.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.daead.PredefinedDeterministicAeadParameters;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private static final String KEY_KEYSET = "__key_keyset__";
    private static final String VALUE_KEYSET = "__value_keyset__";

    private final SharedPreferences mPreferences;
    private final byte[] mFileName;
    private final DeterministicAead mKeyCipher;
    private final Aead mValueCipher;

    private EncryptedSharedPreferences(SharedPreferences preferences, String fileName,
                                       DeterministicAead keyCipher, Aead valueCipher) {
        mPreferences = preferences;
        mFileName = fileName.getBytes(StandardCharsets.UTF_8);
        mKeyCipher = keyCipher;
        mValueCipher = valueCipher;
    }

    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
                                           PrefKeyEncryptionScheme prefKeyEncryptionScheme,
                                           PrefValueEncryptionScheme prefValueEncryptionScheme)
            throws GeneralSecurityException, IOException {
        DeterministicAeadConfig.register();
        AeadConfig.register();
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        KeysetHandle keyKeyset = keyset(preferences, KEY_KEYSET, PredefinedDeterministicAeadParameters.AES256_SIV);
        KeysetHandle valueKeyset = keyset(preferences, VALUE_KEYSET, PredefinedAeadParameters.AES256_GCM);
        return new EncryptedSharedPreferences(preferences, fileName,
                keyKeyset.getPrimitive(RegistryConfiguration.get(), DeterministicAead.class),
                valueKeyset.getPrimitive(RegistryConfiguration.get(), Aead.class));
    }

    /**
     * The keyset stored under name; made and stored when there is none. One that can't be read
     * throws GeneralSecurityException.
     */
    private static KeysetHandle keyset(SharedPreferences preferences, String name, Parameters parameters)
            throws GeneralSecurityException {
        String stored = preferences.getString(name, null);
        if (stored != null) {
            return TinkJsonProtoKeysetFormat.parseKeyset(stored, InsecureSecretKeyAccess.get());
        }
        KeysetHandle keyset = KeysetHandle.generateNew(parameters);
        preferences.edit().putString(name, TinkJsonProtoKeysetFormat.serializeKeyset(keyset, InsecureSecretKeyAccess.get())).apply();
        return keyset;
    }

    private String encryptKey(String key) {
        try {
            return Base64.getEncoder().encodeToString(
                    mKeyCipher.encryptDeterministically(key.getBytes(StandardCharsets.UTF_8), mFileName));
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Any key is taken here, unlike the library, which throws SecurityException for the names of
     * its own keyset entries.
     */
    @Override
    public String getString(String key, String defValue) {
        String encryptedKey = encryptKey(key);
        String stored = mPreferences.getString(encryptedKey, null);
        if (stored == null) {
            return defValue;
        }
        try {
            byte[] value = mValueCipher.decrypt(Base64.getDecoder().decode(stored),
                    encryptedKey.getBytes(StandardCharsets.UTF_8));
            return new String(value, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new Editor(mPreferences.edit());
    }

    private final class Editor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        /**
         * A null value throws NullPointerException here; the library accepts null and stores a
         * placeholder for it.
         */
        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            String encryptedKey = encryptKey(key);
            try {
                // The plaintext is the bare UTF-8 string, while the library also stores the
                // value's type and length before it, so values written by one can't be read by the
                // other.
                byte[] encryptedValue = mValueCipher.encrypt(value.getBytes(StandardCharsets.UTF_8),
                        encryptedKey.getBytes(StandardCharsets.UTF_8));
                mEditor.putString(encryptedKey, Base64.getEncoder().encodeToString(encryptedValue));
            } catch (GeneralSecurityException e) {
                throw new SecurityException(e);
            }
            return this;
        }

        @Override
        public void apply() {
            mEditor.apply();
        }

        @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor putInt(String key, int value) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor putLong(String key, long value) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor putFloat(String key, float value) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor putBoolean(String key, boolean value) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor remove(String key) { throw new UnsupportedOperationException(); }
        @Override public SharedPreferences.Editor clear() { throw new UnsupportedOperationException(); }
        @Override public boolean commit() { throw new UnsupportedOperationException(); }
    }

    @Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }
    @Override public int getInt(String key, int defValue) { throw new UnsupportedOperationException(); }
    @Override public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }
    @Override public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean getBoolean(String key, boolean defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean contains(String key) { throw new UnsupportedOperationException(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
}
