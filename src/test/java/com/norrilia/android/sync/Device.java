/*
 * Keeps a second copy of the app's local state, the preferences as maps in this object and the
 * database files in a folder per name. swap() exchanges that copy with the live one. A test calls
 * swap() to act as this device and calls it again to return.
 */
package com.norrilia.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrilia.android.DAO.BaseDAO;
import com.norrilia.android.models.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Another install of the app, on another device: its own database and its own preferences (the
 * app's, and the push stand-in's install id). Robolectric runs one app per test, so swap() trades
 * the running app's database and preferences with the ones this device holds; a new Device is a
 * fresh install. Calling swap() again switches back.
 */
final class Device {

    /**
     * Only these preference files are exchanged; any others stay shared by both devices.
     */
    private static final String[] PREFS = {"app_preferences", "gms_iid_stand_in"};
    /**
     * SQLite's main file with its journal and WAL side files, moved together so one device's
     * database never mixes with another's.
     */
    private static final String[] DB_SUFFIXES = {"", "-journal", "-wal", "-shm"};

    private final Context context;
    private final File store;
    /**
     * Empty at first, so the first swap clears the live preferences, as on a new install.
     */
    private Map<String, Map<String, ?>> prefs = new HashMap<>();

    Device(Context context, String name) {
        this.context = context;
        store = new File(context.getDatabasePath(BaseDAO.DATABASE_NAME).getParentFile(), "device-" + name);
        store.mkdirs();
    }

    void swap() {
        Map<String, Map<String, ?>> running = new HashMap<>();
        for (String name : PREFS) {
            SharedPreferences p = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // A copy of the live values is taken before the editor clears the file.
            running.put(name, new HashMap<>(p.getAll()));
            SharedPreferences.Editor e = p.edit().clear();
            Map<String, ?> saved = prefs.get(name);
            if (saved != null) {
                for (Map.Entry<String, ?> entry : saved.entrySet()) {
                    put(e, entry.getKey(), entry.getValue());
                }
            }
            // commit writes synchronously, so the new values are in place before swap returns.
            e.commit();
        }
        // Now holds what was live, to be put back by the next swap.
        prefs = running;

        File dir = context.getDatabasePath(BaseDAO.DATABASE_NAME).getParentFile();
        for (String suffix : DB_SUFFIXES) {
            File live = new File(dir, BaseDAO.DATABASE_NAME + suffix);
            File kept = new File(store, BaseDAO.DATABASE_NAME + suffix);
            File tmp = new File(store, "swap" + suffix);
            // Three renames through a temporary name: live goes to tmp, kept goes to live, tmp
            // goes to kept. If only live exists, it moves into the store and the app runs with no
            // database file.
            if (live.exists()) live.renameTo(tmp);
            if (kept.exists()) kept.renameTo(live);
            if (tmp.exists()) tmp.renameTo(kept);
        }
        // Clears the cached User.user, which belongs to the previous device.
        User.user = null;
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor e, String key, Object value) {
        // Covers the types SharedPreferences can hold; a value of any other type is dropped
        // without error.
        if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else if (value instanceof Set) e.putStringSet(key, (Set<String>) value);
    }
}
