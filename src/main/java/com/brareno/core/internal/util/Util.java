/*
 * Static helpers for building and copying HashMaps of parameters, for mapping the device language
 * to a few codes, and for deriving a salted, hashed device id.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Util {
    /**
     * The device languages the platform tells apart; any other is ETC.
     */
    public enum LocaleCode {
        KO, EN, JA, ZH, ETC
    }

    private Util() {
    }

    public static Map<String, Object> newMap() {
        return new HashMap<String, Object>();
    }

    /**
     * Keys and values alternate: newMap("a", 1, "b", 2).
     */
    public static Map<String, Object> newMap(Object... keyThenValue) {
        Map<String, Object> map = newMap();
        // Pairs are read two at a time. An odd trailing key is dropped, so newMap("a", 1, "b")
        // gives {a=1}. Keys pass through String.valueOf, so a null key becomes "null".
        for (int i = 0; i + 1 < keyThenValue.length; i += 2)
            map.put(String.valueOf(keyThenValue[i]), keyThenValue[i + 1]);
        return map;
    }

    public static Map<String, Object> copyMap(Map<String, ?> map) {
        // A shallow copy: adding or removing entries does not touch the source map, but the value
        // objects are shared.
        return new HashMap<String, Object>(map);
    }

    public static LocaleCode getLocaleCode() {
        // Upper-cased with the root locale, so "ko" becomes "KO" and matches LocaleCode.KO
        // whatever the device's own casing rules are.
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
        for (LocaleCode code : LocaleCode.values()) {
            if (code.name().equals(language))
                return code;
        }
        return LocaleCode.ETC;
    }

    /**
     * The device's ANDROID_ID hashed with SHA-256 behind the app's package name as salt.
     */
    public static String getSaltSecureId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The input is the package name, a colon and the ANDROID_ID, encoded in UTF-8. The
            // 32-byte digest is written out as 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
