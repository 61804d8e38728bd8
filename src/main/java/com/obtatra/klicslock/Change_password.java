/*
 * Changes the password of an email-type account using a verification code. onCreate picks the
 * account name from the global user's type and stored config, then requests a code for it at once
 * on a background thread under code 221. When the user submits a 4-character code and matching
 * passwords, mChange_Password runs on mHandler and, only for type 5, sends the UID, email and
 * MD5-hashed code and password under code 223. mHandler closes the progress dialog for any
 * message, then reports the 221 or 223 result or a network error.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Change_password extends Activity implements View.OnClickListener {
    private LinearLayout return_bt;
    private TextView layout_name;
    private EditText changecode_num;
    private EditText changepassword;
    private EditText cf_changepassword;
    private Button changepassword_btn;
    /**
     * Created in onCreate and shown only by mChange_Password; mHandler dismisses it on every
     * message.
     */
    private CustomProgressDialog progressDialog = null;

    /**
     * Account name and stored user id chosen in onCreate; mChange_Password copies them into the
     * global user info before sending.
     */
    String logo_name= "";
    String logo_UIDs= "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        progressDialog = CustomProgressDialog.createDialog(this);

        layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.switch_mixing));
        changecode_num = (EditText) findViewById(R.id.changecode_num);
        changepassword = (EditText) findViewById(R.id.changepassword);
        cf_changepassword = (EditText) findViewById(R.id.cf_changepassword);
        changepassword_btn = (Button) findViewById(R.id.changepassword_btn);
        changepassword_btn.setOnClickListener(this);

        /**以下点击返回*/
        return_bt = (LinearLayout) findViewById(R.id.return_bt);
        return_bt.setOnClickListener(this);

        mNetObj = new NetInterface(mHandler);

        String logo_type ="";
        String logo_UID="";
        // Type 5 reads the saved email and user_id from config; types 1 to 4 use a fixed label
        // string, type 6 the saved phone, and any other type the generic account-name string. Only
        // type 5 fills logo_UID, so it stays empty otherwise.
        switch (SysApp.getMe().getUserInfo().type) {

            case 5: {
                logo_type = SysApp.getMe().getConfig().getData("email");
                logo_UID = SysApp.getMe().getConfig().getData("user_id");
                break;
            }
            case 1: {
                logo_type = getString(R.string.facebook_str);
                break;
            }

            case 2: {
                logo_type = getString(R.string.linkedin_str);
                break;
            }
            case 3: {
                logo_type = getString(R.string.wechat_str);
                break;
            }
            case 4: {
                logo_type = getString(R.string.twitter_str);
                break;
            }
            case 6: {
                logo_type = SysApp.getMe().getConfig().getData("phone");
                break;
            }
            default: {
                logo_type = getString(R.string.account_name);
                break;
            }
        }

        logo_name = logo_type;
        logo_UIDs = logo_UID;
        // A code is requested every time this screen opens, for whatever logo_name holds,
        // including types other than 5, for which mChange_Password later sends nothing.
        getcode(logo_name);  /** 获取验证码*/
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            /** 修改密碼*/
            case R.id.changepassword_btn:
                // Any empty field stops with the fill-all message. Otherwise the code must be
                // exactly 4 characters and both passwords equal, and the mismatch message covers
                // either failure; for example code "123" with matching passwords still shows the
                // mismatch message.
                if (changecode_num.getText().toString().equals("") || changepassword.getText().toString().equals("")
                        || cf_changepassword.getText().toString().equals(""))
                /** 檢查資料是否為空*/
                {
                    Toast.makeText(this, R.string.riempire_tutto_str, Toast.LENGTH_SHORT).show();
                } else {
                    if ((changecode_num.getText().toString().length() == 4) &&
                            changepassword.getText().toString().equals(cf_changepassword.getText().toString())) {
                        // Posted, so mChange_Password runs later on mHandler's thread.
                        mHandler.post(mChange_Password);
                    } else {
                        Toast.makeText(this, R.string.password_inconsistente_str, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.return_bt:
                finish();
                break;
            default:
                break;
        }
    }

    private NetInterface mNetObj;

    /**  HANDLER*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Dismissed before the switch, so any reply, including the network error codes, closes
            // the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 221: {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        int result = JsonGet.getInt(obj, "result");
                        // A positive result means the code request succeeded and nothing is shown;
                        // zero or negative goes to ShowError.error. Any exception while reading,
                        // not only number-format ones, becomes the data-format message.
                        if (result > 0) {
                        } else {
                            ShowError.error(Change_password.this, result);
                        }
                    } catch (Exception e) {
                        Toast.makeText(Change_password.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                /**修改密碼成功*/
                case 223: {
                    int result = JsonGet.getInt((JSONObject) msg.obj, "result");
                    if (result > 0) {
                        // Success shows a toast on the application context and keeps this screen
                        // open.
                        Toast.makeText(getApplication(),getResources().getString(R.string.xiugaisucessful),Toast.LENGTH_SHORT).show();
                    } else {
                        ShowError.error(Change_password.this, result);
                    }
                    break;
                }
                case 20095: {
                    Toast.makeText(Change_password.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20096: {
                    Toast.makeText(Change_password.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20097: {
                    Toast.makeText(Change_password.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20098: {
                    Toast.makeText(Change_password.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /** 修改密碼*/
    Runnable mChange_Password = new Runnable() {
        public void run() {
            // Only type 5 sends anything; for other types the click has no effect and no dialog
            // appears.
            if (SysApp.getMe().getUserInfo().type == 5) //郵箱帳號

            {
                progressDialog.setMessage(getResources().getString(R.string.str_login_sys));
                progressDialog.show();

                Map<String, String> para = new HashMap<String, String>();
                // These writes change the shared user info seen by other screens, not just this
                // request.
                SysApp.getMe().getUserInfo().account_email =logo_name;
                SysApp.getMe().getUserInfo().user_id =logo_UIDs;
                para.put("user_id",String.valueOf(SysApp.getMe().getUserInfo().UID));
                para.put("email", SysApp.getMe().getUserInfo().account_email);
                // The code and the new password are sent as digests from Encrypt.getMD5, not as
                // typed text.
                para.put("dcode", Encrypt.getMD5(changecode_num.getText().toString()));
                para.put("password", Encrypt.getMD5(changepassword.getText().toString()));//加密
                mNetObj.Common(223, para);
            }
        }

    };



    /** 獲取驗證碼*/
    private void getcode(final String account) {

        // A new thread is started for each call so Get_Code runs off the caller's thread; its
        // outcome is handled under code 221 in mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mNetObj.Get_Code(221, account);
            }
        }).start();

    }


}
