// Stand-in for the platform's secret decryption service (AES/GCM with a key from system property apinode.configKey).
package com.daltetra.dip.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted value is "e:" + base64(12-byte IV + AES/GCM ciphertext with 128-bit tag), keyed by the
 * base64 AES key in system property apinode.configKey. Values without the prefix are plain.
 */
public class PasswordEncryptionService {
    private static final String PREFIX = "e:";

    public String ensureDecryptedWithConfigKey(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        String key = System.getProperty("apinode.configKey");
        if (key == null) {
            throw new IllegalStateException("Encrypted value found but no config key is set (system property apinode.configKey)");
        }
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                    new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt value with the config key", e);
        }
    }
}
