/*
 * Resets what Hello and Firebase keep process-wide. It then installs the given meta-data where the
 * package manager hands it to HCNXBase, and can run the main looper's pending work.
 */
package com.dalsanex.hello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dalsanex.hello.configuration.Hello;
import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * What the tests play: a fresh app process, with the meta-data of the host app's manifest.
 */
final class Host {
    static final String CONSUMER_ID = "consumer-7";
    static final String API_KEY = "api-key-7";
    static final String HMAC_KEY = "hmac-key-7";

    /**
     * Pairs of meta-data name (after "com.dalsanex.highnotif.") and value, a String or a Boolean.
     */
    static Application start(Object... metaData) throws Exception {
        // Reflection clears Hello.instance and FirebaseApp.defaultApp, so getInstance builds a new
        // Hello that reads this meta-data, even when a test starts the app twice.
        for (Field singleton : new Field[]{Hello.class.getDeclaredField("instance"), FirebaseApp.class.getDeclaredField("defaultApp")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        Bundle bundle = new Bundle();
        // Arguments come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is neither a String nor a Boolean throws ClassCastException.
        for (int i = 0; i < metaData.length; i += 2) {
            String name = "com.dalsanex.highnotif." + metaData[i];
            if (metaData[i + 1] instanceof Boolean) {
                bundle.putBoolean(name, (Boolean) metaData[i + 1]);
            } else {
                bundle.putString(name, (String) metaData[i + 1]);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
        return app;
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
