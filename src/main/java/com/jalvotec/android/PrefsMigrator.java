package com.jalvotec.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrefsMigrator {

    /**
     * Runs on every DevicePrefs construction and does nothing once the store is at version 2.
     */
    public static void migrate(DevicePrefs prefs){
        // Migrate preferences stored in an older format if necessary
        migrateIfOldVersion(prefs);
    }

    /**
     * Based on the Aptina ID, if it hasn't already been migrated to the new format, we will do it here.
     */
    private static void migrateIfOldVersion(DevicePrefs prefs) {

        // Version 1 means the keys have not been migrated yet
        if(prefs.getPrefsVersion() == 1){
            prefixAllKeys(prefs);
        }
    }

    /**
     * Prefixes all keys except for the given list
     */

    private static void prefixAllKeys(DevicePrefs prefs) {

        // With no Aptina ID there is no prefix to apply, so nothing changes and the version stays
        // 1. Migration is then retried on the next construction.
        String aptinaId = prefs.getAptinaId();

        if (aptinaId != null) {
            // DevicePrefs reads these device-wide keys without a prefix, so renaming them would
            // hide their values.
            List<String> ignoredKeys = new ArrayList<String>();

            // Do not modify any of those keys
            ignoredKeys.add("ScioAptinaId");
            ignoredKeys.add("ScioBleId");
            ignoredKeys.add("ScioDspId");
            ignoredKeys.add("ScioFirmwareVersion");
            ignoredKeys.add("ScioI2S");
            ignoredKeys.add("scio_address");
            ignoredKeys.add("prefs.version");

            SharedPreferences.Editor editor = prefs.getPrefs().edit();
            // Get all the shared preferences for the device
            Map<String, ?> allDevicePrefs = prefs.getPrefs().getAll();
            for (Map.Entry<String, ?> entry : allDevicePrefs.entrySet()) {
                // Skip the keys that stay unprefixed, and those written prefixed already
                if (ignoredKeys.contains(entry.getKey()) || entry.getKey().startsWith("***.")) {
                    continue;
                }

                // Prefix everything else
                String originalKey = entry.getKey();
                // For Aptina ID "A1", "NumberOfScans" becomes "***.A1.NumberOfScans".
                String prefixedKey = "***." + aptinaId + "." + originalKey;

                // Set key with prefix (***.aptinaId.prefKey)
                if (entry.getValue() instanceof Boolean) {
                    editor.putBoolean(prefixedKey, (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof Float) {
                    editor.putFloat(prefixedKey, (Float) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    editor.putLong(prefixedKey, (Long) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    editor.putInt(prefixedKey, (Integer) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    editor.putString(prefixedKey, (String) entry.getValue());
                }

                // Remove the non-prefixed key
                editor.remove(originalKey);
            }

            // All puts and removes land in one commit, so the version is raised only after the
            // renamed keys are written.
            editor.commit();
            prefs.setPrefsVersion(2);
        }
    }
}
