/*
 * Stores the cloud access token, app ID and server index in the private SharedPreferences file
 * "ScioCloudPrefs". Every getter and setter holds this instance's lock, and setters use commit(),
 * which writes synchronously before returning.
 */
package com.jalvotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CloudPrefs
{
    private final SharedPreferences prefs;
    /**
     * The lock belongs to one instance, so two CloudPrefs objects do not exclude each other.
     */
    private final Lock lock;

    public CloudPrefs(Context context)
    {
        // Uses the application context so the preferences are not tied to the lifetime of the
        // caller's context.
        prefs = context.getApplicationContext().getSharedPreferences("ScioCloudPrefs", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
    }

    /**
     * Returns a fresh editor on each call, so each setter commits only its own change.
     */
    private SharedPreferences.Editor editor() {
        return prefs.edit();
    }

    public void setAccessToken(String accessToken) {
        lock.lock();
        try {
            editor().putString("AccessToken", accessToken).commit();
        } finally {
            lock.unlock();
        }

    }

    public String getAccessToken() {
        lock.lock();
        try {
            // Returns null if no token has been stored.
            return prefs.getString("AccessToken", null);
        } finally {
            lock.unlock();
        }
    }

    public void setAppId(String appId)
    {
        lock.lock();
        try {
            editor().putString("AppID", appId).commit();
        } finally {
            lock.unlock();
        }

    }

    public String getAppId()
    {
        lock.lock();
        try {
            return prefs.getString("AppID", null);
        } finally {
            lock.unlock();
        }
    }

    public void setServerIndex(int index) {
        lock.lock();
        try {
            editor().putInt("ServerIndex", index).commit();
        } finally {
            lock.unlock();
        }
    }

    public int getServerIndex() {
        lock.lock();
        try {
            // Returns 0 if no index has been stored.
            return prefs.getInt("ServerIndex", 0);
        } finally {
            lock.unlock();
        }
    }

}
