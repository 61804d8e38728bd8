package com.obtatra.klicslock.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's push service: MainActivity hands this class to the push SDK's initialize, which starts it.
 */
public class DemoPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
