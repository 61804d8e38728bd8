/*
 * Shows the settings: the version, the current language and a switch image, plus the set_mixing
 * row, which appears only for user type 5. Tapping the language row opens a bottom popup. Each of
 * its entries calls uplanguage, which changes the app locale, saves the choice under "language" in
 * the app config and restarts MainActivity in a fresh task. The popup width is computed once in
 * onCreate as the screen width less a twentydp margin. backgroundAlpha dims the activity while the
 * popup is shown and restores full opacity when it is dismissed.
 */
package com.obtatra.klicslock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtatra.klicslock.utils.ShowError;

import java.util.Locale;

public class SettingActivity extends Activity {
    private PopupWindow menuPop;
    private LinearLayout set_mixing;
    private ImageView if_seconds_img;
    /**
     * Popup width in pixels, set in onCreate and used each time the language popup is built.
     */
    private int width = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TextView layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.setting_string));
        TextView version_number = (TextView) findViewById(R.id.version_number);
        version_number.setText(String.format(
                getResources().getString(R.string.version_number),
                ShowError.getVersionName(getApplicationContext())));
        TextView curve_language = (TextView) findViewById(R.id.curve_language);
        set_mixing = (LinearLayout) findViewById(R.id.set_mixing);
        // Only user type 5 sees the set_mixing row, which opens Change_password.
        if (SysApp.getMe().getUserInfo().type == 5)
            set_mixing.setVisibility(View.VISIBLE);
        else
            set_mixing.setVisibility(View.GONE);
        // Any code other than zh, it or fr, including an empty one, is labelled as English.
        if (SysApp.getMe().getUserInfo().language_str.equals("zh"))
            curve_language.setText(R.string.simplified_chinese);
        else if (SysApp.getMe().getUserInfo().language_str.equals("it"))
            curve_language.setText(R.string.italy_str);
        else if (SysApp.getMe().getUserInfo().language_str.equals("fr"))
            curve_language.setText(R.string.francais_str);
        else {
            curve_language.setText(R.string.englis_str);
        }
        if_seconds_img = (ImageView) findViewById(R.id.if_seconds_img);
        // Only 0 switches the image to off; any other value keeps the image set in the layout.
        if (SysApp.getMe().getUserInfo().isphonate == 0)
            if_seconds_img.setImageResource(R.drawable.off);
        WindowManager wm = this.getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        int popW = (int) getResources().getDimension(R.dimen.twentydp);
        // The twentydp dimension is in pixels here, so a 1080-pixel screen with a 60-pixel
        // dimension gives a width of 1020.
        width = width - popW;
    }

    public void ButtonClick(View v) {
        switch (v.getId()) {
            // A new view and a new popup are built on every tap; menuPop always refers to the
            // latest one.
            case R.id.currently_language:
                backgroundAlpha(0.5f);
                View view = LayoutInflater.from(this).inflate(
                        R.layout.view_language, null);
                TextView chinese = (TextView) view.findViewById(R.id.chinese);
                chinese.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // uplanguage codes: 0 English, 1 Chinese, 2 Italian, 3 French.
                        uplanguage(1);
                    }
                });
                TextView english = (TextView) view.findViewById(R.id.english);
                english.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uplanguage(0);
                    }
                });
                TextView italy = (TextView) view.findViewById(R.id.italy);
                italy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uplanguage(2);
                    }
                });
                TextView francais = (TextView) view.findViewById(R.id.francais);
                francais.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uplanguage(3);
                    }
                });
                TextView cancel = (TextView) view.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restores the opacity that was dimmed to 0.5 when the popup opened.
                        backgroundAlpha(1);
                        menuPop.dismiss();
                    }
                });
                // Highlights the entry for the current language, using the same fallback to
                // English as the label in onCreate.
                if (SysApp.getMe().getUserInfo().language_str.equals("zh"))
                    chinese.setTextColor(getResources().getColor(
                            R.color.code_login_kermesinus));
                else if (SysApp.getMe().getUserInfo().language_str.equals("it"))
                    italy.setTextColor(getResources().getColor(
                            R.color.code_login_kermesinus));
                else if (SysApp.getMe().getUserInfo().language_str.equals("fr"))
                    francais.setTextColor(getResources().getColor(
                            R.color.code_login_kermesinus));
                else
                    english.setTextColor(getResources().getColor(
                            R.color.code_login_kermesinus));
                // Created non-focusable, then made focusable below. The background drawable
                // together with outside touch lets a tap outside the popup dismiss it.
                menuPop = new PopupWindow(view, width,
                        WindowManager.LayoutParams.WRAP_CONTENT, false);
                Drawable dw = getResources().getDrawable(R.drawable.lucency);
                menuPop.setBackgroundDrawable(dw);
                menuPop.setOutsideTouchable(true);
                menuPop.update();
                menuPop.setFocusable(true);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Every way the popup closes, whether by cancel, outside tap or back, passes
                // through here, so the background is always restored.
                menuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        backgroundAlpha(1);
                        menuPop.dismiss();
                    }
                });
                menuPop.setAnimationStyle(R.style.mypopwindow_anim_style);
                // The version_number view only supplies the window; Gravity.BOTTOM places the
                // popup at the bottom of that window.
                menuPop.showAtLocation((View) findViewById(R.id.version_number),
                        Gravity.BOTTOM, 0, 0);
                break;
            case R.id.set_mixing:
                Intent changpassword = new Intent(this, Change_password.class);
                startActivity(changpassword);
                break;
            case R.id.return_bt:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Changes the opacity of the whole activity window: 0.5f while the popup is open, 1 after it
     * closes.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * Updates the locale and the saved language for codes 0 to 3; any other code leaves both
     * unchanged but still restarts.
     */
    private void uplanguage(int language) {
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (language == 0) {
            config.locale = Locale.ENGLISH;
            // The stored code is what later starts read back to choose the locale.
            SysApp.getMe().getUserInfo().language_str = "es";
            SysApp.getMe()
                    .getConfig()
                    .saveData("language",
                            SysApp.getMe().getUserInfo().language_str);
        } else if (language == 1) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
            SysApp.getMe().getUserInfo().language_str = "zh";
            SysApp.getMe()
                    .getConfig()
                    .saveData("language",
                            SysApp.getMe().getUserInfo().language_str);
        } else if (language == 2) {
            config.locale = Locale.ITALIAN;
            SysApp.getMe().getUserInfo().language_str = "it";
            SysApp.getMe()
                    .getConfig()
                    .saveData("language",
                            SysApp.getMe().getUserInfo().language_str);
        } else if (language == 3) {
            config.locale = Locale.FRANCE;
            SysApp.getMe().getUserInfo().language_str = "fr";
            SysApp.getMe()
                    .getConfig()
                    .saveData("language",
                            SysApp.getMe().getUserInfo().language_str);
        }
        // The new locale only reaches screens built after this, so MainActivity is restarted with
        // CLEAR_TASK and NEW_TASK, which drops every open screen, and this activity finishes.
        getResources().updateConfiguration(config, dm);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
