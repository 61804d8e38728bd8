/*
 * An activity with no members of its own, relying only on the default Activity behaviour.
 */
package com.obtatra.klicslock.addlock;

import android.app.Activity;

public class CodeAddActivity extends Activity {
}
