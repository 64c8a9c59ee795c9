/*
 * Gives list adapters a shared bitmap cache and background image loading. Subclasses tag each
 * ImageView with its image url and return each position's url from getImageUrl. The scroll
 * callbacks call loadImage for the visible positions when the list first lays out or stops, and
 * they cancel pending work when it moves. Each ImageTask downloads through PhotoNet, decodes a
 * scaled bitmap and caches it. Back on the main thread, it sets the bitmap on whichever ImageView
 * inside the list still carries that url.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;

import java.util.HashSet;
import java.util.Set;

/**
 * 列表适配器的基类：所有列表共用一个图片内存缓存，并在后台线程下载、解析头像和照片。
 */
public abstract class CustBaseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private static final String TAG = "CustBaseAdapter";

	/**
	 * 图片缓存，键为图片地址，大小为程序最大可用内存的1/8
	 */
	protected static LruCache<String, Bitmap> mMemoryCache;

	/**
	 * 为 true 时，下一次滚动回调（列表首次布局时也会回调）加载可见项的图片
	 */
	protected boolean isFirstEnter = true;

	/**
	 * 正在下载或等待下载的任务
	 */
	private Set<ImageTask> taskCollection = new HashSet<ImageTask>();

	/**
	 * 列表中图片的解析大小（像素），由显示图片的子类设置
	 */
	protected int imageSize;

	/**
	 * The last values from onScroll, reused when scrolling stops because onScrollStateChanged
	 * receives no positions.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	public CustBaseAdapter() {
		if (mMemoryCache == null) {
			// maxMemory is in bytes and sizeOf counts bytes, so a 64 MB heap, for example, gives
			// an 8 MB cache.
			final int maxMemory = (int) Runtime.getRuntime().maxMemory();
			final int cacheSize = maxMemory / 8;
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
	}

	public void setFirstEnter(boolean isFirstEnter) {
		this.isFirstEnter = isFirstEnter;
	}

	/**
	 * 从内存缓存中取图片，地址为 null 或未缓存时返回 null
	 */
	public Bitmap getBitmapFromMemoryCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	/**
	 * 将图片放入内存缓存，已缓存的地址不再覆盖
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// A null bitmap from a failed download is never stored, so the url is tried again on the
		// next load.
		if (key != null && bitmap != null && getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 显示 imageUrl 的图片到 container 中 tag 为该地址的 ImageView 上：缓存中有则立即显示，
	 * 否则在后台下载并解析（同一地址只起一个任务），完成后再显示。
	 * 
	 * @param reqSize
	 *            解析时图片短边不小于该像素数
	 */
	protected void loadImage(Context context, View container, String imageUrl, int reqSize) {
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
		if (bitmap != null) {
			showImage(container, imageUrl, bitmap);
			return;
		}
		// A url already being fetched is skipped; its task shows the image when it finishes.
		for (ImageTask task : taskCollection) {
			if (imageUrl.equals(task.imageUrl)) {
				return;
			}
		}
		ImageTask task = new ImageTask(context, container, imageUrl, reqSize);
		taskCollection.add(task);
		task.execute();
	}

	/**
	 * 第 position 项要显示的图片地址，没有图片时为 null；在列表中显示图片的子类覆盖它
	 */
	protected String getImageUrl(int position) {
		return null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当列表静止时才下载图片
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(view, mFirstVisibleItem, mVisibleItemCount);
		} else {
			// Cancelling on a fling or touch scroll drops the work for rows that are leaving the
			// screen.
			cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// isFirstEnter is cleared after one load; setFirstEnter(true) makes the next layout load
		// again.
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(view, firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	private void loadBitmaps(AbsListView view, int firstVisibleItem, int visibleItemCount) {
		// Also bounded by getCount, so getImageUrl is never asked for a position past the data.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount
				&& i < getCount(); i++) {
			loadImage(view.getContext(), view, getImageUrl(i), imageSize);
		}
	}

	/**
	 * 取消所有正在下载或等待下载的任务。
	 */
	public void cancelAllTasks() {
		for (ImageTask task : taskCollection) {
			// Passing false lets a running download finish; onCancelled then runs instead of
			// onPostExecute, but doInBackground still caches its bitmap.
			task.cancel(false);
		}
		taskCollection.clear();
	}

	/**
	 * 在 view 及其子孙中找出 tag 为 imageUrl 的 ImageView 并显示图片
	 */
	private static void showImage(View view, String imageUrl, Bitmap bitmap) {
		// Recycled rows are retagged in getView, so matching the tag sets the bitmap only on views
		// that still show this url.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				showImage(group.getChildAt(i), imageUrl, bitmap);
			}
		} else if (view instanceof ImageView && imageUrl.equals(view.getTag())) {
			((ImageView) view).setImageBitmap(bitmap);
		}
	}

	/**
	 * 按需要的大小缩小采样解析本地图片文件
	 */
	protected static Bitmap decodeSampledBitmap(String pathName, int reqSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		int sampleSize = 1;
		// Doubling continues while halving again would keep both sides at least reqSize; for
		// example, 1000x800 with reqSize 200 gives sample size 4 (250x200). A reqSize of 0 or less
		// keeps full size.
		while (reqSize > 0 && options.outWidth / (sampleSize * 2) >= reqSize
				&& options.outHeight / (sampleSize * 2) >= reqSize) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/**
	 * 显示用户头像：tag 设为头像地址，缓存中有则显示，否则显示默认头像（女性(0)为 av_female，其余为
	 * av_male）。user 为 null 时显示 av_male
	 */
	protected void bindAvatar(ImageView imageView, UserInfo user) {
		// A null avatar tag keeps a stale download from matching this view.
		String avatar = user == null ? null : user.getAvatar();
		imageView.setTag(avatar);
		Bitmap bitmap = getBitmapFromMemoryCache(avatar);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (user != null && user.getSex() != null && user.getSex().intValue() == 0) {
			imageView.setImageResource(R.drawable.av_female);
		} else {
			imageView.setImageResource(R.drawable.av_male);
		}
	}

	/**
	 * 用户简介，如 "25岁 170cm 广东"，未填的项不显示
	 */
	protected static String getShortInfo(Context context, UserInfo user) {
		StringBuilder info = new StringBuilder();
		Integer age = user.getAge();
		if (age != null) {
			info.append(age).append(context.getString(R.string.sui)).append(" ");
		}
		// A height of 0 or less is left out, while age is shown whenever it is set.
		if (user.getHeight() != null && user.getHeight() > 0) {
			info.append(user.getHeight()).append(context.getString(R.string.cm)).append(" ");
		}
		if (user.getProvince() != null) {
			String place = Place.locationMap.get(user.getProvince());
			if (!TextUtils.isEmpty(place)) {
				info.append(place);
			}
		}
		// trim removes the trailing space left after the last item; the result is empty when
		// nothing is set.
		return info.toString().trim();
	}

	/**
	 * 下载（PhotoNet 缓存到本地文件）并解析图片，放入内存缓存后显示到 container 中对应的 ImageView 上。
	 */
	class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		private Context context;
		private View container;
		private String imageUrl;
		private int reqSize;

		ImageTask(Context context, View container, String imageUrl, int reqSize) {
			this.context = context;
			this.container = container;
			this.imageUrl = imageUrl;
			this.reqSize = reqSize;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				Uri uri = PhotoNet.getImage(context, imageUrl);
				if (uri != null) {
					bitmap = decodeSampledBitmap(uri.getPath(), reqSize);
				}
			} catch (Exception e) {
				Logger.e(TAG, "load image " + imageUrl + " fail.", e);
			}
			// Caching here, on the worker, makes the bitmap available even if the task is
			// cancelled before onPostExecute.
			addBitmapToMemoryCache(imageUrl, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed first so that a failed url can start a new task later.
			taskCollection.remove(this);
			if (bitmap != null) {
				showImage(container, imageUrl, bitmap);
			}
		}

		@Override
		protected void onCancelled() {
			taskCollection.remove(this);
		}
	}
}
