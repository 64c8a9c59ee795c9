/*
 * Fills a message contact list with one recycled row per Contact, caching the row's view
 * references in a DataWrapper tag. Each bind takes the title from the contact's profile, the fixed
 * system label or the bare user id. It then formats the last send time, shows or hides the unread
 * marker, and passes the possibly null profile to the inherited bindAvatar, whose image address
 * comes from getImageUrl. The constructor sets 60 dp avatars and registers the adapter as the
 * list's scroll listener.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.DensityUtils;

import java.util.List;

/**
 * 消息联系人列表：头像、昵称、最后一条消息的时间，未读时显示标记。
 */
public class MsgContactAdapter extends CustBaseAdapter {

	private LayoutInflater mInflater;
	private List<Contact> data;

	public MsgContactAdapter(Context context, ListView listView, List<Contact> data, Handler handler) {
		this.data = data;
		mInflater = LayoutInflater.from(context);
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_msg_list, parent, false);
			wrapper = new DataWrapper();
			wrapper.ivAvatar = (ImageView) convertView.findViewById(R.id.msg_iv_avatar);
			wrapper.tvNickname = (TextView) convertView.findViewById(R.id.msg_tv_nickname);
			wrapper.tvTime = (TextView) convertView.findViewById(R.id.msg_tv_time);
			wrapper.ivRead = (ImageView) convertView.findViewById(R.id.msg_iv_read);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		Contact contact = data.get(position);
		UserInfo user = contact.getUser();

		// 取不到资料的联系人显示其编号，10000 为系统
		if (user != null) {
			wrapper.tvNickname.setText(user.getNickname());
		} else if (contact.getUserId() == 10000) {
			wrapper.tvNickname.setText("系统消息");
		} else {
			// An id with no profile shows as its number, so id 52013 is shown as the text "52013".
			wrapper.tvNickname.setText(String.valueOf(contact.getUserId()));
		}

		String sendTime = contact.getSendTime();
		if (!TextUtils.isEmpty(sendTime)) {
			// Only non-empty text is reformatted: a full send time loses its seconds, other text
			// is shown unchanged, and null or empty text is set as it is.
			sendTime = DateFormatUtils.formatDateTime(sendTime);
		}
		wrapper.tvTime.setText(sendTime);

		// Only a read value of exactly 0 shows the marker; any other value hides it and frees its
		// space, because GONE takes no room in the layout.
		wrapper.ivRead.setVisibility(contact.getRead() == 0 ? View.VISIBLE : View.GONE);

		bindAvatar(wrapper.ivAvatar, user);
		return convertView;
	}

	@Override
	protected String getImageUrl(int position) {
		// Null when the contact has no profile, which matches the null user that getView passes to
		// bindAvatar.
		return data.get(position).getUser() == null ? null : data.get(position).getUser().getAvatar();
	}

	class DataWrapper {
		ImageView ivAvatar;
		TextView tvNickname;
		TextView tvTime;
		ImageView ivRead;
	}
}
