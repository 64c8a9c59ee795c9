/*
 * Backs the search result list and its paging. The constructor copies the first page, so later
 * appends never touch the caller's list. When onScroll sees the last row and the fragment reports
 * another page, it adds the footer and calls fragment.query(false). refreshData appends the next
 * page and removes the footer, and no further request starts while the footer is attached. Each
 * row's hello button reads the user id from its tag and sends the greeting on a new thread,
 * reporting back through the handler.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.fragment.SearchFragment;
import com.lorsanor.utils.DensityUtils;
import com.lorsanor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 真爱搜索结果列表。滑到最后一项时显示底部视图并加载下一页，每行可以打招呼。
 */
public class SearchAdapter extends CustBaseAdapter {

	private static final String TAG = "SearchAdapter";

	private SearchFragment fragment;
	private Context context;
	private ListView listView;
	private LayoutInflater mInflater;
	private List<UserInfo> data;
	private View footer;
	private Handler handler;

	public SearchAdapter(SearchFragment fragment, ListView listView,
			List<UserInfo> page, View footer, Handler handler) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.listView = listView;
		this.data = new ArrayList<UserInfo>(page);
		this.footer = footer;
		// 底部视图是对着页面容器解析的，加入列表前换成列表的布局参数
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		this.handler = handler;
		mInflater = LayoutInflater.from(context);
		imageSize = DensityUtils.dip2px(context, 60);
		listView.setOnScrollListener(this);
	}

	/**
	 * 追加一页数据，并收起底部的“加载中”视图
	 */
	public void refreshData(List<UserInfo> page) {
		// Removing the footer first reopens the paging guard in onScroll, which starts a request
		// only while no footer is attached.
		listView.removeFooterView(footer);
		data.addAll(page);
		isFirstEnter = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataWrapper wrapper;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_search, parent, false);
			wrapper = new DataWrapper();
			wrapper.ivAvatar = (ImageView) convertView.findViewById(R.id.search_img_avatar);
			wrapper.tvNickname = (TextView) convertView.findViewById(R.id.search_tv_nickname);
			wrapper.tvInfo = (TextView) convertView.findViewById(R.id.search_tv_info);
			wrapper.btnHello = (Button) convertView.findViewById(R.id.search_btn_hello);
			// The listener is attached once per inflated row; the user it acts on comes from the
			// button tag, which is reset on every bind.
			wrapper.btnHello.setOnClickListener(helloClick);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		UserInfo user = data.get(position);
		wrapper.tvNickname.setText(user.getNickname());
		wrapper.tvInfo.setText(getShortInfo(context, user));
		// The id must stay an Integer in the tag, because helloClick casts it back to Integer.
		wrapper.btnHello.setTag(user.getUserId());

		bindAvatar(wrapper.ivAvatar, user);
		return convertView;
	}

	/**
	 * 打招呼：在后台发送，结果以 2103 消息(obj 为 Boolean)交给搜索页
	 */
	View.OnClickListener helloClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int userId = (Integer) v.getTag();
			// MsgService.sayHi runs off the UI thread, and the handler delivers the result on its
			// own looper's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean ret = false;
					try {
						ret = new MsgService(context).sayHi(userId);
					} catch (Exception e) {
						Logger.e(TAG, "say hi fail.", e);
					}
					// The message is sent even on failure, so the page always hears back; an
					// exception leaves ret false.
					handler.sendMessage(handler.obtainMessage(2103, Boolean.valueOf(ret)));
				}
			}).start();
		}
	};

	@Override
	protected String getImageUrl(int position) {
		return data.get(position).getAvatar();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// super runs first, so the base adapter's own scroll handling happens before the paging
		// check.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		// 最后一项可见且还有下一页时加载下一页；底部视图显示期间表示正在加载，不再重复请求
		if (totalItemCount > 0
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& fragment.nextPage && isShowing()
				&& listView.getFooterViewsCount() == 0) {
			// Example: with 20 rows and rows 12 to 19 on screen, 12 + 8 == 20, so the footer goes
			// on and the next page is queried; the next scroll event finds one footer attached and
			// does nothing.
			listView.addFooterView(footer);
			fragment.query(false);
		}
	}

	/**
	 * 列表当前显示的是否为本适配器（新建适配器时列表上可能还是旧的）
	 */
	private boolean isShowing() {
		ListAdapter adapter = listView.getAdapter();
		// With a footer attached, getAdapter returns a HeaderViewListAdapter around this one, so
		// it is unwrapped before the identity check.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter == this;
	}

	class DataWrapper {
		ImageView ivAvatar;
		TextView tvNickname;
		TextView tvInfo;
		Button btnHello;
	}
}
