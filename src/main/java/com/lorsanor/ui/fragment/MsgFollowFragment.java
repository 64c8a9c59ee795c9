/*
 * Lists the users being followed and opens a profile when one is tapped. onCreateView inflates the
 * list and calls query, which calls FollowService.get on a worker thread and posts the result as
 * 4004 to the instance handler. The handler builds a FollowAdapter and attaches the click
 * listener. The list is kept in a static field so getData can return it. Coming back from the
 * profile screen with result code 0 loads the list again.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.FollowService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.adapter.FollowAdapter;
import com.lorsanor.utils.Logger;

import java.util.List;

/**
 * 消息 --> 关注 Fragment
 *
 */
@SuppressLint("HandlerLeak")
public class MsgFollowFragment extends Fragment{
	
	private static final String TAG = "MsgFollowFragment";
	
	/**
	 * This is static so getData works without an instance; each non-empty load replaces it.
	 */
	private static List<UserInfo> data;
	
	private FollowService followService;
	private FollowAdapter adapter;
	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_msg_follow, container, false);
		listView = (ListView) root.findViewById(R.id.msg_follow_list);
		
		query();
		
		return root;
	}
	
	/**
	 * 处理查询结果
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler(){
		// This runs on the main thread, because the handler is created during fragment
		// construction.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4004:	//查询关注
				data = (List<UserInfo>) msg.obj;
				adapter = new FollowAdapter(getActivity(), listView, data);
				adapter.setFirstEnter(true);
				listView.setAdapter(adapter);
				
				// Each load sets the listener again, and the new one replaces the previous one.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						
						Bundle data = new Bundle();
						// Only the row position and src 3 are passed, so the profile screen gets
						// an index into the loaded list rather than a user object.
						data.putInt("idx", position);
						data.putInt("src", 3);
						Intent intent = new Intent(getActivity(), ProfileInfoActivity.class);
						intent.putExtras(data);
						startActivityForResult(intent, 0);
					}
				});
				
				break;
			default:
				break;
			}
		};
	};
	
	public void query(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					followService = new FollowService(getActivity());
					data = followService.get();
					// An empty or null result posts nothing and leaves the previous list on
					// screen.
					if (null != data && data.size() > 0) {
						handler.sendMessage(handler.obtainMessage(4004, data));
					}
				} catch (Exception e) {
					Logger.e(TAG, "query follow fail.", e);
				}
			}
		}).start();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && resultCode == 0){
			// Result code 0 is RESULT_CANCELED, so a plain back press from the profile also
			// reloads.
			query();
		}
	}
	
	public static List<UserInfo> getData() {
		return data;
	}
}
