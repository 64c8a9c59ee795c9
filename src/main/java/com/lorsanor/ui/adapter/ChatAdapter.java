/*
 * Binds a conversation's Msg list to a ListView, inflating a left-hand layout for orientation 0
 * and a right-hand one for 1, and filling send time, text and a placeholder avatar chosen by sex.
 * Avatar bitmaps load lazily: getView shows only what mMemoryCache already holds, while the scroll
 * listener starts a BitmapWorkerTask for each visible row that misses the cache once the list is
 * idle, and cancels tasks while it moves. Each task checks a disk file named by the URL's MD5,
 * downloads on a miss or a failed decode, caches the bitmap, and finds its ImageView by the URL
 * tag.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.domain.Msg;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {

	public static final String KEY = "key";
	public static final String VALUE = "value";

	private Context context;

	private ListView listView;

	private LayoutInflater mInflater;

	private List<Msg> data;

	private int contactId;

	private String contactAvatar;

	/**
	 * Tasks that are started and not yet finished; onPostExecute and onCancelled remove entries,
	 * and cancelAllTasks walks the set.
	 */
	private Set<BitmapWorkerTask> taskCollection;

	/**
	 * The last visible range reported by onScroll, reused by onScrollStateChanged when scrolling
	 * stops.
	 */
	private int mFirstVisibleItem;

	private int mVisibleItemCount;

	public ChatAdapter(Context context, ListView listView, List<Msg> data,
			int contactId, String contactAvatar) {
		this.context = context;
		this.listView = listView;
		this.data = data;
		this.contactId = contactId;
		this.contactAvatar = contactAvatar;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (taskCollection == null) {
			taskCollection = new HashSet<ChatAdapter.BitmapWorkerTask>();
		}
		// The cache budget is one eighth of the maximum heap in bytes; with a 64 MB limit,
		// cacheSize is 67,108,864 / 8 = 8,388,608 bytes.
		if (mMemoryCache == null) {
			// 获取应用程序最大可用内存
			final int maxMemory = (int) Runtime.getRuntime().maxMemory();
			final int cacheSize = maxMemory / 8;
			// 设置图片缓存大小为程序最大可用内存的1/8
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counts each entry in bytes so the limit is a byte budget; a 100x100
					// ARGB_8888 bitmap has 400 row bytes and counts 400 × 100 = 40,000.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		// Registers this adapter as the list's scroll listener, replacing any listener set before.
		listView.setOnScrollListener(this);// 添加滚动监听

	}

	/**
	 * 添加信息项
	 */
	public void addItem(Msg msg) {
		// Appends to the list given in the constructor or refreshData, so the caller's list
		// changes too.
		data.add(msg);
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

	/**
	 * 更新数据
	 */
	public void refreshData(List<Msg> data) {
		// Replaces the stored reference, so later addItem calls append to the new list.
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, since the two orientations use different layouts;
		// only the left-hand contact avatar gets the click listener that opens the profile.
		Msg msg = data.get(position);
		int orientation = msg.getOrientation();
		DataWrapper wrapper = new DataWrapper();
		switch (orientation) {
		case 0:
			convertView = mInflater.inflate(R.layout.list_item_chat_left_text,
					null);
			wrapper.ivAvatar = (ImageView) convertView
					.findViewById(R.id.chat_img_avatar_left);
			wrapper.ivAvatar.setOnClickListener(profileClick);
			break;
		case 1:
			convertView = mInflater
					.inflate(R.layout.list_item_chat_right_text, null);
			wrapper.ivAvatar = (ImageView) convertView
					.findViewById(R.id.chat_img_avatar_right);
			break;
		}
		wrapper.tvSendTime = (TextView) convertView
				.findViewById(R.id.chat_tv_sendtime);
		wrapper.tvContent = (TextView) convertView
				.findViewById(R.id.chat_tv_content);
		String sendTime = msg.getSendTime();
		if (!TextUtils.isEmpty(sendTime)) {
			sendTime=DateFormatUtils.formatDateTime(sendTime);
		}
		wrapper.tvSendTime.setText(sendTime);
		wrapper.tvContent.setText(msg.getContent());
		
		// Own messages get the male image when the user's sex is 1; the contact's messages get it
		// when the user's sex is 0, so the contact is drawn as the other sex; a null sex gives the
		// female image either way.
		if(msg.getFromUid()==MyProfile.userId){
			if (MyProfile.getProfile(context).getSex() != null && MyProfile.getProfile(context).getSex() == 1) {
				wrapper.ivAvatar.setImageResource(R.drawable.av_male);
			} else {
				wrapper.ivAvatar.setImageResource(R.drawable.av_female);
			}
		}else{
			if (MyProfile.getProfile(context).getSex() != null && MyProfile.getProfile(context).getSex() == 0) {
				wrapper.ivAvatar.setImageResource(R.drawable.av_male);
			} else {
				wrapper.ivAvatar.setImageResource(R.drawable.av_female);
			}
		}
		
		String imageUrl=null;
		if(msg.getFromUid()==MyProfile.userId){
			imageUrl=MyProfile.getProfile(context).getAvatar();
		}else{
			imageUrl=contactAvatar;
		}
		// The URL becomes the view's tag so loadBitmaps and onPostExecute can find this view later
		// with findViewWithTag.
		wrapper.ivAvatar.setTag(imageUrl);
		setImageView(imageUrl, wrapper.ivAvatar);
		return convertView;
	}

	/**
	 * 将缓存中的图片显示到客户端上
	 */
	private void setImageView(final String imageUrl, final ImageView imageView) {
		// Only a cache hit changes the view here; a miss keeps the placeholder until loadBitmaps
		// handles the visible range.
		Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当ListView静止时，才下载图片
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			// cancel(false) does not stop a download in progress; it only makes onCancelled run
			// instead of onPostExecute, so a finished bitmap is still cached.
			cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// ListView中第一个可见项
		mFirstVisibleItem = firstVisibleItem;
		// ListView中可见项总数
		mVisibleItemCount = visibleItemCount;

		// 第一次显示时加载图片，否则这里是没有效果的
		if (visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
		}
		
	}

	/**
	 * Walks positions firstVisibleItem up to firstVisibleItem + visibleItemCount - 1, stopping at
	 * the end of data; with first 8, count 5 and size 10 it handles 8 and 9 and breaks at 10. Each
	 * row gets the same URL getView chose, then either a cached bitmap applied to its tagged view
	 * or a new task; an exception is printed and ends the walk.
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			int len = data.size();
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				if (i > len - 1)
					break;
				Msg item = data.get(i);
				if (item != null) {
					
					String imageUrl=null;
					if(item.getFromUid()==MyProfile.userId){
						imageUrl=MyProfile.getProfile(context).getAvatar();
					}else{
						imageUrl=contactAvatar;
					}
					
					Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
					if (bitmap == null) {
						BitmapWorkerTask task = new BitmapWorkerTask();
						taskCollection.add(task);
						task.execute(imageUrl);
					} else {
						ImageView imageView = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageView != null && bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消所有正在下载或等待下载的任务。
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapWorkerTask task : taskCollection) {
				task.cancel(false);
			}
		}
	}

	/**
	 * 根据传入的图片地址获取对应的Bitmap。优先从本地缓存中获取，如果本地没有的话则从服务器上下载。
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * 图片地址
		 */
		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept in a field so onPostExecute can look up the tagged view.
			imageUrl = params[0];
			Bitmap bitmap = null;
			try {
				bitmap = downloadBitmap(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				addBitmapToMemoryCache(params[0], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// 根据图片地址获取对应的ImageView。
			ImageView imageView = (ImageView) listView
					.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			// Removing the finished task keeps the set to tasks that cancelAllTasks still needs to
			// reach.
			taskCollection.remove(this);
		}

		@Override
		protected void onCancelled() {
			taskCollection.remove(this);
		}

		/**
		 * 获取图片地址对应的Bitmap，本地文件不存在或无法解析时重新下载
		 * 
		 * @param imageUrl
		 *            图片地址
		 * @return 图片对应的Bitmap
		 */
		private Bitmap downloadBitmap(String imageUrl)
				throws MalformedURLException, IOException {

			// A null or empty URL returns null without touching disk or network. The cache file is
			// the URL's MD5 plus everything from its last dot, so ".../a/b.png" gives "<md5>.png";
			// a cached file that fails to decode is downloaded again, and a fresh download that
			// fails to decode is tried once more.
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(imageUrl)) {
				File destFile = new File(Global.getInstance(context).getCache(), MD5.getMD5(imageUrl) + imageUrl.substring(imageUrl.lastIndexOf(".")));
				String path = destFile.getPath();
				if (destFile.exists()) {

					bitmap = decodeSampledBitmapFromResource(path);
				} else {
					bitmap = downloadBitmap(imageUrl, destFile, path);

				}

				if (bitmap == null) {
					bitmap = downloadBitmap(imageUrl, destFile, path);
				}
			}
			return bitmap;

		}

		/**
		 * Only a 200 response is saved: the body streams into destFile in 1 KB chunks and is then
		 * decoded from disk. The 5 s timeout applies to connecting only.
		 */
		private Bitmap downloadBitmap(String imageUrl, File destFile,
				String path) throws MalformedURLException, IOException {

			Bitmap bitmap = null;
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				// 保存到本地缓存文件
				FileOutputStream fos = new FileOutputStream(destFile);
				try {
					// 每次读取1024字节
					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int len = 0;

					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);

					}
					is.close();
				} finally {
					// The finally block closes the file and disconnects even when reading throws;
					// the exception reaches doInBackground, which prints it and returns null.
					fos.close();
					conn.disconnect();
				}
				bitmap = decodeSampledBitmapFromResource(path);
			}
			return bitmap;

		}
	}

	View.OnClickListener profileClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Opens ProfileInfoActivity with userId, src 2 and sendMsgShow false, except when
			// contactId is 10000.
			if(contactId!=10000) {
				Bundle bundle = new Bundle();
				bundle.putInt("userId", contactId);
				bundle.putInt("src", 2);
				Intent intent = new Intent(context, ProfileInfoActivity.class);
				intent.putExtras(bundle);
				intent.putExtra("sendMsgShow", false);
				context.startActivity(intent);
			}
		}

	};

	/**
	 * 解析本地图片文件
	 */
	public static Bitmap decodeSampledBitmapFromResource(String pathName) {
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only the size fields; the second reuses the same options with
		// inSampleSize left unset, so it decodes at full resolution and returns null when the file
		// cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		// 再次解析图片
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);

		return bitmap;
	}
	
	/**
	 * Holds the three views found for one row while getView fills them.
	 */
	class DataWrapper {
		TextView tvSendTime;
		ImageView ivAvatar;
		TextView tvContent;
	}

}
