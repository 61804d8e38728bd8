/*
 * Lists every lock in SysApp's lock list and opens ShareLocksActivity for the tapped lock.
 * LockAdapter reads that list on each call, so the view follows changes made elsewhere once it is
 * notified. A receiver registered in onCreate and removed in onDestroy listens for the update
 * action that ShareLocksActivity sends after deleting a lock, and then redraws the list.
 */
package com.obtatra.klicslock.mylock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.data.LockObj;

/**
 * 点击 我的 中 锁管理 跳转到此界面,显示查看所有的锁
 */
public class SlocksActivity extends Activity {

	private ListView listView;

	/* adapter */
	private LockAdapter mLockAdapter;

	/**
	 * Must match the action string that ShareLocksActivity broadcasts after a lock is deleted.
	 */
	private final String ACTION_NAME = "com.obtatra.klicslock.update_lock";

	private TextView layout_name;
	private TextView no_Lock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_listlocks);

		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.have_lock));
		no_Lock = (TextView) this.findViewById(R.id.no_Lock);
		/* 得到列表 */
		listView = (ListView) this.findViewById(R.id.listView1);
		/* 自定义adapter */
		mLockAdapter = new LockAdapter(this);// 导入布局并赋值
		listView.setAdapter(mLockAdapter);// 为listView赋值并显示

		// The list shows the hint whenever it is empty, also after a refresh.
		listView.setEmptyView(no_Lock);
		// Also shows the hint directly when SysApp holds no locks at start.
		if (SysApp.getMe().getLockObjs().size() <= 0) {
			no_Lock.setVisibility(View.VISIBLE);
		}

		// Stays registered for the activity's lifetime; onDestroy unregisters it.
		registerBroadcastReceiver();
	}

	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 广播接收者 更新界面
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Only the update action triggers a redraw. The adapter re-reads SysApp's list, so nothing
		// is copied here.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断广播是用来做什么的
			if (intent.getAction().equals(ACTION_NAME)) {

				// 更新界面开始

				mLockAdapter.notifyDataSetChanged();
			}
		}
	};

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			this.finish();
			break;
		}
	}

	/**
	 * 列表 item holder,用于检索item view.
	 */
	public final class ListItemHolder {
		public TextView text1;
		public TextView text2;
	}

	/**
	 * 自定义LockAdapter.
	 */
	public class LockAdapter extends BaseAdapter {

		/* 用于布局放大 */
		private LayoutInflater mInflater;

		/**
		 * Construct the Adapter
		 * 
		 * @param context
		 */
		public LockAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count and rows come straight from SysApp's list, so a redraw reflects whatever
			// that list holds at the time.
			return SysApp.getMe().getLockObjs().size();
		}

		@Override
		public Object getItem(final int position) {
			Object o = null;
			// A position past the end returns null.
			if (position < SysApp.getMe().getLockObjs().size()) {
				o = SysApp.getMe().getLockObjs().get(position);
			}
			return o;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 视图赋值
			ListItemHolder holder;
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater
						.inflate(R.layout.view_listlocks_item, null);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.lock_name);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			// 显示锁名
			holder.text1.setText(SysApp.getMe().getLockObjs().get(position).lock_name);
			convertView.setOnClickListener(new android.view.View.OnClickListener() {

						
				public void onClick(View v) {
					// Only locks with type 0 open the share screen. The position passed indexes
					// the same SysApp list that ShareLocksActivity reads. Any other type shows the
					// permission toast instead.
					if(SysApp.getMe().getLockObjs().get(position).type==0)
					{	
						 Intent i=new Intent(SlocksActivity.this,ShareLocksActivity.class);
						i.putExtra("position", position);
						  startActivity(i);
					}
					else
					{//权限不足
						Toast.makeText(SlocksActivity.this,
								R.string.error_2527_str, Toast.LENGTH_SHORT)
								.show();
					}

				}
			});

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销广播
		 if (mBroadcastReceiver != null
		 ) {
			 unregisterReceiver(mBroadcastReceiver);
		 }

	}

}
