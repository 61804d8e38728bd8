/*
 * Shows the splash layout for one second, then opens MainActivity and finishes. Meanwhile it
 * applies the language saved in the app config. If none is saved it uses the device language,
 * mapping codes other than zh, it and fr to English, and saves that device code so later starts
 * take the saved branch.
 */
package com.obtatra.klicslock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.Locale;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The delayed start is posted first, but the locale code below finishes inside onCreate,
        // long before the runnable runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent mainIntent = new Intent(SplashActivity.this,
                        MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        }, 1000);
        SysApp.getMe().getUserInfo().language_str = SysApp.getMe().getConfig()
                .getData("language");
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // An empty saved value means no language has been chosen yet.
        if (!SysApp.getMe().getUserInfo().language_str.equals("")) {
            if (SysApp.getMe().getUserInfo().language_str.equals("zh")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (SysApp.getMe().getUserInfo().language_str.equals("it")) {
                config.locale = Locale.ITALIAN;
            } else if (SysApp.getMe().getUserInfo().language_str.equals("fr")) {
                config.locale = Locale.FRANCE;
            } else {
                config.locale = Locale.ENGLISH;
            }
        } else {
            String deviceLanguage = Locale.getDefault().getLanguage();
            if (deviceLanguage.equals("zh")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (deviceLanguage.equals("it")) {
                config.locale = Locale.ITALIAN;
            } else if (deviceLanguage.equals("fr")) {
                config.locale = Locale.FRANCE;
            } else {
                config.locale = Locale.ENGLISH;
            }
            // The raw device code is stored, so a device set to "de" saves "de", which maps to
            // English on later starts.
            SysApp.getMe().getUserInfo().language_str = deviceLanguage;
            SysApp.getMe()
                    .getConfig()
                    .saveData("language", SysApp.getMe().getUserInfo().language_str);
        }
        getResources().updateConfiguration(config, dm);

    }
}
