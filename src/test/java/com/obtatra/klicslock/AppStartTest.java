/*
 * Follows a cold start with no one logged in: the splash screen finishes after its delay,
 * MainActivity starts and finishes at once, and the login screen is left showing. Each screen's
 * texts are printed as it appears.
 */
package com.obtatra.klicslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.obtatra.klicslock.newactivity.NewLoginAvtivity;

import org.junit.Test;

/** The start: Splash, then MainActivity, then the login screen; also the README's start command. */
public class AppStartTest extends AppTest {

    @Test
    public void startShowsLoginScreen() throws Exception {
        Activity splash = start(SplashActivity.class, null);
        System.out.println(screen(splash));
        // One second of looper time covers the splash delay.
        later(1000);
        assertTrue(splash.isFinishing());
        Activity main = next();
        System.out.println(screen(main));
        // MainActivity finishes itself in onCreate, so start() does not carry it past create.
        assertTrue(main instanceof MainActivity && main.isFinishing());
        Activity login = next();
        System.out.println(screen(login));
        assertTrue(login instanceof NewLoginAvtivity);
        assertEquals(app.getString(R.string.login_str),
                ((TextView) login.findViewById(R.id.layout_name)).getText().toString());
    }
}
