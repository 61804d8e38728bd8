/*
 * Fills the list from the mRecordJSONs array in the shared user info and has no copy of its own:
 * the handler writes to that array and KeyAdapter reads from it. onCreate starts request 252 at
 * offset 0. Each reply with a positive result adds its infos entries to the array and refreshes
 * the adapter, so rows appear page by page. Network failures show a toast, and a result of zero or
 * less is passed to ShowError.
 */
package com.obtatra.klicslock.mylock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.utils.ComUtils;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the openings of the user's locks, newest first. Pages of 20 are requested one after the
 * other until a shorter page arrives.
 */
public class RecordActivity extends Activity {

    private ListView listView;
    private KeyAdapter mKeyAdapter;
    /**
     * Index of the first record of the next page: 0 for the first, then 20, 40 and so on.
     */
    private int offset = 0;
    private NetInterface mNetObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newslist);
        // Replies come back to mHandler, tagged with the request code as msg.what.
        mNetObj = new NetInterface(mHandler);
        ((TextView) findViewById(R.id.layout_name)).setText(getResources().getString(R.string.unlock_record));
        TextView no_message = (TextView) findViewById(R.id.no_message);
        no_message.setText(R.string.no_record);
        listView = (ListView) findViewById(R.id.listView1);
        // The no_message view is shown while the adapter's count is zero.
        listView.setEmptyView(no_message);
        mKeyAdapter = new KeyAdapter(this);
        listView.setAdapter(mKeyAdapter);
        getRecords();
    }

    private void getRecords() {
        Map<String, String> datas = new HashMap<String, String>();
        datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
        datas.put("offset", "" + offset);
        datas.put("limit", "" + 20);
        // The request runs in the background; its reply arrives as message 252.
        mNetObj.Common(252, datas);
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 20095:
                        Toast.makeText(RecordActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                        break;
                    case 20098:
                        Toast.makeText(RecordActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                        break;
                    case 20097:
                        Toast.makeText(RecordActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                        break;
                    case 20096:
                        Toast.makeText(RecordActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                        break;
                    case 252:
                        JSONObject recRoot = (JSONObject) msg.obj;
                        int res = JsonGet.getInt(recRoot, "result");
                        if (res > 0) {
                            JSONArray recData = recRoot.getJSONArray("infos");
                            // Only the first page replaces the shared array, so a fresh screen
                            // starts from an empty list; later pages append to it.
                            if (offset == 0)
                                SysApp.getMe().getUserInfo().mRecordJSONs = new JSONArray();
                            for (int i = 0; i < recData.length(); i++) {
                                SysApp.getMe().getUserInfo().mRecordJSONs.put(recData.getJSONObject(i));
                            }
                            mKeyAdapter.notifyDataSetChanged();
                            // A full page may have more behind it.
                            if (recData.length() == 20) {
                                // For example, a reply of 20 entries at offset 0 asks for offset
                                // 20, and a reply of 7 entries ends the fetching.
                                offset = offset + 20;
                                getRecords();
                            }
                        } else {
                            // A result of zero or less is a server error code for ShowError to
                            // show.
                            ShowError.error(RecordActivity.this, res);
                        }
                        break;
                }
            } catch (JSONException e) {
                // A reply without infos, or with an entry that is not an object, stops here;
                // entries already appended stay in the list.
                e.printStackTrace();
            }
        }
    };

    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.return_bt:
                finish();
                break;
            default:
                break;
        }
    }

    public class KeyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public KeyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Counts the shared array, so the count grows as pages arrive.
            return SysApp.getMe().getUserInfo().mRecordJSONs.length();
        }

        public long getItemId(int arg0) {
            // Rows have no ids of their own; positions are used instead.
            return 0;
        }

        @Override
        public Object getItem(int index) {
            return SysApp.getMe().getUserInfo().mRecordJSONs.opt(index);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.listiten_news, null);
            try {
                // time is multiplied by 1000 before ComUtils.transformDate, so it is taken as
                // seconds. A record that lacks one of the three fields throws partway, and the row
                // keeps whatever text the recycled view already held.
                JSONObject record = SysApp.getMe().getUserInfo().mRecordJSONs.getJSONObject(position);
                ((TextView) convertView.findViewById(R.id.news_tile)).setText(record.getString("lock_name"));
                ((TextView) convertView.findViewById(R.id.news_details)).setText(record.getString("user"));
                ((TextView) convertView.findViewById(R.id.news_time)).setText(ComUtils.transformDate(record.getLong("time") * 1000));
            } catch (JSONException e) {
            }
            return convertView;
        }
    }
}
