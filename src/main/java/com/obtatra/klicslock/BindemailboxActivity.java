/*
 * Lets a signed-in user attach an email address to their account. The submit listener checks the
 * field and posts mBindemailbox to mHandler, which sends the user's UID and the typed email
 * through NetInterface under code 229. NetInterface is given the same mHandler, and the 229 branch
 * of handleMessage reads the JSON reply. On success it saves the email and opens MainActivity;
 * otherwise it shows an error toast.
 */
package com.obtatra.klicslock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;
import com.obtatra.klicslock.utils.Validate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindemailboxActivity extends AppCompatActivity {

    private TextView layoutname;

    private EditText emailname;
    private Button submit;
    private NetInterface mNetObj;

    /**
     * Only the return_bt id has an action, which closes this screen; any other view id is ignored.
     */
    public void ButtonClick(View v)
    {
        switch ( v.getId() ) {
            case R.id.return_bt: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindemailbox);

        emailname = (EditText) findViewById( R.id.emailname);
        layoutname = (TextView)findViewById(R.id.layout_name);
        layoutname.setText(getResources().getString(R.string.bindemailbox));

        // mHandler is a field initializer, so it already exists when NetInterface receives it
        // here; its handleMessage handles codes 229 and 20095 to 20098.
        mNetObj = new NetInterface(mHandler);

        submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three outcomes: an empty field shows the fill-all message, text that passes
                // Validate.isEmail queues the bind request, and anything else shows the
                // invalid-email message.
                if (emailname.getText().toString().equals("")) {
                    Toast.makeText(BindemailboxActivity.this, R.string.riempire_tutto_str,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (Validate.isEmail(emailname.getText().toString()))
                {

                    // Posting makes mBindemailbox run later on mHandler's thread rather than
                    // inside this click call.
                    mHandler.post(mBindemailbox);
                }
                else
                {
                    Toast.makeText(BindemailboxActivity.this, R.string.import_correct_email, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

    }

    /**
     * Code 229 carries a JSONObject for the bind request; codes 20095 to 20098 each only show
     * their own network error string.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 229:
                {

                    JSONObject recRoot = (JSONObject)msg.obj;

                    try {
                        int result = JsonGet.getInt(recRoot, "result");
                        // A positive result means the bind succeeded; zero or negative values are
                        // passed unchanged to ShowError.error.
                        if ( result > 0 ) {
                            JsonGet.getStr(recRoot, "email");
                            // The saved address is read from the text field when the reply is
                            // handled, not from the reply, so it is whatever the field holds at
                            // that moment.
                            SysApp.getMe().getConfig().saveData("email", emailname.getText().toString());
                            Toast.makeText(BindemailboxActivity.this, R.string.bindemailboxcg, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(BindemailboxActivity.this,MainActivity.class);
                            // MainActivity is started on top; this activity is not finished here.
                            BindemailboxActivity.this.startActivity(intent);

                        } else {
                            ShowError.error(BindemailboxActivity.this, result);
                        }
                    } catch (NumberFormatException e) {
                        // Only a NumberFormatException from reading result is caught and reported
                        // as a data-format error.
                        Toast.makeText(BindemailboxActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case 20095: {
                    Toast.makeText(BindemailboxActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20096: {
                    Toast.makeText(BindemailboxActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20097: {
                    Toast.makeText(BindemailboxActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 20098: {
                    Toast.makeText(BindemailboxActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Builds the request from the global user's UID as a decimal string and the current field
     * text, then sends it under code 229, which pairs with the 229 branch of mHandler.
     */
    Runnable mBindemailbox = new Runnable() {
        public void run() {
            Map<String, String> para = new HashMap<String, String>();

            para.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            para.put("email", emailname.getText().toString());

            mNetObj.Common(229, para);

        }
    };

}
