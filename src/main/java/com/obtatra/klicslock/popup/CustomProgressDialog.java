/*
 * Builds a dialog in code with no title, a spinner, and a text beside the spinner. Callers make
 * one with createDialog, set the text with setMessage, then show and dismiss it.
 */
package com.obtatra.klicslock.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message, shown while a request is under way.
 */
public class CustomProgressDialog extends Dialog {
    private TextView mMessage;

    /**
     * Private, so createDialog is the only way to build one.
     */
    private CustomProgressDialog(Context context) {
        super(context);
        // This must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        mMessage.setPadding(30, 0, 0, 0);
        layout.addView(mMessage);
        setContentView(layout);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
