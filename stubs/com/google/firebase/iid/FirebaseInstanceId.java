/*
 * Stand-in for Firebase's instance id service, which can't be had here: once the default app
 * exists, it issues this install a random token and keeps it in the app's preferences. Not
 * Google's code.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The token of this install, or null while no default app exists.
     */
    public synchronized String getToken() {
        FirebaseApp app = FirebaseApp.getDefault();
        if (app == null) {
            return null;
        }
        SharedPreferences preferences = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            // Made at once and locally here, whereas Firebase fetches tokens from its servers and
            // may return null meanwhile.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
