/*
 * Shows the contact list under messages and opens a chat when a contact is tapped. onCreate builds
 * the handler, and onCreateView inflates the list and calls query. query loads contacts on a
 * worker thread and posts them back as message 4001, and MyHandler then installs a new
 * MsgContactAdapter. All state is static so the static query can be called without an instance,
 * but it relies on onCreate and onCreateView having already set handler and listView.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.lorsanor.domain.Contact;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.adapter.MsgContactAdapter;
import com.lorsanor.utils.Logger;

import java.util.List;

/**
 * 消息 --> 联系人 Fragment
 * 
 */
@SuppressLint("HandlerLeak")
public class MsgContactFragment extends Fragment{
	
	static final String TAG = "MsgContactFragment";
	
	/**
	 * Static state is written by the worker thread in query and read on the main thread by
	 * MyHandler; it holds the last loaded list.
	 */
	private static List<Contact> data;
	private static MsgService msgService;
	private static MsgContactAdapter adapter;
	private static ListView listView;
	/**
	 * This is public so other code can post 4001 or 4006 to it; each onCreate replaces it.
	 */
	public static Handler handler;
	
	public MsgContactFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must exist before query runs, because the worker posts its result through it.
		handler = new MyHandler(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View root = inflater.inflate(R.layout.fragment_msg_list, container, false);
		listView = (ListView) root.findViewById(R.id.msg_info_list);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// If a contact has no user object, the chat screen receives an empty avatar and
				// identity 0.
				Contact item = (Contact) parent.getItemAtPosition(position);
				Bundle data = new Bundle();
				data.putInt("contactId", item.getUserId());
				String contactAvatar = "";
				int contactIdentity = 0;
				if (null != item.getUser()) {
					contactAvatar = item.getUser().getAvatar();
					contactIdentity = item.getUser().getIdentity();
				}
				data.putString("contactAvatar", contactAvatar);
				data.putInt("contactIdentity", contactIdentity);
				
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtras(data);
				// Request code 0 is what onActivityResult checks before reloading.
				startActivityForResult(intent , 0);
			}
		});
		
		// refresh=true is passed straight to MsgService.getContact on the first load.
		query(getActivity(), true);
		
		return root;
	}
	
	/**
	 * Each call creates a new MsgService and a new thread. A null or empty result posts nothing,
	 * so the list keeps its current adapter, and any exception is only logged.
	 */
	public static void query(final Context context,final boolean refresh){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					msgService = new MsgService(context);
					data = msgService.getContact(refresh);
					if (null != data && data.size() > 0) {
						handler.sendMessage(handler.obtainMessage(4001, data));
					}
				} catch (Exception e) {
					Logger.e(TAG, "get contact fail.", e);
				}
			}
		}).start();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 0 equals Activity.RESULT_CANCELED, which is also what the back button
		// returns, so an ordinary return from the chat reloads the list.
		if(requestCode == 0 && resultCode == 0){
			query(getActivity(), true);
		}
	}
	
	/**
	 * 在这里定义静态自定义消息处理
	 * 能达到动态加载数据刷新UI的目的
	 *
	 */
	public final static class MyHandler extends Handler{
		private Context context;
		public MyHandler(Context context) {
			this.context = context;
		}
		
		/**
		 * This runs on the thread whose Looper was current when the handler was built, which is
		 * the main thread for onCreate, so touching listView here is allowed.
		 */
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4001:	//查询消息列表  
				data = (List<Contact>) msg.obj;
				// A new adapter is built on every load and receives this handler.
				adapter = new MsgContactAdapter(context, listView, data,this);
				adapter.setFirstEnter(true);
				listView.setAdapter(adapter);
				break;
			case 4006:
				 // 4006 reloads with refresh=false, unlike the initial and post-chat loads.
				 query(context, false);
				break;
			default:
				break;
			}
		};
	}
}
