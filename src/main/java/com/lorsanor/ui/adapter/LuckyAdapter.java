/*
 * Feeds a grid of recommended users in which a null list entry stands for the footer cell instead
 * of a user. getItemViewType splits rows into two types, so the recycler only hands getView a
 * convertView of the row's own kind: a LuckyFooterView for a null entry, or an inflated cell whose
 * tag holds its DataWrapper. User cells get a name-and-age line and an avatar through the
 * inherited bindAvatar, which looks up image addresses through getImageUrl. The constructor also
 * makes the adapter the grid's scroll listener.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.view.LuckyFooterView;
import com.lorsanor.utils.DensityUtils;

import java.util.ArrayList;

/**
 * 幸运推荐网格。列表中的 null 项显示为底部的“换一批”视图。
 */
public class LuckyAdapter extends CustBaseAdapter {

	private static final int TYPE_USER = 0;
	private static final int TYPE_FOOTER = 1;

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<UserInfo> data;
	private View.OnClickListener footerViewClickListener;

	public LuckyAdapter(Context context, ArrayList<UserInfo> data, GridView gridView) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		// imageSize is inherited from CustBaseAdapter; here it is 100 dp in pixels, for example
		// 200 at density 2.
		imageSize = DensityUtils.dip2px(context, 100);
		gridView.setOnScrollListener(this);
	}

	/**
	 * 底部视图（及其按钮）的点击监听
	 */
	public void setOnFooterViewClickListener(View.OnClickListener listener) {
		this.footerViewClickListener = listener;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position) == null ? TYPE_FOOTER : TYPE_USER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo user = data.get(position);
		if (user == null) {
			if (convertView == null) {
				convertView = new LuckyFooterView(context);
			}
			// The listener is set on every bind, not only when the footer is created, so a
			// recycled footer picks up a listener set after it was made; a null listener removes
			// the callback.
			convertView.setOnClickListener(footerViewClickListener);
			return convertView;
		}

		DataWrapper wrapper;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item_lucky, parent, false);
			wrapper = new DataWrapper();
			wrapper.ivAvatar = (ImageView) convertView.findViewById(R.id.lucky_item_image);
			wrapper.tvInfo = (TextView) convertView.findViewById(R.id.lucky_item_tv_info);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		StringBuilder info = new StringBuilder();
		if (user.getNickname() != null) {
			info.append(user.getNickname());
		}
		// Example: nickname "N" and age 25 give "N 25" followed by the sui string; with no
		// nickname the leading space is trimmed away, and with neither value the text is empty.
		if (user.getAge() != null) {
			info.append(" ").append(user.getAge()).append(context.getString(R.string.sui));
		}
		wrapper.tvInfo.setText(info.toString().trim());

		bindAvatar(wrapper.ivAvatar, user);
		return convertView;
	}

	@Override
	protected String getImageUrl(int position) {
		return data.get(position) == null ? null : data.get(position).getAvatar();
	}

	class DataWrapper {
		ImageView ivAvatar;
		TextView tvInfo;
	}
}
