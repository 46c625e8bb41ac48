/*
 * Wraps a private SharedPreferences file with typed put and get helpers. getInstance caches one
 * KeyStore per file name in a static map, so every caller naming the same file shares one
 * instance; a null name means the file named KeyStore. put writes and commits one value per call,
 * and get picks the getter from the type of the default it is given.
 */
package com.cytarex.android.bandou.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KeyStore {
    private static Map<String, KeyStore> mapKeyStores;

    public static KeyStore getInstance(Context context) {
        return getInstance(context, null);
    }

    public static KeyStore getInstance(Context context, String file_name) {
        if (mapKeyStores == null) {
            mapKeyStores = new HashMap<String, KeyStore>();
        }

        if (file_name == null) {
            file_name = KeyStore.class.getSimpleName();
        }

        // Only the first call for a name creates the instance, so the context passed on later
        // calls is ignored.
        if (mapKeyStores.get(file_name) == null) {
            mapKeyStores.put(file_name, new KeyStore(context, file_name));
        }

        return mapKeyStores.get(file_name);
    }

    private SharedPreferences preferences;

    private KeyStore(Context context, String file_name) {
        preferences = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    public KeyStore put(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        // A null value goes through putString, which removes the key. A type not listed here
        // writes nothing, though commit still runs.
        if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        }
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
        // commit writes to disk before returning, so each put is its own write.
        editor.commit();
        return this;
    }

    public <T> T get(String key, T value) {
        Object result = null;
        // The default decides the getter: get("n", 0) reads an int, and a null default reads a
        // String.
        if (value == null || value instanceof String) {
            result = preferences.getString(key, (String) value);
        }
        if (value instanceof Boolean) {
            result = preferences.getBoolean(key, (Boolean) value);
        }
        if (value instanceof Float) {
            result = preferences.getFloat(key, (Float) value);
        }
        if (value instanceof Integer) {
            result = preferences.getInt(key, (Integer) value);
        }
        if (value instanceof Long) {
            result = preferences.getLong(key, (Long) value);
        }
        if (value instanceof Set) {
            result = preferences.getStringSet(key, (Set<String>) value);
        }
        return (T) result;
    }

    public void clear() {
        if (preferences != null) {
            preferences.edit().clear().commit();
        }
    }

}
