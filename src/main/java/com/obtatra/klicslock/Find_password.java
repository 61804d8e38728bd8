/*
 * Resets a forgotten password for an email account in two steps. Tapping the code link requests a
 * verification code for the typed email on a background thread under code 221 and starts a
 * 60-second countdown that mRefreshVerCode draws into that same link. Submitting checks the email,
 * blank fields, code length and password match, then posts mFind_Password, which sends the email
 * and MD5-hashed code and password under code 222. mHandler closes the progress dialog on every
 * message and on success stores the user type, UID and email in config.
 */
package com.obtatra.klicslock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.popup.CustomProgressDialog;
import com.obtatra.klicslock.utils.Encrypt;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;
import com.obtatra.klicslock.utils.Validate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Find_password extends Activity implements View.OnClickListener{

    private LinearLayout return_bt;
    private TextView layout_name;
    private EditText email_num;
    private EditText findcode_num;
    private EditText findpassword;
    private EditText cf_findpassword;
    private Button findpassword_btn;
    private TextView  getfind_code;
    /**
     * Seconds left on the countdown; set to 60 on each code request and decremented once a second
     * by mRefreshVerCode until it drops below zero.
     */
    private int iStep = 0;
    private CustomProgressDialog progressDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        progressDialog = CustomProgressDialog.createDialog(this);

        layout_name = (TextView)findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.finpassword));
        email_num = (EditText)findViewById(R.id.email_num);

        findcode_num =(EditText)findViewById(R.id.Findcode_num);
        findpassword = (EditText)findViewById(R.id.findpassword);
        cf_findpassword = (EditText)findViewById(R.id.cf_findpassword);

        findpassword_btn = (Button)findViewById(R.id.Findpassword_btn);
        findpassword_btn.setOnClickListener(this);

        getfind_code = (TextView)findViewById(R.id.getfindcode);
        getfind_code.setOnClickListener(this);

        // Forces the global user type to 5, which mFind_Password requires before it sends
        // anything; the value stays 5 after leaving this screen.
        SysApp.getMe().getUserInfo().type =5;

        /**以下点击返回*/
        return_bt = (LinearLayout)findViewById(R.id.return_bt);
        return_bt.setOnClickListener(this);

        /**以下mNetobj*/
        mNetObj = new NetInterface(mHandler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            /** 獲取驗證碼*/
            case R.id.getfindcode:
                // A code is requested only for an address that passes Validate.isEmail, and the
                // countdown restarts from 60 each time.
                if (Validate.isEmail(email_num.getText().toString())) {
                    getcode(email_num.getText().toString());
                    iStep = 60;
                    // Removing pending callbacks first stops a second tap from running two
                    // countdowns at once, which would decrement iStep twice per second.
                    mHandler.removeCallbacks(mRefreshVerCode);
                    mHandler.post(mRefreshVerCode);
                }
                else
                {
                    Toast.makeText(this, R.string.import_correct_email,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            /** 修改密碼*/
            case R.id.Findpassword_btn:
                // Check order: empty email, invalid email, any blank field, code shorter than 4
                // characters, then password mismatch; each failure shows its own message and only
                // a full pass posts mFind_Password.
                if (!email_num.getText().toString().equals(""))
                {
                    if(!Validate.isEmail(email_num.getText().toString()))
                    {
                        Toast.makeText(this, R.string.import_correct_email, Toast.LENGTH_SHORT).show();
                        return;
                    }
                if (findcode_num.getText().toString().equals("") || findpassword.getText().toString().equals("")
                        ||cf_findpassword.getText().toString().equals(""))
                /**检查资料是否为空*/
                {
                    Toast.makeText(this, R.string.riempire_tutto_str, Toast.LENGTH_SHORT).show();
                } else {
                    // Four or more characters are accepted here, so "12345" passes, while the
                    // change-password screen requires exactly 4.
                    if (findcode_num.getText().toString().length() >= 4)
                    {
                        if(findpassword.getText().toString().equals(cf_findpassword.getText().toString())) {
                            mHandler.post(mFind_Password);
                        }else{
                            Toast.makeText(this, R.string.password_inconsistente_str, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                            Toast.makeText(this, R.string.codebd, Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                    Toast.makeText(this, R.string.kong, Toast.LENGTH_SHORT).show();
            }
                break;
            case R.id.return_bt:
                finish();
                break;
            default:
                break;
        }
    }

    /** NetInterface*/
    private NetInterface mNetObj;

    /** HANDLER*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before dispatch so every reply or error code closes the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 221: {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // A positive result means the code request succeeded and is silent; other
                        // values go to ShowError.error, and any exception becomes the data-format
                        // message.
                        int result = JsonGet.getInt(obj, "result");
                        if (result > 0) {

                        } else {
                            ShowError.error(Find_password.this, result);
                        }
                    } catch (Exception e) {
                        Toast.makeText(Find_password.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
                /**找回密碼成功*/

                case 222: {

                    JSONObject recRoot = (JSONObject) msg.obj;
                    int result = JsonGet.getInt(recRoot, "result");
                    if (result > 0) {
                        // On success the type, the global UID and the email stored by
                        // mFind_Password are persisted; the password is not.
                        SysApp.getMe().getConfig().saveData("type", SysApp.getMe().getUserInfo().type);
                        SysApp.getMe().getConfig().saveData("user_id", SysApp.getMe().getUserInfo().UID); /** 存储用户号，不存密码*/
                        SysApp.getMe().getConfig().saveData("email", SysApp.getMe().getUserInfo().account_email);
                        Toast.makeText(Find_password.this,getResources().getString(R.string.findpasswordsucessful), Toast.LENGTH_SHORT).show();
                    } else {
                        ShowError.error(Find_password.this, result);
                    }
                    break;
                }
                case 20095: {
                    Toast.makeText(Find_password.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20096: {
                    Toast.makeText(Find_password.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20097: {
                    Toast.makeText(Find_password.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20098: {
                    Toast.makeText(Find_password.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /** 找回密碼*/
    Runnable mFind_Password = new Runnable() {
        public void run() {
            // Sends only when the global type is 5, which onCreate sets.
            if (SysApp.getMe().getUserInfo().type == 5) {
                progressDialog.setMessage(getResources().getString(R.string.str_yanzheng_sys));
                progressDialog.show();
                Map<String, String> para = new HashMap<String, String>();
                // The typed email is stored in the shared user info first, so the 222 branch can
                // save it on success.
                SysApp.getMe().getUserInfo().account_email = email_num.getText().toString();
                para.put("email", SysApp.getMe().getUserInfo().account_email);
                para.put("dcode", Encrypt.getMD5(findcode_num.getText().toString()));
                para.put("password", Encrypt.getMD5(findpassword.getText().toString()));//加密
                // Code 222 pairs with the 222 branch of mHandler.
                mNetObj.Common(222, para);
            }
        }

    };

    /** 刷新驗證碼*/
    private Runnable mRefreshVerCode = new Runnable() {
        public void run() {
            // Formats iStep as mm:ss with a leading zero on the seconds when they are below 10: 60
            // shows "01:00", 59 shows "00:59" and 5 shows "00:05". Minutes always get a fixed "0"
            // prefix, so the layout fits counts below 600.
            if ((iStep % 60) > 9)
                getfind_code.setText("0" + iStep / 60 + ":" + iStep % 60);
            else
                getfind_code.setText("0" + iStep / 60 + ":" + "0" + iStep % 60);

            // After "00:00" is shown iStep becomes -1 and no further tick is scheduled, so a run
            // from 60 shows 61 values.
            iStep--;
            if (iStep >= 0) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /** 獲取驗證碼*/
    private void getcode(final String account) {

        // A new thread runs Get_Code for each tap; its result is handled as code 221 in mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mNetObj.Get_Code(221, account);
            }
        }).start();
    }
}
