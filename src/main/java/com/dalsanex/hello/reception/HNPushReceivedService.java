/*
 * Bound service whose onBind returns one LocalBinder created with the service; the binder exposes
 * no methods.
 */
package com.dalsanex.hello.reception;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class HNPushReceivedService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
