/*
 * Logs the user in and moves on to the next screen. onClick checks both fields, shows the progress
 * dialog and sends request 202 with an MD5 digest of the password. The handler hides the dialog on
 * any reply. On a positive result it stores UID and type in the user info and saves them, with
 * email and phone, in the config. It then opens BindemailboxActivity when the reply has an empty
 * email, or MainActivity otherwise, and closes. Errors go to ShowError or to a network toast and
 * leave the screen open.
 */
package com.obtatra.klicslock.newactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.BindemailboxActivity;
import com.obtatra.klicslock.Find_password;
import com.obtatra.klicslock.MainActivity;
import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.popup.CustomProgressDialog;
import com.obtatra.klicslock.utils.Encrypt;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewLoginAvtivity extends Activity implements View.OnClickListener {

    private EditText login_account;
    private EditText login_password;
    private CustomProgressDialog progressDialog = null;
    private NetInterface mNetObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Created once and reused for each login attempt.
        progressDialog = CustomProgressDialog.createDialog(this);

        ((TextView) findViewById(R.id.layout_name)).setText(getResources().getString(R.string.login_str));
        login_account = (EditText) findViewById(R.id.login_account);
        login_password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.return_bt).setOnClickListener(this);

        // mHandler is a field, so it already exists when onCreate passes it here.
        mNetObj = new NetInterface(mHandler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            /** 登录*/
            case R.id.login_btn:
                // The raw text is compared with "", so a field holding only spaces passes this
                // check.
                if (login_account.getText().toString().equals("") || login_password.getText().toString().equals("")) {
                    Toast.makeText(this, R.string.riempire_tutto_str, Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.setMessage(getResources().getString(R.string.str_yanzheng_sys));
                    progressDialog.show();
                    Map<String, String> para = new HashMap<String, String>();
                    para.put("account", login_account.getText().toString());
                    // Only the output of Encrypt.getMD5 is put in the request; the password as
                    // typed is not sent.
                    para.put("password", Encrypt.getMD5(login_password.getText().toString()));//加密
                    mNetObj.Common(202, para);
                }
                break;
            /** 找回密碼*/
            case R.id.forget_password:
                startActivity(new Intent(this, Find_password.class));
                break;
            case R.id.return_bt:
                finish();
                break;
            default:
                break;
        }
    }

    /** HANDLER*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any reply, success or failure, ends the wait.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 202: {
                    JSONObject recRoot = (JSONObject) msg.obj;
                    int result = JsonGet.getInt(recRoot, "result");
                    if (result > 0) {
                        SysApp.getMe().getUserInfo().UID = JsonGet.getInt(recRoot, "UID");
                        SysApp.getMe().getUserInfo().type = JsonGet.getInt(recRoot, "type");
                        // The config keeps these values beyond this activity; "user_id" holds the
                        // same number as "UID".
                        SysApp.getMe().getConfig().saveData("UID", SysApp.getMe().getUserInfo().UID);
                        SysApp.getMe().getConfig().saveData("type", SysApp.getMe().getUserInfo().type);
                        SysApp.getMe().getConfig().saveData("email", JsonGet.getStr(recRoot, "email"));
                        SysApp.getMe().getConfig().saveData("phone", JsonGet.getStr(recRoot, "phone"));
                        SysApp.getMe().getConfig().saveData("user_id", SysApp.getMe().getUserInfo().UID); /** 存储用户号，不存密码*/
                        // An account with no email is sent to BindemailboxActivity instead of the
                        // main screen.
                        if (JsonGet.getStr(recRoot, "email").equals("")) {
                            startActivity(new Intent(NewLoginAvtivity.this, BindemailboxActivity.class));
                        } else {
                            startActivity(new Intent(NewLoginAvtivity.this, MainActivity.class));
                        }
                        // Closing the login screen keeps it out of the back stack behind the next
                        // screen.
                        finish();
                    } else {
                        // Zero or less is a server error code; the fields keep their text so the
                        // user can try again.
                        ShowError.error(NewLoginAvtivity.this, result);
                    }
                    break;
                }
                case 20095: {
                    Toast.makeText(NewLoginAvtivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20096: {
                    Toast.makeText(NewLoginAvtivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20097: {
                    Toast.makeText(NewLoginAvtivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20098: {
                    Toast.makeText(NewLoginAvtivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
