/*
 * Replacement for androidx.security.crypto's MasterKeys. Robolectric has no Android Keystore, so
 * no master key is made: the alias is only handed on, and EncryptedSharedPreferences keeps its
 * keysets in its own file.
 */
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class MasterKeys {
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "master_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    public static String getOrCreate(KeyGenParameterSpec keyGenParameterSpec) throws GeneralSecurityException, IOException {
        // Returns the alias without checking the spec; the library rejects any spec other than
        // 256-bit AES-GCM.
        return keyGenParameterSpec.getKeystoreAlias();
    }
}
