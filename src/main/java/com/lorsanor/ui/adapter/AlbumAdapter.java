/*
 * Feeds a photo grid from a list of Photo items, showing cached bitmaps at once and placeholders
 * otherwise. Downloads are started by the base class's scroll callbacks through getImageUrl.
 * Registering the grid's scroll listener in the constructor is therefore what makes images appear.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.domain.Photo;
import com.lorsanor.utils.DensityUtils;

import java.util.List;

/**
 * 照片墙网格。地址为空的照片是“添加照片”格。
 */
public class AlbumAdapter extends CustBaseAdapter {

	private LayoutInflater mInflater;
	private List<Photo> data;

	public AlbumAdapter(Context context, List<Photo> data, GridView gridView) {
		this.data = data;
		mInflater = LayoutInflater.from(context);
		// Photos are decoded so that their shorter side stays at least 100 dp.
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
		// Tagging with the url, even an empty one, lets a later download find only the cell that
		// still shows that photo.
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
	protected String getImageUrl(int position) {
		// An empty url makes loadImage return at once, so the add tile starts no download.
		return data.get(position).getUrl();
	}
}
