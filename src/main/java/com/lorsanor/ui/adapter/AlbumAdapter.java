package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.Photo;
import com.lorsanor.utils.DensityUtils;

import java.util.List;

/**
 * 照片墙网格。地址为空的照片是“添加照片”格。
 */
public class AlbumAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {

	private Context context;
	private GridView gridView;
	private LayoutInflater mInflater;
	private List<Photo> data;
	private int imageSize;

	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	public AlbumAdapter(Context context, List<Photo> data, GridView gridView) {
		this.context = context;
		this.data = data;
		this.gridView = gridView;
		mInflater = LayoutInflater.from(context);
		imageSize = DensityUtils.dip2px(context, 100);
		gridView.setOnScrollListener(this);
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item_album, parent, false);
		}
		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.album_item_image);

		String url = data.get(position).getUrl();
		ivPhoto.setTag(url);
		if (TextUtils.isEmpty(url)) {
			ivPhoto.setImageResource(android.R.drawable.ic_input_add);
		} else {
			Bitmap bitmap = getBitmapFromMemoryCache(url);
			if (bitmap != null) {
				ivPhoto.setImageBitmap(bitmap);
			} else {
				ivPhoto.setImageResource(android.R.drawable.ic_menu_gallery);
			}
		}
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当网格静止时才下载图片
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount
				&& i < data.size(); i++) {
			loadImage(context, gridView, data.get(i).getUrl(), imageSize);
		}
	}
}
