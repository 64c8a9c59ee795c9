/*
 * Shows recommended users in a three-column grid and opens a user's profile when a cell is tapped.
 * queryByThread runs query on a new thread, and query posts a non-empty result to the handler as
 * message 2000. The handler trims the list, builds a LuckyAdapter, and attaches the adapter and
 * the item-click listener to the grid. Pull-to-refresh calls query directly, and the adapter's
 * footer view calls back into onClick to load again.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.LuckyService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.RefreshableView;
import com.lorsanor.ui.adapter.LuckyAdapter;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 幸运推荐用户网格视图
 * 
 */
@SuppressLint("HandlerLeak")
public class LuckyFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "LuckyFragment";
	private GridView gridview;
	/**
	 * Static, so the last loaded list and adapter outlive this fragment instance and are shared by
	 * every instance; getData returns this full, untrimmed list.
	 */
	private static ArrayList<UserInfo> data;
	private static LuckyAdapter adapter;
	private RefreshableView refreshableView;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2000:
				data = (ArrayList<UserInfo>) msg.obj;
				ArrayList<UserInfo> ltmp = (ArrayList<UserInfo>) data.clone();
				// 去掉不足一整行(3个)的尾部数据，再补两个空位给底部视图
				int len = ltmp.size(), mod = len % 3;
				// Only whole rows of three are kept, then two null slots are added for the footer
				// cells. For example, 8 users gives mod 2, so indices 7 and 6 are removed, leaving
				// 6 users plus 2 nulls, 8 entries in all. Removing len - 1 first makes len - 2 the
				// new last index.
				if (mod == 2) {
					ltmp.remove(len - 1);
					ltmp.remove(len - 2);
				} else if (mod == 1) {
					ltmp.remove(len - 1);
				}
				ltmp.add(null);
				ltmp.add(null);
				// The adapter is rebuilt on every load rather than updated, so each refresh
				// replaces both the adapter and the click listener.
				adapter = new LuckyAdapter(getActivity(), ltmp, gridview);
				adapter.setOnFooterViewClickListener(LuckyFragment.this);
				adapter.setFirstEnter(true);
				gridview.setAdapter(adapter);
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Bundle data = new Bundle();
						// Trimming only drops items from the end, so the grid position is also a
						// valid index into the full list in data.
						data.putInt("idx", arg2);
						data.putInt("src", 0);
						Intent intent = new Intent(getActivity(),
								ProfileInfoActivity.class);
						intent.putExtras(data);
						startActivity(intent);
					}
				});
				break;
				
			default:
				break;	
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_lucky, container, false);
		gridview = (GridView) v.findViewById(R.id.lucky_gridview);
		queryByThread();
		refreshableView = (RefreshableView) v
				.findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					public void onRefresh() {
						query();
						refreshableView.finishRefreshing();
					}
				}, 1110);
		return v;
	}

	/**
	 * A null or empty result sends no message, so the grid keeps whatever it showed before.
	 * Failures are only logged.
	 */
	private void query() {
		try {
			List<UserInfo> data = LuckyService.getLucky(getActivity());
			if (data != null && data.size() > 0) {
				
				handler.sendMessage(handler.obtainMessage(2000, data));
			}
		} catch (Exception e) {
			Logger.e(TAG, "query lucky fail.", e);
		}
	}

	private void queryByThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				query();
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.cancelAllTasks();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lucky_btn_new:
			// The adapter exists only after a first load has succeeded, so this button loads again
			// only once a grid has already been shown.
			if (adapter != null) {
				queryByThread();
			}
			break;
		default:
			break;
		}
	}

	public static List<UserInfo> getData() {
		return data;
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LuckyFragment");
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LuckyFragment");
	}

}
