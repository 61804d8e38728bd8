/*
 * Runs the download on a new thread so that onStartCommand returns at once. The thread writes the
 * whole response body to update.apk in the app's files directory, hands that file to the package
 * installer through a FileProvider content URI, and stops the service whether or not an
 * IOException occurred.
 */
package com.obtatra.klicslock.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.obtatra.klicslock.network.NetInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads the APK at the extra "downloadUrl" to a file of the app's, opens the installer for it
 * and stops.
 */
public class AppUpgradeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(getFilesDir(), "update.apk");
                try {
                    FileOutputStream out = new FileOutputStream(apk);
                    // readAll returns the whole body as one array, so it is all in memory before
                    // anything is written.
                    out.write(NetInterface.readAll(new URL(downloadUrl).openStream()));
                    out.close();
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(FileProvider.getUriForFile(AppUpgradeService.this,
                                    getPackageName() + ".fileprovider", apk),
                            "application/vnd.android.package-archive");
                    // A Service has no task of its own, so NEW_TASK is needed to start an
                    // activity; the read grant lets the installer open the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }).start();
        // If the process is killed, the download is not started again.
        return START_NOT_STICKY;
    }
}
