/*
 * Turns numeric error codes into short toast messages drawn from the app's string resources, and
 * separately reads the installed version name. error switches on the code, with several codes
 * falling through to one shared message and any unlisted code ending at a generic request-failure
 * message, so each call shows exactly one toast and returns nothing. getVersionName shares no
 * state with error; both are static and work only through the Context the caller passes in.
 */
package com.obtatra.klicslock.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.obtatra.klicslock.R;

/**
 * Holds only static helpers and no fields, so callers use it without creating an instance.
 */
public class ShowError {


    /**
     * 根据错误码显示提示
     *
     * @param code 错误码
     */
    public static void error(Context context, int code) {
        // Cases are not in numeric order, so search the whole switch before adding a code, because
        // Java rejects a duplicate case label at compile time.
        switch (code) {
            // Fall-through grouping: -2501, -2504 and -2508 all reach the same toast, and the
            // single break after it stops execution from running into the next case.
            case -2501:
            case -2504:
            case -2508:
                // Toast.makeText needs a thread with a Looper, so error should be called on the
                // main thread, for example from a background callback only after posting back to
                // the UI.
                Toast.makeText(context, R.string.error_2501_str, Toast.LENGTH_SHORT).show();
                break;
            case -2502:
                Toast.makeText(context, R.string.error_2502_str, Toast.LENGTH_SHORT).show();
                break;
            case -2509:
                Toast.makeText(context, R.string.error_2509_str, Toast.LENGTH_SHORT).show();
                break;
            case -2503:
                Toast.makeText(context, R.string.error_2520_str, Toast.LENGTH_SHORT).show();
                break;
            case -2505:
                Toast.makeText(context, R.string.error_2505_str, Toast.LENGTH_SHORT).show();
                break;
            // -2506 has no break of its own, so it falls into -2507 and both show the same
            // message.
            case -2506:
            case -2507:
                Toast.makeText(context, R.string.error_2506_str, Toast.LENGTH_SHORT).show();
                break;
            case -2510:
                Toast.makeText(context, R.string.error_2510_str, Toast.LENGTH_SHORT).show();
                break;
            case -2513:
                Toast.makeText(context, R.string.error_2513_str, Toast.LENGTH_SHORT).show();
                break;
            // Three codes, -2511, -2514 and -2515, share one message through fall-through.
            case -2511:
            case -2514:
            case -2515:
                Toast.makeText(context, R.string.error_2511_str, Toast.LENGTH_SHORT).show();
                break;
            case -2512:
                Toast.makeText(context, R.string.error_2512_str, Toast.LENGTH_SHORT).show();
                break;
            case -2518:
                Toast.makeText(context, R.string.error_2518_str, Toast.LENGTH_SHORT).show();
                break;
            case -2519:
                Toast.makeText(context, R.string.error_2519_str, Toast.LENGTH_SHORT).show();
                break;
            case -2521:
                Toast.makeText(context, R.string.error_2521_str, Toast.LENGTH_SHORT).show();
                break;
            case -2522:
                Toast.makeText(context, R.string.error_2522_str, Toast.LENGTH_SHORT).show();
                break;
            case -2523:
                Toast.makeText(context, R.string.error_2523_str, Toast.LENGTH_SHORT).show();
                break;
            case -2524:
            case -2527:
                Toast.makeText(context, R.string.error_2524_str, Toast.LENGTH_SHORT).show();
                break;
            case -2520:
                Toast.makeText(context, R.string.error_2520_str, Toast.LENGTH_SHORT).show();
                break;
            case -2532:
                Toast.makeText(context, R.string.error_2532_str, Toast.LENGTH_SHORT).show();
                break;
            case -2538:
                Toast.makeText(context, R.string.error_2538_str, Toast.LENGTH_SHORT).show();
                break;
            case -2539:
                Toast.makeText(context, R.string.error_2532_str, Toast.LENGTH_SHORT).show();
                break;
            // Labels inside a group need not be ordered; -2555 and -2547 both reach the toast
            // below.
            case -2555:
            case -2547:
                Toast.makeText(context, R.string.error_2555_str, Toast.LENGTH_SHORT).show();
                break;
            case -2600:
                Toast.makeText(context, R.string.error_2600_str, Toast.LENGTH_SHORT).show();
                break;
            case -2601:
                Toast.makeText(context, R.string.error_2601_str, Toast.LENGTH_SHORT).show();
                break;
            case -2541:
                Toast.makeText(context, R.string.error_2600_str, Toast.LENGTH_SHORT).show();
                break;
            case -2546:
                Toast.makeText(context, R.string.usenotexist, Toast.LENGTH_SHORT).show();
                break;
            case -2551:
                Toast.makeText(context, R.string.getcodefaile, Toast.LENGTH_SHORT).show();
                break;
            case -2271:
                Toast.makeText(context, R.string.emailbixcf, Toast.LENGTH_SHORT).show();
                break;
            case -2272:
                Toast.makeText(context, R.string.bind_fail, Toast.LENGTH_SHORT).show();
                break;
            case -2273:
                Toast.makeText(context, R.string.emailbnwk, Toast.LENGTH_SHORT).show();
                break;
            case -2200:
                Toast.makeText(context, R.string.registration_failed, Toast.LENGTH_SHORT).show();
                break;
            case -2201:
                Toast.makeText(context, R.string.codebd, Toast.LENGTH_SHORT).show();
                break;
            case -2202:
                Toast.makeText(context, R.string.mailregistered, Toast.LENGTH_SHORT).show();
                break;
            case -2220:
                Toast.makeText(context, R.string.findmmfail, Toast.LENGTH_SHORT).show();
                break;
            case -2230:
                Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show();
                break;
            case -2231:
                Toast.makeText(context, R.string.cxhq, Toast.LENGTH_SHORT).show();
                break;
            case -2743:
                Toast.makeText(context, R.string.share_emailbnwk, Toast.LENGTH_SHORT).show();
                break;
            // Any code without a case, including zero, positive values and unknown negatives such
            // as -9999, lands here, so the user always sees some message even for codes added
            // later on the other side.
            default:
                Toast.makeText(context,R.string.str_error_request, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Asks the package manager for the package info and returns its versionName, or an empty
     * string when the lookup throws; callers should allow for an empty result rather than assume a
     * version is present.
     */
    public static String getVersionName(Context context) {
        // The empty default is what survives to the return when the lookup fails, because the
        // assignment inside the try never happens.
        String name = "";
        try {
            // The package name is fixed here rather than read from the context, so if the
            // application id ever differs, the lookup throws and an empty string is returned.
            name = context.getPackageManager().getPackageInfo(
                    "com.obtatra.klicslock", 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed as a stack trace; execution continues past the catch and
            // the empty default is returned.
            e.printStackTrace();
        }
        return name;
    }
}
