/*
 * Stand-in for Firebase's app registry, which can't be had here: it holds the one default app that
 * initializeApp creates, and that FirebaseInstanceId issues tokens for. Not Google's code.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /**
     * Creates the default app; throws when it already exists.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (FirebaseApp.class) {
            if (defaultApp != null) {
                throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
            }
            defaultApp = new FirebaseApp(context.getApplicationContext(), options);
            return defaultApp;
        }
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
