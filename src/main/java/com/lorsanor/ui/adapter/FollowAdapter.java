/*
 * Fills a follow list with each user's avatar, nickname and summary line. getView binds the text
 * and the cached or default avatar. getImageUrl hands the avatar url to the base class, whose
 * scroll callbacks, registered on the ListView in the constructor, download missing avatars.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.DensityUtils;

import java.util.List;

/**
 * 关注列表：头像、昵称和简介。
 */
public class FollowAdapter extends CustBaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<UserInfo> data;

	public FollowAdapter(Context context, ListView listView, List<UserInfo> data) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		// Avatars are decoded so that their shorter side stays at least 60 dp.
		imageSize = DensityUtils.dip2px(context, 60);
		listView.setOnScrollListener(this);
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
		// Child views are looked up once per inflated row and kept in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_msg_follow, parent, false);
			wrapper = new DataWrapper();
			wrapper.ivAvatar = (ImageView) convertView.findViewById(R.id.follow_iv_avatar);
			wrapper.tvNickname = (TextView) convertView.findViewById(R.id.follow_tv_nickname);
			wrapper.tvInfo = (TextView) convertView.findViewById(R.id.follow_tv_info);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		UserInfo user = data.get(position);
		wrapper.tvNickname.setText(user.getNickname());
		wrapper.tvInfo.setText(getShortInfo(context, user));

		// bindAvatar also tags the ImageView with the avatar url, which the finished download uses
		// to find this row.
		bindAvatar(wrapper.ivAvatar, user);
		return convertView;
	}

	@Override
	protected String getImageUrl(int position) {
		return data.get(position).getAvatar();
	}

	class DataWrapper {
		ImageView ivAvatar;
		TextView tvNickname;
		TextView tvInfo;
	}
}
