/*
 * Shows system notification messages in a list that can show a checkbox on each row. onCreate
 * creates MyHandler, and onCreateView calls query. query fetches SysMsg items through
 * SysMsgService on a worker thread and posts them as 4000. MyHandler wraps them in the inner
 * ListViewAdapter. The public chkShow flag is read each time a row is drawn, so changing it shows
 * up only when the list redraws.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.SysMsg;
import com.lorsanor.service.SysMsgService;

import java.util.List;

/**
 * 消息 --> 通知 Fragment
 *
 */
@SuppressLint("HandlerLeak")
public class MsgNotifyFragment extends Fragment{
	
	static final String TAG = "MsgNotifyFragment";
	
	private ListView listView;
	private ListViewAdapter listViewAdapter;
	
	private SysMsgService sysMsgService;
	
	/**
	 * When this is true, each row's checkbox is visible; otherwise the checkbox is GONE and takes
	 * no space.
	 */
	public boolean chkShow = false;
	
	public Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// This is created after super.onCreate but before onCreateView calls query, which posts
		// through it.
		handler = new MyHandler(getActivity());
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view  = inflater.inflate(R.layout.fragment_msg_notify, container, false);
		
		/**
		 * 获取系统消息
		 */
		listView = (ListView) view.findViewById(R.id.msg_notify_list);
		
		query();
		
		return view;
	}
	
	/**
	 * Each call starts a new thread and a new SysMsgService. Exceptions are printed and nothing is
	 * posted, so the list keeps what it showed before.
	 */
	public void query(){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					sysMsgService = new SysMsgService(getActivity());
					
					List<SysMsg> data = sysMsgService.get();
					
					if (null != data && data.size() > 0) {
						handler.sendMessage(handler.obtainMessage(4000, data));
					}else{
						// No message is posted here, so an earlier adapter stays in place.
						System.out.println("sysmsg without data .........");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * This is an inner class, so it writes the enclosing fragment's listView and listViewAdapter
	 * directly.
	 */
	@SuppressLint("HandlerLeak")
	public final class MyHandler extends Handler{
		private Context context;
		
		public MyHandler(Context context) {
			this.context = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4000: {
				List<SysMsg> list = (List<SysMsg>) msg.obj;
				// Every load replaces the adapter instead of updating the old one.
				listViewAdapter = new ListViewAdapter(context, list);
				listView.setAdapter(listViewAdapter);
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * This adapter reads the list it was given and the fragment's chkShow flag.
	 */
	class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<SysMsg> listItems;

		/**
		 * The holder caches the two text views so recycled rows skip findViewById.
		 */
		public final class ListItemView {
			public TextView tvInfo;
			public TextView tvDate;
		}

		public ListViewAdapter(Context context, List<SysMsg> listItems) {
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			// This assumes a non-null list; the handler only passes lists with at least one item.
			return listItems.size();
		}

		@Override
		public SysMsg getItem(int position) {
			// An index past the end gives null instead of throwing.
			return (null != listItems && listItems.size() > position)? listItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			// A null convertView means a fresh row, so it is inflated and a holder is attached;
			// otherwise the holder is read back from the tag.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.list_item_msg_notify, null);
				listItemView.tvInfo = (TextView) convertView.findViewById(R.id.msg_notify_item_tv_info);
				listItemView.tvDate = (TextView) convertView.findViewById(R.id.msg_notify_item_tv_date);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			
			listItemView.tvInfo.setText(listItems.get(position).getContent());
			String sendTime = listItems.get(position).getSendTime();
			// Everything from the last colon onward is cut off, so a time ending in "10:05:30"
			// shows as "10:05". The text must contain a colon, because lastIndexOf returns -1
			// otherwise and substring then throws.
			listItemView.tvDate.setText(sendTime.substring(0, sendTime.lastIndexOf(":")));
			
			// The checkbox is looked up again on every draw rather than kept in the holder.
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.msg_item_chk);
			if (chkShow) {
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}
}
