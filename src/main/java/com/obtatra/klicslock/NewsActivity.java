/*
 * Shows the user's record list in pages of 20, each fetched on a background thread and handed back
 * to mHandler. onCreate wires up the list, its footer and the scroll listener, then asks for the
 * first page at offset 0. Each 218 reply appends its records to the static mRecordArray, which
 * KeyAdapter reads for both its count and its rows; a page shorter than 20 removes the footer.
 * When scrolling stops on the footer, onScrollStateChanged sets loading and posts message 2, which
 * moves offset to count and requests the next page.
 */
package com.obtatra.klicslock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.popup.CustomProgressDialog;
import com.obtatra.klicslock.utils.ComUtils;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.ShowError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity implements AbsListView.OnScrollListener {

    private ListView listView;
    private View moreView;// 加载更多的View
    private KeyAdapter mKeyAdapter;
    /**
     * Position of the last visible row, set by onScroll and compared with count to tell when the
     * footer is in view.
     */
    private int lastItem;
    /**
     * Start index sent with the next request; 0 makes the reply replace mRecordArray instead of
     * appending to it.
     */
    private int offset = 0;
    /**
     * Number of records loaded, which is also the footer's position in the list; while it is 0,
     * scrolling never triggers a load.
     */
    private int count = 0;
    /**
     * Set when a scroll triggers a load, so that further idle scrolls cannot request more pages
     * until the handler gets a reply.
     */
    private boolean loading = false;
    private NetInterface mNetObj;
    private TextView layout_name, no_message;
    /**
     * Static, so it outlives this activity; a new activity starts at offset 0, and its first reply
     * replaces whatever the array held.
     */
    public static JSONArray mRecordArray = new JSONArray();
    private CustomProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newslist);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mNetObj = new NetInterface(mHandler);
        moreView = getLayoutInflater().inflate(R.layout.view_load, null);
        layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText(getResources().getString(R.string.news_record));
        no_message = (TextView) findViewById(R.id.no_message);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setEmptyView(no_message);
        mKeyAdapter = new KeyAdapter(this);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listView.addFooterView(moreView);// 设置列表底部视图
        listView.setAdapter(mKeyAdapter);
        listView.setOnScrollListener(this);
        // First page: offset is still 0 here.
        getNews();
    }



    /**
     * Builds the request from the user's UID, the current offset and a limit of 20, and sends it
     * on a new thread so the network call stays off the UI thread. offset is read when run
     * executes, so it must already be set when this is called.
     */
    private void getNews() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> datas = new HashMap<String, String>();
                datas.put("user_id",
                        String.valueOf(SysApp.getMe().getUserInfo().UID));
                datas.put("offset", "" + offset);
                datas.put("limit", "" + 20);
                mNetObj.Common(218, datas);
            }
        }).start();
    }

    /**
     * Created while the activity is being built, so its messages run on the main thread and may
     * touch the list and toasts.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every reply ends the pending page request.
            if (msg.what != 2) loading = false;
            try {
                JSONArray recData;
                switch (msg.what) {
                    case 2:
                        // Pages hold 20 records. The next page starts after the records shown, so
                        // with 20 shown offset 20 asks for records 20 to 39, and a failed request
                        // asks for the same page again.
                        offset = count;
                        getNews();
                        break;
                    case 20095:
                        Toast.makeText(NewsActivity.this,
                                R.string.str_error_network, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 20098:
                        Toast.makeText(NewsActivity.this,
                                R.string.str_error_net_url, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 20097:
                        Toast.makeText(NewsActivity.this,
                                R.string.str_error_net_io, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 20096:
                        Toast.makeText(NewsActivity.this,
                                R.string.str_error_net_submit,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 218:
                        // The reply arrives as a JSONObject in msg.obj; a positive result means
                        // success, and anything else goes to ShowError.
                        JSONObject recRoot = (JSONObject) msg.obj;
                        int res = JsonGet.getInt(recRoot, "result");
                        if (res > 0) {
                            recData = recRoot.getJSONArray("infos");
                            // Offset 0 marks the first page, so records left in the static array
                            // from an earlier visit are dropped before appending.
                            if (offset == 0)
                                mRecordArray = new JSONArray();
                            for (int i = 0; i < recData.length(); i++) {
                                mRecordArray.put(recData.getJSONObject(i));
                            }
                            // A short page means there is nothing more to load. With 7 records the
                            // footer goes, so lastItem can never again equal count.
                            if (recData.length() < 20) {
                                listView.removeFooterView(moreView);
                            }
                            // count only moves when records arrived. Two full pages give count 40,
                            // so the next load asks from offset 40.
                            if (recData.length() > 0) {
                                // Hidden until the next scroll-triggered load makes it visible
                                // again.
                                moreView.setVisibility(View.GONE);
                                count = mKeyAdapter.getCount();
                            }
                            mKeyAdapter.notifyDataSetChanged();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            ShowError.error(NewsActivity.this, res);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(NewsActivity.this,
                        R.string.str_error_data_format, Toast.LENGTH_SHORT)
                        .show();
            } catch (JSONException e) {
                e.printStackTrace();
                listView.removeFooterView(moreView);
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

    /**
     * Reads the static mRecordArray directly, so any change to that array must be followed by
     * notifyDataSetChanged.
     */
    public class KeyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;// 动态布局映射

        public KeyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mRecordArray.length();
        }

        /**
         * Every row reports id 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int index) {
            // Returns null for an index past the end, or when the element cannot be read.
            Object tmp = null;
            if (index < mRecordArray.length())
                try {
                    tmp = mRecordArray.get(index);
                } catch (JSONException e) {
                }
            return tmp;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // 自定义视图
            ListItemHolder holder = null;
            // A fresh row view is inflated only when the list has none to recycle; its TextViews
            // are cached in a holder tag so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ListItemHolder();
                // 获取list_item布局文件的视图
                convertView = mInflater.inflate(R.layout.listiten_news, null);

                holder.text1 = (TextView) convertView
                        .findViewById(R.id.news_tile);
                holder.text2 = (TextView) convertView
                        .findViewById(R.id.news_details);
                holder.text3 = (TextView) convertView
                        .findViewById(R.id.news_time);

                // 控件缓存到convertView
                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }

            // Any missing or mistyped field ends the filling of this row without raising an error.
            try {
                String news_name = "";
                int type = ((JSONObject) mRecordArray.get(position))
                        .getInt("type");
                // Only type 1 has a title (delete_news); every other type gets an empty title.
                switch (type) {
                    case 1:
                        news_name = getResources().getString(
                                R.string.delete_news);
                        break;
                    default:
                        break;
                }
                holder.text1.setText(news_name);
                String lock_name = ((JSONObject) mRecordArray.get(position))
                        .getString("lock_name");
                // The lock name is inserted into the delete_information template.
                lock_name = String.format(
                        getResources().getString(R.string.delete_information),
                        lock_name);
                holder.text2.setText(lock_name);
                String mtime = ((JSONObject) mRecordArray.get(position))
                        .getString("time");
                try {
                    // The time field holds seconds and is multiplied to milliseconds, so
                    // "1500000000" becomes 1500000000000 ms; a value that is not a number leaves
                    // the time blank.
                    mtime = ComUtils.transformDate(Long.parseLong(mtime) * 1000);
                    holder.text3.setText(mtime);
                } catch (Exception e) {
                    holder.text3.setText("");
                }
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    public final class ListItemHolder {
        public TextView text1;
        public TextView text2;
        public TextView text3;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Index of the last visible row. With count 20 the list holds rows 0 to 19 and the footer
        // at 20, so firstVisibleItem 12 with 9 visible rows gives 20, which equals count.
        lastItem = firstVisibleItem + visibleItemCount - 1;// 减1是因为上面加了个加载更多的页脚
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Before the first page arrives there is no footer position to match, so nothing loads.
        if (count == 0)
            return;
        // Loads only when scrolling stops with the footer as the last visible row and no page is
        // pending. Once the footer is removed, no position equals count, so paging stops for good.
        if (!loading && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loading = true;
            moreView.setVisibility(View.VISIBLE);
            // The load is posted through the handler instead of calling getNews directly, so the
            // offset update happens in message 2 on the main thread.
            mHandler.sendEmptyMessage(2);
        }
    }
}
