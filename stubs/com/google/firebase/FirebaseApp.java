/*
 * Stand-in for Firebase's app registry, which can't be had here: it holds the one default app that
 * initializeApp creates, and that FirebaseInstanceId issues tokens for. Not Google's code.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Creates the default app; throws when it already exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) {
            throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        }
        // The options are dropped here, unlike Firebase, which keeps them for getOptions.
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    /**
     * The default app, or null before initializeApp.
     */
    public static synchronized FirebaseApp getDefault() {
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
